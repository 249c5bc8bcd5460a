package translator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A glossary file opened as a tab: a text file with one term a line, the source term and its
 * translation separated by a tab. Further columns are ignored, and so are lines without both
 * terms.
 */
public class GlossaryResource extends DictionaryResource {

    private MainView topui;
    private String name;
    /* the tab's name, "*" added when another tab had the name */
    private String tabName;
    private final List<String[]> terms = new ArrayList<>();

    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
    }

    /* reads the glossary and opens its tab; false when the file cannot be read */
    public boolean openFile(File file, String encoding) {
        String text = TextResource.loadAsText(file, encoding);
        if (text == null) {
            return false;
        }
        name = file.getName().replaceFirst("\\.[^.]*$", "");
        for (String line : text.replace("\uFEFF", "").split("\\R")) {
            String[] cols = line.split("\t");
            if (cols.length >= 2 && cols[0].trim().length() > 0 && cols[1].trim().length() > 0) {
                terms.add(new String[]{cols[0].trim(), cols[1].trim()});
            }
        }
        DefaultTableModel model = new DefaultTableModel(new String[]{"Source", "Target"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        for (String[] t : terms) {
            model.addRow(t);
        }
        TabView tview = topui.getTabView();
        tview.addTab(this, name, new JScrollPane(new JTable(model)));
        tabName = tview.getCurrentName();
        return true;
    }

    public String getName() {
        return name;
    }

    /* the translations of the terms, each once, in the file's order */
    public Set getTargetSet() {
        Set<String> set = new LinkedHashSet<>();
        for (String[] t : terms) {
            set.add(t[1]);
        }
        return set;
    }

    @Override
    public void closeResource() {
        topui.getResourceView().getGlossaries().remove(this);
        topui.getTabView().removeTab(tabName);
    }
}
