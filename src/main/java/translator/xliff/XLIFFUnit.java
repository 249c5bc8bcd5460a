package translator.xliff;

// PLACEHOLDER
public class XLIFFUnit extends translator.XMLElement {
    public boolean translate;
    public int getSourceTextLength() { return 0; }
    public void removeMatch(boolean b) {}
    public void setMatch(int a, int matchType, boolean store) {}
    public String getSourceText() { return null; }
    public String getTargetText() { return null; }
    public XLIFFUnit getPreviousTranslationUnit() { return null; }
    public XLIFFUnit getNextTranslationUnit() { return null; }
}
