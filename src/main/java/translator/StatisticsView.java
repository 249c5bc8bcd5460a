package translator;

import translator.xliff.XLIFFUnit;

/**
 * The project's statistics: segments and words, translated and in all, and the time spent,
 * shown in a read-only HTML tab. With updateProjectStatistics on, the tab follows the work every
 * few seconds until the statistics are paused.
 */
public class StatisticsView {

    private final MainView topui;
    private TextResource viewer;
    private final javax.swing.Timer timer = new javax.swing.Timer(5000, e -> showStatistics());

    public StatisticsView(MainView topui) {
        this.topui = topui;
    }

    /* opens the statistics tab, or fills it again */
    public void showStatistics() {
        Project p = topui.getProjectView().getProject();
        if (p == null) {
            return;
        }
        if (viewer == null) {
            viewer = new TextResource();
            viewer.setMainView(topui);
            viewer.setStatisticsView();
            viewer.newHTMLDocument("Statistics");
        }
        viewer.showStatistics(getStatistics(p));
        if (AppPreferences.updateProjectStatistics && !timer.isRunning()) {
            timer.start();
        }
    }

    String getStatistics(Project p) {
        int units = 0;
        int words = 0;
        int done = 0;
        int doneWords = 0;
        for (XLIFFUnit u : p.units()) {
            int w = XMLHelper.parseTags(u.getSourceText()).trim().split("\\s+").length;
            units++;
            words += w;
            if (u.getTargetText().length() > 0) {
                done++;
                doneWords += w;
            }
        }
        Workflow w = topui.getWorkflowView().getWorkflowManager().getWorkflow();
        long seconds = p.getDuration() + (w == null ? 0 : w.getTotalDuration());
        return "<html><body><h2>" + p.getFile().getName() + "</h2><table>"
                + "<tr><td>Languages</td><td>" + p.getSourceLanguage() + " &rarr; " + p.getTargetLanguage() + "</td></tr>"
                + "<tr><td>Segments</td><td>" + units + "</td></tr>"
                + "<tr><td>Words</td><td>" + words + "</td></tr>"
                + "<tr><td>Translated segments</td><td>" + done + "</td></tr>"
                + "<tr><td>Translated words</td><td>" + doneWords + "</td></tr>"
                + "<tr><td>Time</td><td>" + seconds / 60 + " min " + seconds % 60 + " s</td></tr>"
                + "</table></body></html>";
    }

    /* the statistics tab was closed */
    public void closeHTMLViewer() {
        timer.stop();
        viewer = null;
    }

    /* stops following the work */
    public void pauseStatistics(boolean atOnce) {
        timer.stop();
    }
}
