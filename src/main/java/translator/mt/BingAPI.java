package translator.mt;

// PLACEHOLDER
public class BingAPI {
    public void setKey(String key) {}
    public String getKey() { return null; }
    public String translate(String text, String sourceLang, String targetLang) throws Exception { return null; }
}
