package translator;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import translator.tmx.Memory;
import translator.tmx.TMX;
import translator.ttx.TTX;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;
import translator.xliff.XliffFile;

/**
 * A translation project: an XLIFF file, the memory beside it and the documents it was made from.
 * The project's settings (mode, phase, duration, documents) are kept as properties in the XLIFF
 * header. In review the units are edited one by one in the segment editors.
 */
public class Project {

    /* alignment project, auto-alignment under way, pre-processed document */
    public boolean align;
    public boolean autoalign;
    public boolean glue;
    /* 0 translation, 1 automatic (pretranslated, or auto-aligned), 3 clipboard */
    public int mode;

    private final MainView topui;
    private final XLIFF xliff;
    private final File file;
    private boolean closed = false;
    private Translatable translatable;
    private Translatable alignedTranslatable;
    private Workflow workflow;
    private XLIFFUnit reviewUnit;

    public Project(MainView topui, XLIFF xliff, File file) {
        this.topui = topui;
        this.xliff = xliff;
        this.file = file;
        mode = Integer.parseInt(getProperty("mode", "0"));
        align = Boolean.parseBoolean(getProperty("align", "false"));
        autoalign = Boolean.parseBoolean(getProperty("autoalign", "false"));
        xliff.setChangeListener(() -> {
            topui.getProjectView().refresh();
            if (reviewUnit != null) {
                XLIFFUnit u = xliff.getWorkflow().getCheckTransUnit();
                int i = u == null ? -1 : xliff.getView().indexOf(u);
                reviewUnit = null;
                if (i != -1) {
                    show(i);
                }
            }
        });
    }

    public File getFile() {
        return file;
    }

    /* the project memory: the TMX file named as the project */
    public File getMemoryFile() {
        return new File(file.getParentFile(), file.getName().replaceFirst("\\.[^.]*$", "") + ".tmx");
    }

    public XLIFF getXLIFF() {
        return xliff;
    }

    /* projects are XLIFF files; a TMX or TTX document is not a project here */
    public TMX getTMX() {
        return null;
    }

    public TTX getTTX() {
        return null;
    }

    public String getSourceLanguage() {
        XliffFile f = xliff.getFile(0);
        return f == null ? "" : f.getSourceLanguage();
    }

    public String getTargetLanguage() {
        XliffFile f = xliff.getFile(0);
        return f == null ? "" : f.getTargetLanguage();
    }

    /* a project property from the first file's header */
    String getProperty(String name, String def) {
        Element p = property(name, false);
        return p == null ? def : p.getTextContent();
    }

    void setProperty(String name, String value) {
        property(name, true).setTextContent(value);
    }

    private Element property(String name, boolean create) {
        XliffFile f = xliff.getFile(0);
        if (f == null) {
            return null;
        }
        NodeList props = f.getElement().getElementsByTagNameNS(XLIFF.NS, "prop");
        for (int i = 0; i < props.getLength(); i++) {
            Element p = (Element) props.item(i);
            if (name.equals(p.getAttribute("prop-type"))) {
                return p;
            }
        }
        if (!create) {
            return null;
        }
        Element header = f.part("header");
        NodeList groups = header.getElementsByTagNameNS(XLIFF.NS, "prop-group");
        Element group;
        if (groups.getLength() > 0) {
            group = (Element) groups.item(0);
        } else {
            group = header.getOwnerDocument().createElementNS(XLIFF.NS, "prop-group");
            group.setAttribute("name", "project");
            header.appendChild(group);
        }
        Element p = header.getOwnerDocument().createElementNS(XLIFF.NS, "prop");
        p.setAttribute("prop-type", name);
        group.appendChild(p);
        return p;
    }

