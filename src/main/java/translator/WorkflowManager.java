package translator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import translator.ai.CTLinguist;
import translator.tmx.TMX;
import translator.translatables.MSOfficeDocumentReview;
import translator.ttx.TTX;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;
import translator.xliff.XliffFile;
import translator.xliff.XliffWorkflow;

/**
 *
 * This class controls translation and review progression and manages the state
 * of Workflow class.
 * 
 */
public class WorkflowManager {

    private Workflow process;
    private Workflow process2;
    private MainView topui;
    private ProjectView prview;
    /* snumber keeps track of saving the project */
    private int snumber = 0;
    /* review switches on-off review mode */
    private boolean review = false;
    /* Variables for timer */
    private Timer timer;
    private boolean timerStandby;
    /* suspendQATagsCheck switches off tag QA check once */
    public static boolean suspendQATagsCheck = false;
    /* suspendAutosave switches off project autosave once */
    public static boolean suspendAutosave = false;
    /* workflowStarted is true when translation or review is started */
    public static boolean workflowStarted;

    public WorkflowManager(MainView topui) {
        this.topui = topui;
        this.prview = topui.getProjectView();
        /* set autopilot timer */
        setTimer(AppPreferences.autopilotUI);
    }

    public void setReview(boolean rev) {
        review = rev;
        if (!rev) {
            /* turn off autopilot timer */
            standByTimer(false);
        }
        if (review) {
            /* turn on review, if workflow is not active then save current context */
            if (process != null && !process.hasSegments()) {
                process.saveCurrentContext();
            }
        } else if (process != null && process.hasSegments()) {
            /* turn off review, reset review segments */
            process.resetSegments();
        }
    }

    public boolean isReview() {
        return review;
    }

    void reviewFirst() {
        if (!workflowStarted) {
            workflowStarted = true;
        }
        if (!review) {
            review = true;
        }
        Project project = prview.getProject();
        project.editFirst();
    }

    void reviewCurrent() {
        if (!review) {
            review = true;
        }
        Project project = prview.getProject();
        project.editCurrent();
    }

    void reviewLast() {
        if (!review) {
            review = true;
        }
        Project project = prview.getProject();
        project.editLast();
    }

    void reviewNext(boolean timer) {
        if (!review) {
            review = true;
        }
        Project project = prview.getProject();
        /* first, stop autopilot timer */
        if (!timer && AppPreferences.autopilot) {
            boolean stop = stopTimer();
            if (stop) { // Timer was running and stopped
                return;
            }
        }
        /* second, set autopilot timer on stand-by */
        if (AppPreferences.autopilot) {
            standByTimer(true);
        }
        /* finally, edit next segment */
        project.edit("#-1");
    }

    void reviewAppend(boolean timer) {
        if (!review) {
            review = true;
        }
        Project project = prview.getProject();
        /* first, stop autopilot timer */
        if (!timer && AppPreferences.autopilot) {
            boolean stop = stopTimer();
            if (stop) { // Timer was running and stopped
                return;
            }
        }
        /* second, set autopilot timer on stand-by */
        if (AppPreferences.autopilot) {
            standByTimer(true);
        }
        /* finally, edit append segment */
        project.edit("#-3");
    }

    void reviewPrevious() {
        if (!workflowStarted) {
            start();
            return;
        }
        if (!review) {
            review = true;
        }
        /* first, stop autopilot timer */
        if (AppPreferences.autopilot) {
            boolean stop = stopTimer();
            if (stop) { // Timer was running and stopped
                return;
            }
        }
        /* then, edit previous segment */
        Project project = prview.getProject();
        project.edit("#-2");
    }

