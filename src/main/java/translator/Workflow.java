package translator;

// PLACEHOLDER
public class Workflow {
    public Workflow(MainView topui) {}
    public boolean unclean;
    public boolean align;
    public boolean justStarted;
    public boolean hasSegments() { return false; }
    public void saveCurrentContext() {}
    public void resetSegments() {}
    public void setTranslatable(Translatable t) {}
    public boolean start() { return false; }
    public void setPanes(javax.swing.JTextPane a, javax.swing.JTextPane b) {}
    public void setAlignmentWorkflow(Workflow w) {}
    public void automateUncleaned() {}
    public int getMode() { return 0; }
    public int getCurrentPosition() { return -1; }
    public void automate() {}
    public void nextSegment() {}
    public void align() {}
    public void appSegment() {}
    public void appAlign() {}
    public void previewSegments(String path) {}
    public boolean previewSegmentsWithNotes(String path) { return false; }
    public void setSource(String s, boolean b) {}
    public void setTarget(String t) {}
    public long getTotalDuration() { return 0; }
}