    /* keeps the project's settings in its file, when the program made it */
    void storeSettings() {
        if (!xliff.isCafeTranXLIFF) {
            return;
        }
        setProperty("mode", Integer.toString(mode));
        setProperty("align", Boolean.toString(align));
        setProperty("autoalign", Boolean.toString(autoalign));
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /* writes the project and its memory; a closed project is not written */
    public void saveProject(boolean report) {
        if (closed) {
            return;
        }
        try {
            storeSettings();
            xliff.save(file);
            Memory m = topui.getMemoryView().getProjectMemory();
            if (m != null) {
                m.saveMemory(false);
            }
            topui.getMainStatusBar().setText("Project saved: " + file.getName());
        } catch (Exception ex) {
            Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
            topui.getMainStatusBar().setText("Cannot save the project: " + ex.getMessage());
        }
    }

    public Translatable getTranslatable() {
        return translatable;
    }

    public void setTranslatable(Translatable t) {
        translatable = t;
        if (t != null && t.getLocation() != null) {
            setProperty("document", t.getLocation());
        }
    }

    public Translatable getAlignedTranslatable() {
        return alignedTranslatable;
    }

    public void setAlignedTranslatable(Translatable t) {
        alignedTranslatable = t;
        if (t != null && t.getLocation() != null) {
            setProperty("aligned", t.getLocation());
        }
    }

    List<XLIFFUnit> units() {
        return xliff.getView().getViewUnits();
    }

    /**
     * Makes the units of the document: a group a line, a unit a sentence. A document still
     * holding its translations in the uncleaned form gives translated units. Unless silent, the
     * translation starts then.
     */
    public void createFile(boolean silent) {
        Translatable t = translatable != null ? translatable : topui.getResourceView().getTranslatable()[0];
        XliffFile f = xliff.getFile(0);
        if (t == null || t.getText() == null || f == null) {
            JOptionPane.showMessageDialog(topui, "The project has no document to translate.");
            return;
        }
        for (String line : t.getText().split("\\R", -1)) {
            Element group = f.addGroup();
            Matcher m = Workflow.UNCLEAN.matcher(line);
            if (m.find()) {
                do {
                    f.addUnit(group, m.group(1).trim()).setTargetText(m.group(2).trim());
                } while (m.find());
            } else {
                for (String s : xliff.segment(line)) {
                    f.addUnit(group, s);
                }
            }
        }
        xliff.unitsAdded();
        saveProject(false);
        topui.getProjectView().refresh();
        if (!silent) {
            topui.getWorkflowView().getWorkflowManager().start();
        }
    }

    public String getPhase() {
        return getProperty("phase", null);
    }

    public void setPhase(String phase) {
        setProperty("phase", phase);
    }

    public void initWorkflow(Workflow w) {
        workflow = w;
        if (getPhase() == null) {
            setPhase("Translation");
        }
    }

    public void removeWorkflow() {
        workflow = null;
    }

    /* adds the seconds of a translation session to the project's time */
    public void setDuration(String d) {
        long total = Long.parseLong(getProperty("duration", "0")) + Long.parseLong(d);
        setProperty("duration", Long.toString(total));
    }

    public long getDuration() {
        return Long.parseLong(getProperty("duration", "0"));
    }

    /* a target whose tags differ from the source's goes on only when the translator says so */
    public boolean checkTagsQA() {
        List<String> s = XMLHelper.getTags(topui.getSourcePane().getText());
        List<String> t = XMLHelper.getTags(topui.getTargetPane().getText());
        s.sort(null);
        t.sort(null);
        if (s.equals(t)) {
            return true;
        }
        int o = JOptionPane.showConfirmDialog(topui, "The tags of the target differ from the source's: " + s
                + ". Go on?", "Tags", JOptionPane.YES_NO_OPTION);
        return o == JOptionPane.YES_OPTION;
    }

    public XMLElement getCurrentTransUnit() {
        return getCurrentTransUnitXLIFF();
    }

    /* the unit in the editors: the one in review, or the one being translated */
    public XLIFFUnit getCurrentTransUnitXLIFF() {
        if (reviewUnit != null) {
            return reviewUnit;
        }
        return workflow == null ? null : workflow.getCurrentUnit();
    }

    public String getProjectSourceSegments() {
        StringBuilder sb = new StringBuilder();
        for (XLIFFUnit u : units()) {
            sb.append(u.getSourceText()).append('\n');
        }
        return sb.toString();
    }

    public String getProjectTargetSegments() {
        StringBuilder sb = new StringBuilder();
        for (XLIFFUnit u : units()) {
            sb.append(u.getTargetText()).append('\n');
        }
        return sb.toString();
    }

    // ---- review ----

    private WorkflowManager manager() {
        return topui.getWorkflowView().getWorkflowManager();
    }

    /* shows unit i in the editors for review */
    private void show(int i) {
        List<XLIFFUnit> units = units();
        if (units.isEmpty()) {
            return;
        }
        i = Math.max(0, Math.min(i, units.size() - 1));
        reviewUnit = units.get(i);
        xliff.getWorkflow().setCheckTransUnit(reviewUnit);
        topui.getSourcePane().setText(reviewUnit.getSourceText());
        topui.getTargetPane().setText(reviewUnit.getTargetText());
        topui.getTargetView().setEdited(false);
        topui.getProjectView().select(i);
        topui.getMemoryView().newSegment(reviewUnit.getSourceText());
        if (i < units.size() - 1) {
            manager().goTimer();
        }
    }

    /* the editors' text goes into the unit in review */
    private void saveEdit() {
        if (reviewUnit == null) {
            return;
        }
        String s = topui.getSourcePane().getText();
        String t = topui.getTargetPane().getText();
        if (!s.equals(reviewUnit.getSourceText())) {
            reviewUnit.setSourceText(s);
        }
        if (!t.equals(reviewUnit.getTargetText())) {
            reviewUnit.setTargetText(t);
        }
        topui.getProjectView().refresh();
    }

    private int reviewIndex() {
        return reviewUnit == null ? -1 : xliff.getView().indexOf(reviewUnit);
    }

    public void editFirst() {
        manager().setReview(true);
        saveEdit();
        show(0);
    }

    /* the unit in review, else the one being translated, else the first without translation */
    public void editCurrent() {
        manager().setReview(true);
        saveEdit();
        XLIFFUnit u = getCurrentTransUnitXLIFF();
        int i = u == null ? -1 : xliff.getView().indexOf(u);
        List<XLIFFUnit> units = units();
        for (int k = 0; i == -1 && k < units.size(); k++) {
            if (units.get(k).getTargetText().length() == 0) {
                i = k;
            }
        }
        show(Math.max(i, 0));
    }

    public void editLast() {
        manager().setReview(true);
        saveEdit();
        show(units().size() - 1);
    }

    /**
     * "#-1" the next unit, "#-2" the previous one, "#-3" joins the unit with the next, source
     * and target.
     */
    public void edit(String command) {
        manager().setReview(true);
        if (reviewUnit == null && command.equals("#-3")) {
            reviewUnit = getCurrentTransUnitXLIFF();
        }
        saveEdit();
        int i = reviewIndex();
        if (command.equals("#-1")) {
            if (i >= units().size() - 1) {
                topui.getMainStatusBar().setText("Last segment.");
            }
            show(i + 1);
        } else if (command.equals("#-2")) {
            show(i - 1);
        } else if (command.equals("#-3") && i != -1 && i + 1 < units().size()) {
            XLIFFUnit unit = reviewUnit;
            XLIFFUnit next = units().get(i + 1);
            unit.setSourceText(unit.getSourceText() + " " + next.getSourceText());
            unit.setTargetText((unit.getTargetText() + " " + next.getTargetText()).trim());
            reviewUnit = null;
            xliff.getWorkflow().setCheckTransUnit(next);
            xliff.getWorkflow().removeTU();
            show(i);
        }
    }

    /* leaves review: the edit is kept and the translation in progress comes back */
    public void cancelReviewMode() {
        saveEdit();
        reviewUnit = null;
        manager().setReview(false);
        if (workflow == null) {
            topui.getSourcePane().setText("");
            topui.getTargetPane().setText("");
        }
    }
}
