package translator.xliff;

// PLACEHOLDER
public class XliffWorkflow {
    public void joinTUSource() {}
    public void joinTUTarget() {}
    public void removeTU() {}
    public XLIFFUnit getCheckTransUnit() { return null; }
}
