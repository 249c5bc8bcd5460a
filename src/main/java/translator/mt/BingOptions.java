package translator.mt;

// PLACEHOLDER
public class BingOptions extends javax.swing.JDialog {
    public BingOptions(translator.Options frame, Bing mt, String title) {}
}
