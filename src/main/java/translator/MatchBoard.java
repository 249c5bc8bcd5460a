package translator;

// PLACEHOLDER
public class MatchBoard extends javax.swing.JPanel {
    public String transferSegmentTags(String source, String target, TranslateEvent event) { return target; }
    public String matchHiddenNontranslatables(String s) { return s; }
    public void setMTMatch(String match, String engine, String type) {}
    public MatchBoard(MainView topui) {}
}
