package translator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JTextPane;

import org.w3c.dom.Node;

import translator.tmx.Memory;
import translator.tmx.TMX;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * The engine of a translation session. The main workflow walks the project's units: it shows
 * each one in the segment editors and writes the typed translation into it. The workflow of an
 * alignment (align set) walks the sentences of the second document in the target editor.
 */
public class Workflow {

    /* a segment of an uncleaned bilingual document: {0>source<}99{>target<0} */
    public static final Pattern UNCLEAN = Pattern.compile("\\{0>(.*?)<\\}\\d*\\{>(.*?)<0\\}");

    /* the document is an uncleaned bilingual one */
    public boolean unclean;
    /* this workflow walks the second document of an alignment */
    public boolean align;
    public boolean justStarted;

    private final MainView topui;
    private Translatable translatable;
    private JTextPane sourcePane;
    private JTextPane targetPane;
    private final List<String> segments = new ArrayList<>();
    private int position = -1;
    private Workflow alignment;
    private long started;
    private String savedSource;
    private String savedTarget;
    private final int mode = 0;

    public Workflow(MainView topui) {
        this.topui = topui;
    }

    public void setTranslatable(Translatable t) {
        translatable = t;
        String text = t == null ? null : t.getText();
        unclean = text != null && UNCLEAN.matcher(text).find();
    }

    /* the pane this workflow shows its segments in, and the other one */
    public void setPanes(JTextPane a, JTextPane b) {
        sourcePane = a;
        targetPane = b;
    }

    public void setAlignmentWorkflow(Workflow w) {
        alignment = w;
    }

    /* the kind of session: 0 for a document */
    public int getMode() {
        return mode;
    }

    private Project project() {
        return topui.getProjectView().getProject();
    }

    private List<XLIFFUnit> units() {
        return project().units();
    }

    public boolean start() {
        if (sourcePane == null) {
            setPanes(topui.getSourcePane(), topui.getTargetPane());
        }
        started = System.currentTimeMillis();
        if (align) {
            if (translatable == null || translatable.getText() == null) {
                return false;
            }
            XLIFF xliff = project().getXLIFF();
            for (String line : translatable.getText().split("\\R")) {
                segments.addAll(xliff.segment(line));
            }
            position = segments.isEmpty() ? -1 : 0;
            showSegment();
            return position == 0;
        }
        if (units().isEmpty()) {
            return false;
        }
        justStarted = true;
        position = next(0);
        if (position == -1) {
            topui.getMainStatusBar().setText("Every segment is translated; Next starts the review.");
        } else {
            showUnit();
        }
        return true;
    }

    /* the first unit from k on that is to be translated and has no translation, or -1 */
    private int next(int k) {
        List<XLIFFUnit> units = units();
        for (int i = k; i < units.size(); i++) {
            if (units.get(i).translate && units.get(i).getTargetText().length() == 0) {
                return i;
            }
        }
        return -1;
    }

    public XLIFFUnit getCurrentUnit() {
        if (align || position < 0 || position >= units().size()) {
            return null;
        }
        return units().get(position);
    }

    public int getCurrentPosition() {
        return position;
    }

    private void showUnit() {
        XLIFFUnit unit = units().get(position);
        project().getXLIFF().getWorkflow().setCheckTransUnit(unit);
        setSource(unit.getSourceText(), true);
        setTarget(unit.getTargetText());
        topui.getTargetView().setEdited(false);
        topui.getProjectView().select(position);
        topui.getMemoryView().newSegment(unit.getSourceText());
    }

    private void showSegment() {
        sourcePane.setText(position == -1 ? "" : segments.get(position));
    }

    /* the next unit to translate is shown; after the last one the review begins */
    private void moveOn() {
        position = next(position + 1);
        if (position != -1) {
            showUnit();
            return;
        }
        setSource("", false);
        setTarget("");
        topui.getWorkflowView().getWorkflowManager().reviewFirst();
    }

    /* the translation in the target editor goes into the unit, and the next unit is shown */
    public void nextSegment() {
        XLIFFUnit unit = getCurrentUnit();
        if (unit == null) {
            return;
        }
        unit.setTargetText(targetPane.getText());
        /* a match the translator changed is the translator's own translation */
        if (topui.getTargetView().isEdited()) {
            unit.removeMatch(true);
        }
        topui.getProjectView().refresh();
        moveOn();
    }

    /**
     * Moves on without storing: the main workflow skips its unit, the alignment workflow shows
     * its next sentence.
     */
    public void align() {
        if (align) {
            position = position + 1 < segments.size() ? position + 1 : -1;
            showSegment();
            return;
        }
        if (position != -1) {
            moveOn();
        }
    }

    /* the next unit's source is appended to the unit being translated */
    public void appSegment() {
        XLIFFUnit unit = getCurrentUnit();
        if (unit == null || position + 1 >= units().size()) {
            return;
        }
        XLIFFUnit next = units().get(position + 1);
        unit.setSourceText(unit.getSourceText() + " " + next.getSourceText());
        project().getXLIFF().getWorkflow().setCheckTransUnit(next);
        project().getXLIFF().getWorkflow().removeTU();
        project().getXLIFF().getWorkflow().setCheckTransUnit(unit);
        setSource(unit.getSourceText(), true);
    }

