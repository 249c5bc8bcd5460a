package translator;

// PLACEHOLDER
public class Project {
    public boolean align;
    public boolean autoalign;
    public boolean glue;
    public int mode;
    public translator.xliff.XLIFF getXLIFF() { return null; }
    public translator.tmx.TMX getTMX() { return null; }
    public translator.ttx.TTX getTTX() { return null; }
    public boolean isClosed() { return false; }
    public void setClosed(boolean closed) {}
    public void saveProject(boolean b) {}
    public void editFirst() {}
    public void editCurrent() {}
    public void editLast() {}
    public void edit(String command) {}
    public void createFile(boolean b) {}
    public void cancelReviewMode() {}
    public Translatable getAlignedTranslatable() { return null; }
    public Translatable getTranslatable() { return null; }
    public String getPhase() { return null; }
    public void setPhase(String phase) {}
    public void initWorkflow(Workflow w) {}
    public boolean checkTagsQA() { return true; }
    public void setDuration(String d) {}
    public void removeWorkflow() {}
    public XMLElement getCurrentTransUnit() { return null; }
    public translator.xliff.XLIFFUnit getCurrentTransUnitXLIFF() { return null; }
    public String getProjectSourceSegments() { return null; }
    public String getProjectTargetSegments() { return null; }
}
