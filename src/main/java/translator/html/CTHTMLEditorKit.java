package translator.html;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The editor kit of the machine translation result panes. Its documents are the HTMLDocuments of
 * HTMLEditorKit: the panes cast their document to HTMLDocument and replace the whole page with
 * setInnerHTML, and its link controller reports the clicks on the "transfer" links.
 */
public class CTHTMLEditorKit extends HTMLEditorKit {
}
