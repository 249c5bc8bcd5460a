package translator.xliff;

// PLACEHOLDER
public class XliffFile {
    public void setHeaderNote(String note) {}
}
