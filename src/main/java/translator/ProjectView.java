package translator;

// PLACEHOLDER
public class ProjectView extends javax.swing.JPanel {
    public Project getProject() { return null; }
    public void saveProject() {}
    public ProjectView(MainView topui) {}
    public void newProject() {}
    public void openProject() {}
    public void closeProject() {}
    public void refresh() {}
}