    /* joinSegment joins one trans-unit target (if source=false) or source (if source=true) with next trans-unit */
    public void joinSegment(boolean source) {
        Project project = prview.getProject();
        if (project != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null) {
                XliffWorkflow xflow = xliff.getWorkflow();
                if (xflow != null) {
                    if (source) {
                        xflow.joinTUSource();
                    } else {
                        xflow.joinTUTarget();
                    }
                }
            }
        }
    }

    /* deleteSegment deletes one trans-unit */
    public void deleteSegment() {
        Project project = prview.getProject();
        if (project != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null) {
                XliffWorkflow xflow = xliff.getWorkflow();
                if (xflow != null) {
                    xflow.removeTU();
                }
            }
        }
    }

    public void start() {
        workflowStarted = true;
        Project project = prview.getProject();
        /*
         * First, check what type of project is open, review TMX document
         */
        TMX tmx = project.getTMX();
        if (tmx != null) {
            reviewNext(false);
            return;
        }
        /*
         * Second, check whether TTX document is open in project
         */
        TTX ttx = project.getTTX();
        if (ttx != null) { // TTX document is open
            reviewCurrent();
            return;
        }
        /*
         * Third, check whether XLIFF document is open in project
         */
        XLIFF xliff = project.getXLIFF();
        if (xliff == null) {
            /* pop-up notification */
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO PROJECT IS CREATED!"));
            return;
        }
        /*
         * Fourth, check if it is CafeTran initiated XLIFF/XLF document
         */
        if (!xliff.isCafeTranXLIFF || xliff.isDocumentBilingual || xliff.isPO) {
            reviewCurrent();
            return;
        }
        /*
         * Fifth, check if document was pre-processed
         */
        if (project.glue) {
            reviewNext(false);
            return;
        }
        /*
         * Sixth, check for pre-existing XliffFile
         */
        XliffFile pfile = xliff.getCurrentFile();
        if (pfile == null) { // XliffFile does not exist, create one
            project.createFile(false);
            return;
        }
        /*
         * Seventh, take into account if program was in Review mode
         */
        if (review) {
            project.cancelReviewMode();
            return;
        }
        /* end current translation session before new one starts */
        endTranslation();
        workflowStarted = true;
        snumber = 0; // Number of segments to auto-save
        Translatable trans1 = null;
        Translatable trans2 = null;
        if (project.align) {  // alignment mode is ON and there is document to align
            ResourceView rv = topui.getResourceView();
            Translatable[] translatable = rv.getTranslatable();
            trans1 = translatable[0];
            trans2 = translatable[1];
            if (trans2 == null) {
                trans2 = project.getAlignedTranslatable();
            }
            if (trans1 == null || trans2 == null) {
                /* pop-up notification */
                JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT DOCUMENTS TAB FOR ALIGNMENT!"));
                return;
            }
            /* all alignment buttons only for auto-alignment or mode 1 */
            boolean allAlignButtons = false;
            if (project.autoalign || project.mode == 1) {
                allAlignButtons = true;
            }
            topui.getTabView().setAlignmentBar(allAlignButtons);
            /* ensure that alignment menu will match alignment bar mode */
            topui.getTabView().setAlignmentMenu(allAlignButtons);
	    /* auto-alignment project goes straight to review */
            if (project.autoalign) {
                reviewNext(false);
                return;
            }
        } else {
            String ph = project.getPhase();
            if (ph != null && ph.equals("Review")) {
                if (project.mode == 0) {
                    reviewCurrent();
                    return;
                }
            }
            /* translatable may be null */
            trans1 = project.getTranslatable();
            /* try get translatable from resources */
            if (trans1 == null) { // project does not have document
                ResourceView rv = topui.getResourceView();
                Translatable[] translatable = rv.getTranslatable();
                if (translatable[0] != null) {
                    trans1 = translatable[0];
                } else if (translatable[1] != null) {
                    trans1 = translatable[1];
                }
            }
        }
        /* Workflow class is an engine to manage doc at segment level */
        process = new Workflow(topui);
        process.setTranslatable(trans1);
        if (process.unclean) {
            xliff.setSegmentSeparator(AppPreferences.segFormat);
        } else {
            xliff.setSegmentSeparator(AppPreferences.segmentSeparator);
        }
        boolean s = process.start();
        if (!s) { // Workflow cannot be started
            return;
        }
        project.initWorkflow(process);
        if (trans2 != null) {
            /* supplementary workflow for alignment and auto-alignment */
            process2 = new Workflow(topui);
            process2.align = true;
            process2.justStarted = process.justStarted;
            process2.setPanes(topui.getTargetPane(), topui.getSourcePane());
            process2.setTranslatable(trans2);
            boolean ss = process2.start();
            if (!ss) { // Sub-Workflow cannot be started
                process2 = null;
            }
            else {
                /* supplementary workflow is ready, add it to main workflow */
                process.setAlignmentWorkflow(process2);
            }
        }
        if (process.unclean) {
            String phase = project.getPhase();
            if (phase != null && phase.equals("Review")) {
                reviewCurrent();
            }
            else {
                process.automateUncleaned();
                project.setPhase("Review");
                reviewFirst();
            }
        }
	else if (project.mode == 1) {
            int tmode = process.getMode();
            if (tmode == 0) {
                autoNextSegment();
            }
        }
    }

    void autoNextSegment() {
        if (process == null || process.getCurrentPosition() == -1) {
            return;
        }
        if (review) { // already in edit-review mode
            Project project = prview.getProject();
            project.cancelReviewMode();
            return;
        }
        if (process != null) {
            process.automate();
            Project project = prview.getProject();
            if (project.align) {
                project.setPhase("Autoalignment");
                project.autoalign = true;
            }
            else {
                project.setPhase("Review");
            }
            reviewFirst(); // has to be reviewFirst() to init review phase
            project.saveProject(false);
        }
    }

    void nextSegment(boolean save, int m, boolean timer) {
        CTLinguist gpt = topui.getResourceView().getCTLinguist();
        if (gpt != null) {
            /* new GPT chat session */
            gpt.newChat();
        }
        if (!workflowStarted) {
            start();
            return;
        }
        if (process == null) {
            reviewNext(false);
            return;
        }
        Project project = prview.getProject();
        if (project != null && project.autoalign) { // auto-alignment only is active
            if (save) {
                /*
                 * save manual aligning in translation memory
                 */
                topui.getMemoryView().addToMemory();
            }
            reviewNext(false);
            if (AppPreferences.autosave > 0) {
                autoSave();
            }
            return;
        }
        boolean alignReview = review;
        if (process != null && (m & 2) != 2) { // review mode can be changed in method
            process.justStarted = false;
            if (project != null && !review && !project.align) {
                if (!suspendQATagsCheck) {
                    boolean ok = project.checkTagsQA();
                    if (!ok) {
                        return;
                    }
                } else {
                    suspendQATagsCheck = false;
                }
            }
            if (save) {
                /*
                 * Adds translation to the memory
                 */
                topui.getMemoryView().addToMemory();
            }
            if (process.getCurrentPosition() == -1) { // end of document
                reviewNext(false);
                alignReview = review; // make sure alignment is concurrent with main Workflow
            } else if (!review) {
                /*
                 * First, stop autopilot timer
                 */
                if (!timer && !AppPreferences.autopilot) {
                    boolean stop = stopTimer();
                    if (stop) { // Timer was running and stopped
                        return;
                    }
                }
                /*
                 * Second, move to the next segment
                 */
                process.nextSegment();
                alignReview = review; // make sure alignment is concurrent with main Workflow
            } else {
                reviewNext(false);
            }
            if (AppPreferences.autosave > 0) {
                autoSave();
            }
        }
        if (process2 != null && (m & 1) != 1) {
            process2.justStarted = false;
            if (!alignReview) {
                process2.align();
            } else if ((m & 2) == 2) {
                if (save) {
                    topui.getMemoryView().addToMemory();
                }
                reviewNext(false);
                if (AppPreferences.autosave > 0) {
                    autoSave();
                }
            }
        }
    }

    void skipSegmentInProgress() {
        if (!workflowStarted) {
            /* skip is ignored while workflow is not started */
            return;
        }
        if (process != null) {
            process.justStarted = false;
            process.align();
        }
        if (process2 != null) {
            process2.justStarted = false;
            process2.align();
        }
    }

    void appSegment(int m, boolean timer) {
        Project project = prview.getProject();
        boolean clipboard = false;
        /* check for clipboard project mode */
        if (project.mode == 3 && process != null && process.getCurrentPosition() != -1) { // in translation mode
            clipboard = true;
        }
        if (!project.align && !clipboard) {
            reviewAppend(false);
            return;
        }
        if (project.autoalign) { // auto-alignment only is active
            /*
             * Append selected rows from alignment boards
             */
            if ((m & 1) == 1) {
                joinSegment(true);
            } else if ((m & 2) == 2) {
                joinSegment(false);
            } else {
                reviewAppend(false);
            }
            return;
        }
        boolean alignReview = review;
	/*
         * Append next segment
         */
        if (process != null && (m & 2) != 2) {
            if (!alignReview) {
                /*
                 * First, stop autopilot timer
                 */
                if (!timer && !AppPreferences.autopilot) {
                    boolean stop = stopTimer();
                    if (stop) { // Timer was running and stopped
                        return;
                    }
                }
                process.appSegment();
                alignReview = review; // make sure alignment is concurrent with main Workflow
            } else {  // already in review mode
                joinSegment(true);
            }
        }
        if (process2 != null && (m & 1) != 1) {
            if (!alignReview) {
                process2.appAlign();
            } else {
                joinSegment(false);
            }
        }
    }

    void delete() {
        if (process == null || process.getCurrentPosition() == -1) { // no workflow or end of document
            deleteSegment();
            return;
        }
        if (process != null) {
            if (!review) {
                skipSegmentInProgress();
            } else {
                deleteSegment();
            }
        }
    }

    public void setAITranslation(String target, boolean auto, int matchType) {
        if (target == null) {
            return;
        }
        Document tdoc = topui.getTargetPane().getDocument();
        try {
            int len = tdoc.getLength();
            if (len > 0) {
                if (auto) {
                    return; // do not edit target pane in auto-match mode
                }
                tdoc.remove(0, len);
            }
            if (matchType != 0) {
                TranslateEvent transEvent = topui.getMemoryView().getTranslateEvent();
                if (AppPreferences.autotags && transEvent != null) {
                    String source = topui.getSourcePane().getText();
                    String s = topui.getMatchBoard().transferSegmentTags(source, target, transEvent);
                    s = topui.getMatchBoard().matchHiddenNontranslatables(s);
                    tdoc.insertString(0, s, null);
                } else { // no tags transferred
                    String s = topui.getMatchBoard().matchHiddenNontranslatables(target);
                    tdoc.insertString(0, s, null);
                }
            } else {
                tdoc.insertString(0, target, null);
            }
            if (auto) {
                topui.getTargetPane().requestFocusInWindow();
                topui.getTargetPane().selectAll(); // highlight AI translated text in target pane for easy editing
            } else {
                /* move cursor to the beginning of editing pane */
                topui.getTargetPane().setCaretPosition(0);
            }
            setMatchStatus(matchType);
        } catch (BadLocationException ex) {
            Logger.getLogger(WorkflowManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void setMatchStatus(int matchType) {
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if (xliff != null) {
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if (tu != null) {
                topui.getTargetView().setEdited(false);
                tu.removeMatch(false);
                boolean storeMatch = false;
                if (xliff.isCafeTranXLIFF) {
                    storeMatch = true;
                }
                tu.setMatch(-1, matchType, storeMatch);
            }
        }
    }

    private void autoSave() {
        snumber++;
        if (snumber >= AppPreferences.autosave) {
            if (!suspendAutosave) {
                prview.saveProject();
                snumber = 0; // reset snumber
            } else {
                suspendAutosave = false;
            }
        }
    }

    public int getAutosaveStatus() {
        return snumber;
    }

    public void setAutoSaveStatus(int status) {
        snumber = status;
    }

    boolean previewTransDocument(String path) {
        /* check if translation is started */
        if (process != null) {
            process.previewSegments(path);
            return true;
        }
        String message = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("START TRANSLATION");
        int n = JOptionPane.showConfirmDialog(topui, message, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION IS NOT STARTED!"), JOptionPane.OK_CANCEL_OPTION);
        if (n == JOptionPane.YES_OPTION) {
            topui.getWorkflowView().start();
        }
        return false;
    }

    boolean previewTransDocumentWithNotes(String path) {
        /* check if translation is started */
        if (process != null) {
            return process.previewSegmentsWithNotes(path);
        }
        String message = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("START TRANSLATION");
        int n = JOptionPane.showConfirmDialog(topui, message, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION IS NOT STARTED!"), JOptionPane.OK_CANCEL_OPTION);
        if (n == JOptionPane.YES_OPTION) {
            topui.getWorkflowView().start();
        }
        return false;
    }

    boolean importSegmentsFromWord(String path) {
        /* check if current project is CafeTran initiated project */
        Project project = topui.getProjectView().getProject();
        XLIFF xliff = project.getXLIFF();
        if (xliff != null && !xliff.isCafeTranXLIFF) {
            return false;
        }
        /* create instance */
        MSOfficeDocumentReview res = new MSOfficeDocumentReview();
        res.setMainView(topui);
        File file = new File(path);
        if (file.exists()) {
            res.loadFile(file, "", "UTF-8", null);
            /* update translations from manual review */
            return res.importToProject(project);
        }
        return false;
    }

    boolean exportSegmentsToWord(String path, boolean notes) {
        /* create instance */
        Project project = topui.getProjectView().getProject();
        MSOfficeDocumentReview res = new MSOfficeDocumentReview();
        res.setMainView(topui);
        String lpath = AppPreferences.packagePath + "layouts/external/review.docx";
        File file = new File(lpath);
        if (file.exists()) {
            res.loadFile(file, "", "UTF-8", null);
            /* export project translation */
            return res.exportForReview(project, path, notes);
        }
        return false;
    }

    public boolean stopTranslation() {
        if (process == null) {
            return true; // allow to proceed close program
        }
        int value = JOptionPane.showConfirmDialog(topui,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("STOP CURRENT TRANSLATION?"),
                "CafeTran", JOptionPane.YES_NO_OPTION);
        switch (value) {
            case JOptionPane.YES_OPTION:
                endTranslation();
                return true;
            case JOptionPane.NO_OPTION:
                return false;
            default:
                return false;
        }
    }

    /* endTranslation() does all reset when exiting workflow */
    public void endTranslation() {
        if (process == null) { // no translation in progress
            return;
        }
        /* reset workflowStarted */
        workflowStarted = false;
        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(0);
        /* reset segments filter */
        topui.resetSegmentsFilter();
        /* reset source/target */
        process.setSource("", false);
        process.setTarget("");
        /* remove Clipboard tab if exists */
        int i = process.getMode();
        if (i == 1) {
            String t = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLIPBOARD");
            topui.getTabView().removeTab(t);
        }
        Project project = prview.getProject();
        if (AppPreferences.updateProjectStatistics && AppPreferences.pauseProjectStatistics) {
            /*
             * Gracefully pause statistics
             */
            StatisticsView st = topui.getStatisticsView();
            if (st != null) {
                st.pauseStatistics(false);
            }
        }
        /* Add duration to project */
        if (project != null) {
            long d = process.getTotalDuration();
            project.setDuration(Long.toString(d));
        }
        /* remove Workflow references */
        process = null;
        if (process2 != null) {
            process2 = null;
        }
        if (project != null) {
            /* reset review mode */
            if (review) {
                project.cancelReviewMode();
            }
            /* remove references in Project */
            project.removeWorkflow();
            /* update the file in the project package */
            project.saveProject(false);
        }
    }

    public void setWorkflow(Workflow proc) {
        process = proc;
    }

    public Workflow getWorkflow() {
        return process;
    }

    public Workflow getAlignWorkflow() {
        return process2;
    }

    void setTimerDelay(int del) {
        if (timer != null) {
            timer.setDelay(del);
            timer.setInitialDelay(del);
        }
    }

    void setTimer(boolean isON) {
        if (isON) {
            int del;
            if (AppPreferences.autopilotDelayMode) {
                del = AppPreferences.autopilotDelayFixed;
            } else {
                del = AppPreferences.autopilotDelayVariable;
            }
            timer = new Timer(del, timerNextAction);
            timer.setRepeats(false);
        } else {
            if (timer != null && timer.isRunning()) {
                timer.stop();
            }
            timer = null;
        }
    }

    boolean isTimerSet() {
        if (timer != null) {
            return true;
        } else {
            return false;
        }
    }

    boolean isTimerRunning() {
        if (timer != null && (timer.isRunning() || timerStandby)) {
            return true;
        } else {
            return false;
        }
    }

    public void standByTimer(boolean standby) {
        if (timer != null) {
            timerStandby = standby;
        }
    }

    public boolean stopTimer() {
        if (timer != null && timer.isRunning()) {
            timer.stop();
            return true;
        }
        return false;
    }

    public void startTimer() {
        if (timer != null) {
            timerStandby = false;
            if (timer.isRunning()) {
                timer.restart();
            } else {
                timer.start();
            }
        }
    }

    public void goTimer() {
        if (review && timerStandby) {
            if (!AppPreferences.autopilotDelayMode) { // variable delay mode
                Project project = prview.getProject();
                XMLElement unit = project.getCurrentTransUnit();
                if (unit != null && unit instanceof XLIFFUnit) {
                    XLIFFUnit tu = (XLIFFUnit) unit;
                    int len = tu.getSourceTextLength();
                    if (len > 0) {
                        if (len > 10) {
                            float f = len / (float) 10 * AppPreferences.autopilotDelayVariable;
                            int del = (int) f;
                            setTimerDelay(del);
                        } else {
                            setTimerDelay(AppPreferences.autopilotDelayVariable);
                        }
                    }
                }
            }
            startTimer();
        }
    }

    ActionListener timerNextAction = new ActionListener() {
        // perform next review action on the event dispatch thread
        @Override
        public void actionPerformed(ActionEvent e) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (AppPreferences.autopilot) {
                        reviewNext(true);
                    }
                }
            });
        }
    };
}
