package translator.html;

// PLACEHOLDER
public class CTHTMLEditorKit extends javax.swing.text.html.HTMLEditorKit {

}
