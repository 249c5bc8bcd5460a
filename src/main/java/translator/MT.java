/*
 * Lets the program drive a machine translation engine through one contract: API key, cache,
 * language pairs, output pane, and the translation of a source text.
 */
package translator;

import javax.swing.text.JTextComponent;

/**
 * A machine translation engine open as a tab.
 */
public interface MT {

    void setAPIKey(String key);

    void clearCache();

    JTextComponent getMTPane();

    String[] getSourceLanguages();

    String[] getTargetLanguages();

    void setLanguagePair(String source, String target);

    void setLanguageCodesPair(String sourceCode, String targetCode);

    void apply(boolean auto);

    void translate(String source);
}
