package translator;

// PLACEHOLDER
public class WorkflowView {
    private WorkflowManager manager;
    public WorkflowView(MainView topui) { manager = new WorkflowManager(topui); }
    public void next(int which) {}
    public void append(int which) {}
    public void add(int which, boolean b) {}
    public void delete() {}
    public void start() {}
    public WorkflowManager getWorkflowManager() { return manager; }
    public void preview(boolean notes) {}
    public void exportToWord() {}
    public void importFromWord() {}
    public void join(boolean source) {}
    public void stop() {}
    public void review(int n) {}
}
