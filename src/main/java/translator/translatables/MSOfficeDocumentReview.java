package translator.translatables;

// PLACEHOLDER
public class MSOfficeDocumentReview {
    public void setMainView(translator.MainView topui) {}
    public void loadFile(java.io.File file, String a2, String encoding, Object a4) {}
    public boolean importToProject(translator.Project p) { return false; }
    public boolean exportForReview(translator.Project p, String path, boolean notes) { return false; }
}
