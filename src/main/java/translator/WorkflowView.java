/*
 * Every command first calls hasProject, which shows a message and stops when no project is open,
 * and only then calls the one WorkflowManager built in the constructor. The preview, Word export
 * and Word import commands first ask for a path with chooseFile and do nothing when the dialog is
 * cancelled. Export and import report the manager's boolean result in the main status bar.
 */
package translator;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Holds the workflow manager and passes it the commands of the menus and the alignment bar. In
 * next, append and add, side 1 acts on the source, 2 on the target and 0 on both.
 */
public class WorkflowView {

    private final MainView topui;
    private final WorkflowManager manager;

    public WorkflowView(MainView topui) {
        this.topui = topui;
        manager = new WorkflowManager(topui);
    }

    public WorkflowManager getWorkflowManager() {
        return manager;
    }

    /**
     * Returns false only after a modal message on the main window, so callers can simply return.
     */
    private boolean hasProject() {
        if (topui.getProjectView().getProject() == null) {
            JOptionPane.showMessageDialog(topui, "Open or create a project first.");
            return false;
        }
        return true;
    }

    public void start() {
        if (hasProject()) {
            manager.start();
        }
    }

    /* the next segment; side 0 stores the pair in the memory too */
    public void next(int which) {
        if (hasProject()) {
            // Only side 0 stores the pair, e.g. next(2) moves the target on without storing; the
            // timer flag is always false here.
            manager.nextSegment(which == 0, which, false);
        }
    }

    public void append(int which) {
        if (hasProject()) {
            manager.appSegment(which, false);
        }
    }

    /* stores the pair in the memory and moves that side on */
    public void add(int which, boolean timer) {
        if (hasProject()) {
            // Unlike next, this always passes true for storing, whatever the side, and hands the
            // caller's timer flag through.
            manager.nextSegment(true, which, timer);
        }
    }

    public void delete() {
        if (hasProject()) {
            manager.delete();
        }
    }

    public void join(boolean source) {
        if (hasProject()) {
            manager.joinSegment(source);
        }
    }

    public void stop() {
        if (hasProject()) {
            manager.stopTranslation();
        }
    }

    /* 0 first, 1 current, 2 next, 3 previous, 4 last, 5 append */
    public void review(int n) {
        if (!hasProject()) {
            return;
        }
        switch (n) {
            case 0 -> manager.reviewFirst();
            case 1 -> manager.reviewCurrent();
            case 2 -> manager.reviewNext(false);
            case 3 -> manager.reviewPrevious();
            case 4 -> manager.reviewLast();
            // The default covers 5 and any other number, so review(9) also appends.
            default -> manager.reviewAppend(false);
        }
    }

    private String chooseFile(String extension, boolean save) {
        JFileChooser chooser = new JFileChooser(AppPreferences.fileDirectory);
        chooser.setFileFilter(new FileNameExtensionFilter(extension, extension));
        // The chooser opens in the preferred file directory, and its filter uses the extension as
        // its description too.
        int o = save ? chooser.showSaveDialog(topui) : chooser.showOpenDialog(topui);
        if (o != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        String path = file.getPath();
        // Example: saving as "report" gives "report.txt", while "report.TXT" becomes
        // "report.TXT.txt" because endsWith compares case-sensitively.
        if (save && !path.endsWith("." + extension)) {
            path += "." + extension;
        }
        return path;
    }

    public void preview(boolean notes) {
        if (!hasProject()) {
            return;
        }
        String path = chooseFile("txt", true);
        if (path != null) {
            if (notes) {
                manager.previewTransDocumentWithNotes(path);
            } else {
                manager.previewTransDocument(path);
            }
        }
    }

    public void exportToWord() {
        if (!hasProject()) {
            return;
        }
        String path = chooseFile("docx", true);
        if (path != null) {
            // Closing the dialog counts as no, since only YES_OPTION exports the notes.
            int notes = JOptionPane.showConfirmDialog(topui, "Export the notes too?", "Word review", JOptionPane.YES_NO_OPTION);
            boolean b = manager.exportSegmentsToWord(path, notes == JOptionPane.YES_OPTION);
            topui.getMainStatusBar().setText(b ? "Exported for review: " + path : "The segments could not be exported.");
        }
    }

    public void importFromWord() {
        if (!hasProject()) {
            return;
        }
        String path = chooseFile("docx", false);
        if (path != null) {
            boolean b = manager.importSegmentsFromWord(path);
            // The project view is refreshed even when the import fails.
            topui.getProjectView().refresh();
            topui.getMainStatusBar().setText(b ? "Review imported: " + path : "The review could not be imported.");
        }
    }
}
