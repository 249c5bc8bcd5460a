package translator.mt;

// PLACEHOLDER
public class DeepLGlossary {
    public DeepLGlossary(String name, String id) {}
    public void addLanguaPair(String pair) {}
    public boolean containsLangPair(String pair) { return false; }
    public String getName() { return null; }
    public String getID() { return null; }
}
