package translator.mt;

// PLACEHOLDER
public class DeepLOptions extends javax.swing.JDialog {
    public DeepLOptions(translator.Options frame, DeepL mt, String title) {}
    public DeepLOptions(translator.MainView frame, DeepL mt, String title) {}
}
