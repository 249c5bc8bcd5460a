/*
 * Shows the open project's units in a three-column grid and handles creating, opening and closing
 * projects. Creating or opening first calls closeProject, which can refuse. It then builds a
 * Project around an XLIFF model, attaches the plain-text documents, and passes it to setProject.
 * setProject sets the language codes, window title and memory view, then calls refresh to reload
 * the unit list. The table model reads the units field on every call, so refresh must replace the
 * list and fire the change event together. Only one project is held at a time, and closing it
 * saves it and empties the source and target panes.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import translator.translatables.TextDocument;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * The open project and its segments grid: every unit with its source and translation.
 */
public class ProjectView extends JPanel {

    private final MainView topui;
    private Project project;
    private List<XLIFFUnit> units = new ArrayList<>();
    /**
     * Reads the units field on every call instead of keeping a copy, so the rows follow whatever
     * list refresh assigned last.
     */
    private final AbstractTableModel model = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return units.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int c) {
            return c == 0 ? "#" : c == 1 ? "Source" : "Target";
        }

        @Override
        public Object getValueAt(int r, int c) {
            XLIFFUnit u = units.get(r);
            // Column 0 is the unit id and column 1 the source. Any other index falls through to
            // the target text.
            return c == 0 ? u.getId() : c == 1 ? u.getSourceText() : u.getTargetText();
        }
    };
    private final JTable table = new JTable(model);

    public ProjectView(MainView topui) {
        this.topui = topui;
        setLayout(new BorderLayout());
        setName("Grid");
        // Caps the id column at 50 pixels so the source and target columns get most of the width.
        table.getColumnModel().getColumn(0).setMaxWidth(50);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public Project getProject() {
        return project;
    }

    public void saveProject() {
        if (project != null) {
            project.saveProject(true);
        }
    }

    /* shows the project's units again */
    public void refresh() {
        // With no project the grid gets an empty list rather than null, so getRowCount can still
        // call size().
        units = project == null ? new ArrayList<>() : project.units();
        // Without this event the JTable keeps its old row count and would not show the new list.
        model.fireTableDataChanged();
    }

    public void select(int i) {
        // Out-of-range indexes, such as -1, are ignored instead of throwing from
        // setRowSelectionInterval.
        if (i >= 0 && i < table.getRowCount()) {
            table.setRowSelectionInterval(i, i);
            table.scrollRectToVisible(table.getCellRect(i, 0, true));
        }
    }

    private void setProject(Project p) {
        project = p;
        if (p != null) {
            LanguageCodes.setLanguageCodes(p.getSourceLanguage(), p.getTargetLanguage());
            topui.setTitle("Translator - " + p.getFile().getName());
        } else {
            topui.setTitle("Translator");
        }
        // This also runs with null, so closing a project clears the memory view's project too.
        topui.getMemoryView().setProjectMemory(p);
        refresh();
    }

    private TextDocument openDocument(File file) {
        TextDocument doc = new TextDocument();
        doc.setMainView(topui);
        // Documents attached to a project are always read as UTF-8.
        doc.openFile(file, "UTF-8");
        return doc;
    }

    /**
     * A new project for a plain-text document: mode 0 translation, 1 automatic translation, 2
     * alignment with a second document, 3 automatic alignment.
     */
    public Project createProject(File document, File second, String source, String target, int kind, File file)
            throws Exception {
        // A refused close stops creation and returns null, so callers must allow for null.
        if (!closeProject()) {
            return null;
        }
        Project p = new Project(topui, XLIFF.create(document.getName(), source, target), file);
        // For example, kind 3 gives mode 1 with align true, kind 2 gives mode 0 with align true,
        // and kind 1 gives mode 1 with align false.
        p.mode = kind == 1 || kind == 3 ? 1 : 0;
        p.align = kind >= 2;
        p.setTranslatable(openDocument(document));
        // The second document is attached only for the two alignment kinds. It is ignored
        // otherwise, even when given.
        if (p.align && second != null) {
            p.setAlignedTranslatable(openDocument(second));
        }
        p.saveProject(false);
        setProject(p);
        return p;
    }

    public void newProject() {
        JTextField document = new JTextField(30);
        JTextField second = new JTextField(30);
        JComboBox<String> source = new JComboBox<>(LanguageCodes.getCodes());
        JComboBox<String> target = new JComboBox<>(LanguageCodes.getCodes());
        source.setSelectedItem("en");
        target.setSelectedItem("de");
        // Editable so that codes missing from the LanguageCodes list can be typed.
        source.setEditable(true);
        target.setEditable(true);
        JComboBox<String> kind = new JComboBox<>(new String[]{"Translation", "Automatic translation", "Alignment",
            "Automatic alignment"});
        JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
        p.add(new JLabel("Document:"));
        p.add(browse(document));
        p.add(new JLabel("Source language:"));
        p.add(source);
        p.add(new JLabel("Target language:"));
        p.add(target);
        p.add(new JLabel("Project:"));
        p.add(kind);
        p.add(new JLabel("Document to align:"));
        p.add(browse(second));
        int o = JOptionPane.showConfirmDialog(topui, p, "New project", JOptionPane.OK_CANCEL_OPTION);
        // Cancel, or OK with an empty document path, ends quietly without a message.
        if (o != JOptionPane.OK_OPTION || document.getText().length() == 0) {
            return;
        }
        /* the languages as typed in the boxes' editors */
        String sourceLanguage = String.valueOf(source.getEditor().getItem()).trim();
        String targetLanguage = String.valueOf(target.getEditor().getItem()).trim();
        if (sourceLanguage.isEmpty() || targetLanguage.isEmpty()) {
            JOptionPane.showMessageDialog(topui, "Cannot create the project: a source and a target language are needed.");
            return;
        }
        File doc = new File(document.getText());
        // Only the last extension is replaced. For example, /work/report.txt gives
        // /work/report.xlf, and a.b.txt gives a.b.xlf.
        File file = new File(doc.getParentFile(), doc.getName().replaceFirst("\\.[^.]*$", "") + ".xlf");
        try {
            // An empty second field passes null, which createProject treats as no document to
            // align.
            createProject(doc, second.getText().length() > 0 ? new File(second.getText()) : null,
                    sourceLanguage, targetLanguage, kind.getSelectedIndex(), file);
        } catch (Exception ex) {
            // A failure is shown in a dialog and not rethrown. A null return, from a refused
            // close, shows nothing.
            JOptionPane.showMessageDialog(topui, "Cannot create the project: " + ex.getMessage());
        }
    }

    /**
     * Puts a "..." button beside the field. A chosen path fills the field, and its folder is
     * remembered for the next chooser.
     */
    private JPanel browse(JTextField field) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(field, BorderLayout.CENTER);
        JButton b = new JButton("...");
        b.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(AppPreferences.fileDirectory);
            if (chooser.showOpenDialog(topui) == JFileChooser.APPROVE_OPTION) {
                field.setText(chooser.getSelectedFile().getPath());
                AppPreferences.fileDirectory = chooser.getSelectedFile().getParent();
            }
        });
        p.add(b, BorderLayout.EAST);
        return p;
    }

    public void openProject() {
        JFileChooser chooser = new JFileChooser(AppPreferences.projectDirectory);
        chooser.setFileFilter(new FileNameExtensionFilter("XLIFF (*.xlf, *.xliff)", "xlf", "xliff"));
        if (chooser.showOpenDialog(topui) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The folder is remembered before loading, so it is kept even if opening fails.
        AppPreferences.projectDirectory = chooser.getSelectedFile().getParent();
        try {
            openProject(chooser.getSelectedFile());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(topui, "Cannot open the project: " + ex.getMessage());
        }
    }

    /* opens an XLIFF file as the project, with the documents it was made from when they are there */
    public Project openProject(File file) throws Exception {
        if (!closeProject()) {
            return null;
        }
        Project p = new Project(topui, XLIFF.load(file), file);
        // The "document" and "aligned" properties hold file paths. A path that is empty or no
        // longer a file is skipped, and the project opens without that document.
        String doc = p.getProperty("document", "");
        if (doc.length() > 0 && new File(doc).isFile()) {
            p.setTranslatable(openDocument(new File(doc)));
        }
        String second = p.getProperty("aligned", "");
        if (second.length() > 0 && new File(second).isFile()) {
            p.setAlignedTranslatable(openDocument(new File(second)));
        }
        setProject(p);
        return p;
    }

    /* ends the translation, saves and closes the project; false when the translator keeps it */
    public boolean closeProject() {
        if (project == null) {
            return true;
        }
        WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
        // When the translation is not stopped, the project stays open and the callers abort.
        if (!manager.stopTranslation()) {
            return false;
        }
        if (manager.isReview()) {
            project.cancelReviewMode();
        }
        project.saveProject(false);
        project.setClosed(true);
        // Clears the shared static flag so the next project does not count as having its workflow
        // started.
        WorkflowManager.workflowStarted = false;
        topui.getTabView().closeAlignmentUI();
        topui.getSourcePane().setText("");
        topui.getTargetPane().setText("");
        // Runs after the save, since it drops the reference to the project.
        setProject(null);
        return true;
    }
}
