package translator;

// PLACEHOLDER
public class StatisticsView {
    public void closeHTMLViewer() {}
    public void pauseStatistics(boolean b) {}
    public StatisticsView(MainView topui) {}
    public void showStatistics() {}
}
