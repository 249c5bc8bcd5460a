package translator;

// PLACEHOLDER
public interface MT {
    void setAPIKey(String key);
    void clearCache();
    javax.swing.text.JTextComponent getMTPane();
    String[] getSourceLanguages();
    String[] getTargetLanguages();
    void setLanguagePair(String source, String target);
    void setLanguageCodesPair(String sourceCode, String targetCode);
    void apply(boolean auto);
    void translate(String source);
}