    /* the next sentence of the second document is appended to the one shown */
    public void appAlign() {
        if (position == -1 || position + 1 >= segments.size()) {
            return;
        }
        String s = segments.remove(position + 1);
        segments.set(position, segments.get(position) + " " + s);
        sourcePane.setText((sourcePane.getText() + " " + s).trim());
    }

    /* the sentence shown and those after it, for an automatic alignment */
    List<String> remainingSegments() {
        return position == -1 ? new ArrayList<>() : new ArrayList<>(segments.subList(position, segments.size()));
    }

    /**
     * Translates the rest of the document at once: with an alignment, each unit takes the next
     * sentence of the second document (the last one takes what is left); otherwise it takes its
     * best memory match of at least 75%, or a copy of its source.
     */
    public void automate() {
        if (position == -1) {
            return;
        }
        List<XLIFFUnit> units = units();
        if (alignment != null) {
            List<String> targets = alignment.remainingSegments();
            for (int i = position, k = 0; i < units.size(); i++, k++) {
                String t = k < targets.size() ? targets.get(k) : "";
                if (i == units.size() - 1 && k + 1 < targets.size()) {
                    t = String.join(" ", targets.subList(k, targets.size()));
                }
                units.get(i).setTargetText(t);
            }
        } else {
            Memory m = topui.getMemoryView().getProjectMemory();
            for (int i = position; i < units.size(); i++) {
                XLIFFUnit u = units.get(i);
                if (!u.translate || u.getTargetText().length() > 0) {
                    continue;
                }
                List<TMX.Match> matches = m == null ? new ArrayList<>() : m.getTMX().search(u.getSourceText(), 75);
                if (!matches.isEmpty()) {
                    u.setTargetText(matches.get(0).tu.target);
                    u.setMatch(matches.get(0).score, 1, true);
                } else {
                    u.setTargetText(u.getSourceText());
                }
            }
        }
        position = -1;
        topui.getProjectView().refresh();
    }

    /* the translations of an uncleaned document go to the project's memory */
    public void automateUncleaned() {
        Memory m = topui.getMemoryView().getProjectMemory();
        if (m != null) {
            for (XLIFFUnit u : units()) {
                m.getTMX().update(u.getSourceText(), u.getTargetText(), null, null, null, m.getDuplicatesMode());
            }
            m.setNewTU();
            m.previousTUS();
        }
        position = -1;
    }

    /**
     * Writes the translated document: each line of the document with its units' translations,
     * or their source where there is none yet. With notes, the units' notes follow their line.
     */
    private boolean preview(String path, boolean withNotes) {
        StringBuilder sb = new StringBuilder();
        StringBuilder notes = new StringBuilder();
        Node group = null;
        for (XLIFFUnit u : units()) {
            Node g = u.getElement().getParentNode();
            if (group != null && g != group) {
                sb.append(notes).append('\n');
                notes.setLength(0);
            } else if (group != null) {
                sb.append(' ');
            }
            group = g;
            String t = u.getTargetText();
            sb.append(XMLHelper.parseTags(t.length() > 0 ? t : u.getSourceText()));
            if (withNotes && u.getNote().length() > 0) {
                notes.append("\n[").append(u.getNote()).append(']');
            }
        }
        sb.append(notes);
        File file = new File(path);
        TextResource.storeAsText(file, sb.toString(), "UTF-8");
        if (!file.exists()) {
            return false;
        }
        TextResource res = new TextResource();
        res.setMainView(topui);
        res.openFile(file, "UTF-8");
        return true;
    }

    public void previewSegments(String path) {
        preview(path, false);
    }

    public boolean previewSegmentsWithNotes(String path) {
        return preview(path, true);
    }

    public void setSource(String s, boolean markTags) {
        sourcePane.setText(s);
        if (markTags && s.length() > 0) {
            XMLHelper.markTags(sourcePane.getStyledDocument(), sourcePane.getFont().deriveFont(java.awt.Font.BOLD));
        }
    }

    public void setTarget(String t) {
        targetPane.setText(t);
    }

    /* the seconds since the session started */
    public long getTotalDuration() {
        return (System.currentTimeMillis() - started) / 1000;
    }

    /* review keeps the segment in progress to show it again afterwards */
    public boolean hasSegments() {
        return savedSource != null;
    }

    public void saveCurrentContext() {
        savedSource = sourcePane.getText();
        savedTarget = targetPane.getText();
    }

    public void resetSegments() {
        String s = savedSource;
        String t = savedTarget;
        savedSource = null;
        savedTarget = null;
        if (getCurrentUnit() != null) {
            showUnit();
            setTarget(t);
        } else {
            sourcePane.setText(s);
            targetPane.setText(t);
        }
    }
}
