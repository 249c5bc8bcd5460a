package translator.tmx;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.MainView;

/**
 * A translation memory opened as a tab: its units in a table. In the trial version a memory past
 * the trial size is read-only.
 */
public class Memory extends DefaultResource {

    /* units a memory may hold in the trial version */
    static final int TRIAL_UNITS = 500;

    private final TMX tmx;
    private final String name;
    private MainView topui;
    private boolean readOnly = false;
    private boolean changed = false;
    private List<TMX.TU> rows;
    private final AbstractTableModel model = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int c) {
            return c == 0 ? "Source" : "Target";
        }

        @Override
        public Object getValueAt(int r, int c) {
            return c == 0 ? rows.get(r).source : rows.get(r).target;
        }
    };
    private JTable table;

    public Memory(TMX tmx, String name) {
        this.tmx = tmx;
        this.name = name;
        rows = tmx.getUnits();
    }

    public String getName() {
        return name;
    }

    /* opens the memory's tab */
    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        table = new JTable(model);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setName(name);
        topui.getTabView().addTab(this, name, scroll);
    }

    public TMX getTMX() {
        return tmx;
    }

    /* a new translation replaces the stored one for the same source */
    public int getDuplicatesMode() {
        return 0;
    }

    /* a unit was added: the memory has to be saved */
    public void setNewTU() {
        changed = true;
    }

    /* shows the memory's units again, the latest at the bottom in view */
    public void previousTUS() {
        Runnable r = () -> {
            rows = tmx.getUnits();
            model.fireTableDataChanged();
            if (table != null && !rows.isEmpty()) {
                table.scrollRectToVisible(table.getCellRect(rows.size() - 1, 0, true));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    public void checkTrialVersionLimit() {
        if (AppPreferences.isTrialVersion && tmx.size() > TRIAL_UNITS) {
            readOnly = true;
            if (topui != null) {
                topui.getMainStatusBar().setText("Trial version: memories over " + TRIAL_UNITS + " units are not saved.");
            }
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /* writes the memory's file, unless it is past the trial size; report tells it in the status bar */
    public void saveMemory(boolean report) {
        checkTrialVersionLimit();
        if (readOnly) {
            return;
        }
        try {
            tmx.save();
            changed = false;
            if (report && topui != null) {
                topui.getMainStatusBar().setText("Memory saved: " + tmx.getFile().getName());
            }
        } catch (Exception ex) {
            Logger.getLogger(Memory.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void saveResource() {
        saveMemory(true);
    }

    @Override
    public void closeResource() {
        if (changed) {
            saveMemory(false);
        }
        topui.getTabView().removeTab(name);
        topui.getMemoryView().memoryClosed(this);
    }

    @Override
    public String getLocation() {
        return tmx.getFile().getPath();
    }
}
