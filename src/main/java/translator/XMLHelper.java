package translator;

// PLACEHOLDER
public class XMLHelper {
    public static void markTags(javax.swing.text.StyledDocument doc, java.awt.Font font) {}
    public static String parseTags(String s) { return s; }
    public static String hexToUnicode(String s) { return s; }
    public static String resolveEntitiesXML(String s) { return s; }
}
