package translator.xliff;

// PLACEHOLDER
public class XLIFF {
    public boolean isCafeTranXLIFF;
    public boolean isDocumentBilingual;
    public boolean isPO;
    public XliffFile getFile(int index) { return null; }
    public XliffFile getCurrentFile() { return null; }
    public XliffWorkflow getWorkflow() { return null; }
    public void setSegmentSeparator(String separator) {}
    public XliffView getView() { return null; }
}
