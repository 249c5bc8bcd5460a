package translator.xliff;

// PLACEHOLDER
public class XliffView {
    public java.util.List getViewUnits() { return null; }
}
