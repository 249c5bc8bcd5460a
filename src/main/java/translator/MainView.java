/*
 * Builds the main window and wires the views to it: each view gets this window in its constructor
 * and reaches the others through its getters. The content is nested split panes, with the editors
 * and grid on the left and the tabs on the right, each wrapped in a holder panel so layoutDocks()
 * can rebuild the tree when a tab enters or leaves one of six dock slots. Tabs can also float in
 * non-modal dialogs, or two can be joined into one tab. main loads the preferences before choosing
 * the look and feel, and exit() writes the layout and preferences back before ending the JVM.
 */
package translator;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import translator.tmx.MemoryView;
import translator.ui.Colors;

/**
 * The main window: the menu bar, the source and target segment editors, the segments grid of the
 * project, the resource tabs and the status bar. Tabs can be floated in windows of their own and
 * docked beside the window's parts; the layout is saved on exit and restored at the next start.
 */
public class MainView extends JFrame {

    /* the split panes of tabs docked to the segment editors, the segments grid and the tabs */
    public JSplitPane splitDockOne;
    /**
     * Each is null whenever its dock is empty, because dockSplit then puts the component straight
     * into the holder.
     */
    public JSplitPane splitDockTwo;
    public JSplitPane splitDockThree;

    private final JMenuBar menuBar = new JMenuBar();
    private final JLabel statusBar = new JLabel(" ");
    private final JPanel statusPanel = new JPanel(new BorderLayout());
    private final JPanel windowPanel = new JPanel(new BorderLayout());
    /**
     * The holders stay in their split panes for the window's whole life; only their content is
     * swapped, so the outer splits need no rebuilding when a part gains or loses a dock.
     */
    private final JPanel segmentsHolder = new JPanel(new BorderLayout());
    private final JPanel gridHolder = new JPanel(new BorderLayout());
    private final JPanel tabsHolder = new JPanel(new BorderLayout());
    private JSplitPane editorsSplit;
    private JSplitPane mainSplit;
    private SourceView sourceView;
    private TargetView targetView;
    private TabView tabView;
    private ProjectView projectView;
    private ResourceView resourceView;
    private ResourceLoader resourceLoader;
    private WorkflowView workflowView;
    private MemoryView memoryView;
    private MatchBoard matchBoard;
    private StatisticsView statisticsView;
    /**
     * Set through setFocusedTextComponent and null until then; printTextComponent does nothing
     * while it is null.
     */
    private JTextComponent focusedTextComponent;
    /* docks 1 to 6: segment editors, left of the window, tabbed panel, right of the window,
       below the window, segments grid */
    private final Dock[] docks = new Dock[7];
    /**
     * Keyed by tab name in the order the tabs were floated, which is the order storeFloats writes
     * them.
     */
    private final Map<String, JDialog> floatingFrames = new LinkedHashMap<>();

    /* a tab taken out of the tabs, to dock or to float */
    private static class Dock {
        String name;
        Object resource;
        Component comp;
        /**
         * For docks 1, 3 and 6 this is the split orientation from panelOrientation, which
         * dockSplit uses. For docks 2, 4 and 5 it is the position passed to dockToMainView, kept
         * only for dockEntry.
         */
        int pos;
        /**
         * The title strip plus the tab's component, built anew on every dock.
         */
        JPanel panel;
    }

    /**
     * The views are built before createMenus because its lambdas capture resourceView and
     * workflowView. layoutDocks comes after editorsSplit, projectView and tabView exist, because
     * it places them.
     */
    public MainView() {
        super("Translator");
        // Closing goes through exit(), which can refuse; the default close operation would end the
        // program without saving.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        resourceLoader = new ResourceLoader(this);
        projectView = new ProjectView(this);
        sourceView = new SourceView(this);
        targetView = new TargetView(this);
        matchBoard = new MatchBoard(this);
        memoryView = new MemoryView(this);
        statisticsView = new StatisticsView(this);
        tabView = new TabView(this);
        resourceView = new ResourceView(this);
        workflowView = new WorkflowView(this);

        // The resize weights share later size changes: each editor gets half, the segments area
        // gets 40% of the left column, and the left column gets 55% of the width.
        editorsSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, sourceView, targetView);
        editorsSplit.setResizeWeight(0.5);
        JSplitPane leftSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, segmentsHolder, gridHolder);
        leftSplit.setResizeWeight(0.4);
        mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, leftSplit, tabsHolder);
        mainSplit.setResizeWeight(0.55);
        statusBar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        statusPanel.add(statusBar, BorderLayout.CENTER);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(windowPanel, BorderLayout.CENTER);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
        createMenus();
        setJMenuBar(menuBar);
        layoutDocks();

        // The Matchboard goes into the tabs first; takeTab and synchronizeViews refuse any tab
        // whose tooltip is Matchboard.
        tabView.addTab(matchBoard, "Matchboard", null);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        setSize(new Dimension(1280, 800));
        setLocationRelativeTo(null);
    }

    /* the start: preferences, look and feel, the window, then the documents and layout of the
       last session */
    public static void main(String[] args) {
        // The preferences are loaded first on the main thread, because the look and feel choice
        // below reads laf.
        AppPreferences.load();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Any laf other than the dark and Nimbus names gets the light FlatLaf, and so does
                // Nimbus when it cannot be set.
                if (AppPreferences.laf.equals("FlatLaf Dark")) {
                    FlatDarkLaf.setup();
                } else if (AppPreferences.laf.equals("Nimbus")) {
                    try {
                        UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
                    } catch (Exception ex) {
                        FlatLightLaf.setup();
                    }
                } else {
                    FlatLightLaf.setup();
                }
                MainView view = new MainView();
                view.setVisible(true);
                // The session's services, documents and docks are restored only after the window
                // has been made visible.
                view.restoreSession();
            }
        });
    }

    public void restoreSession() {
        resourceView.openServices(AppPreferences.openServices);
        resourceLoader.loadDocuments();
        /* the documents' text is put in on a later turn of the event queue */
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                tabView.autoDockAll();
            }
        });
    }

    /* saves the layout and the preferences and ends the program, unless a translation in
       progress is kept */
    public void exit() {
        // When stopTranslation returns false the program keeps running and nothing is saved.
        if (!workflowView.getWorkflowManager().stopTranslation()) {
            return;
        }
        // The layout is written into the preference fields first, so AppPreferences.save stores it
        // with the rest.
        saveLayout();
        AppPreferences.save();
        System.exit(0);
    }

    public void saveLayout() {
        // Dock 1 is stored as autodockName1, dock 6 as autodockName2 and dock 3 as autodockName3,
        // while docks 2, 4 and 5 go into dockedTabsNames.
        AppPreferences.joinedTabsNames = tabView.getSynchronizedTabsNames();
        storeFloats();
        AppPreferences.autodockName1 = dockEntry(1);
        AppPreferences.autodockName2 = dockEntry(6);
        AppPreferences.autodockName3 = dockEntry(3);
        List<String> docked = new ArrayList<>();
        // Empty docks are skipped here, so a tab Notes in dock 4 at position 2 and one Terms in
        // dock 5 at position 1 give Notes:2|Terms:1.
        for (int i : new int[]{2, 4, 5}) {
            if (docks[i] != null) {
                docked.add(dockEntry(i));
            }
        }
        AppPreferences.dockedTabsNames = String.join("|", docked);
        resourceLoader.saveDocuments();
        AppPreferences.openServices = resourceView.getOpenServices();
    }

    /* the floating windows' names and bounds, for the next start */
    private void storeFloats() {
        List<String> floats = new ArrayList<>();
        for (Map.Entry<String, JDialog> e : floatingFrames.entrySet()) {
            Rectangle r = e.getValue().getBounds();
            // One entry per floating window, such as Notes:100,80,500,400 for x, y, width and
            // height.
            floats.add(e.getKey() + ":" + r.x + "," + r.y + "," + r.width + "," + r.height);
        }
        AppPreferences.autoFloat = String.join("|", floats);
    }

    private String dockEntry(int i) {
        // An empty dock gives "", an occupied one name:pos, for example Glossary:1.
        return docks[i] == null ? "" : docks[i].name + ":" + docks[i].pos;
    }

    private void createMenus() {
        // Local copies for the lambdas below; they hold the views built earlier in the
        // constructor.
        ResourceView rv = resourceView;
        WorkflowView wv = workflowView;
        JMenu menu = new JMenu("Project");
        addItem(menu, "New project...", null, e -> projectView.newProject());
        addItem(menu, "Open project...", null, e -> projectView.openProject());
        addItem(menu, "Save project", null, e -> projectView.saveProject());
        addItem(menu, "Close project", null, e -> projectView.closeProject());
        menu.addSeparator();
        addItem(menu, "Preview translated document...", null, e -> wv.preview(false));
        addItem(menu, "Preview translated document with notes...", null, e -> wv.preview(true));
        addItem(menu, "Export segments to Word for review...", null, e -> wv.exportToWord());
        addItem(menu, "Import reviewed segments from Word...", null, e -> wv.importFromWord());
        menu.addSeparator();
        addItem(menu, "Exit", null, e -> exit());
        menuBar.add(menu);

        menu = new JMenu("Document");
        addItem(menu, "New text", null, e -> rv.newText());
        addItem(menu, "Open text...", "control O", e -> rv.openText());
        addItem(menu, "Open document to translate...", null, e -> rv.openDocument());
        addItem(menu, "Save", "control S", e -> rv.onCurrent(Resource::saveResource));
        addItem(menu, "Save as...", null, e -> rv.onCurrent(Resource::saveAsResource));
        addItem(menu, "Print...", "control P", e -> rv.onCurrent(Resource::printResource));
        addItem(menu, "Close tab", "control W", e -> rv.close());
        menuBar.add(menu);

        menu = new JMenu("Edit");
        addItem(menu, "Undo", null, e -> rv.onCurrent(Resource::previousResource));
        addItem(menu, "Redo", null, e -> rv.onCurrent(Resource::nextResource));
        menu.addSeparator();
        addItem(menu, "Find...", "control F", e -> rv.find(false));
        addItem(menu, "Replace...", "control R", e -> rv.find(true));
        menu.addSeparator();
        addItem(menu, "Font size +", "control EQUALS", e -> rv.onCurrent(Resource::plusResource));
        addItem(menu, "Font size -", "control MINUS", e -> rv.onCurrent(Resource::minusResource));
        menuBar.add(menu);

        menu = new JMenu("Translation");
        addItem(menu, "Start translation", "F5", e -> wv.start());
        addItem(menu, "Next segment", "alt DOWN", e -> wv.next(0));
        addItem(menu, "Append next sentence", "alt RIGHT", e -> wv.append(0));
        addItem(menu, "Skip segment / delete unit", null, e -> wv.delete());
        addItem(menu, "Join source with next unit", null, e -> wv.join(true));
        addItem(menu, "Join target with next unit", null, e -> wv.join(false));
        // The check box starts from the preference and writes it back on each click.
        JCheckBoxMenuItem autopilot = new JCheckBoxMenuItem("Autopilot", AppPreferences.autopilot);
        autopilot.addActionListener(e -> AppPreferences.autopilot = autopilot.isSelected());
        menu.add(autopilot);
        addItem(menu, "Stop translation", null, e -> wv.stop());
        menuBar.add(menu);

        menu = new JMenu("Review");
        // The number picks the review step, from 0 to 5 in the order of these item titles.
        addItem(menu, "First segment", null, e -> wv.review(0));
        addItem(menu, "Current segment", null, e -> wv.review(1));
        addItem(menu, "Next segment", null, e -> wv.review(2));
        addItem(menu, "Previous segment", "alt UP", e -> wv.review(3));
        addItem(menu, "Last segment", null, e -> wv.review(4));
        addItem(menu, "Append next segment", null, e -> wv.review(5));
        menuBar.add(menu);

        menu = new JMenu("Resources");
        addItem(menu, "Open memory...", null, e -> memoryView.openMemory());
        addItem(menu, "Open glossary...", null, e -> rv.openGlossary());
        menu.addSeparator();
        addItem(menu, "Document note", null, e -> rv.editDocumentNote());
        addItem(menu, "AI context document", null, e -> rv.editContext());
        addItem(menu, "Project statistics", null, e -> statisticsView.showStatistics());
        addItem(menu, "Non-translatables", null, e -> rv.editNonTranslatables());
        menuBar.add(menu);

        menu = new JMenu("Services");
        addItem(menu, "CT Linguist", null, e -> rv.openCTLinguist());
        addItem(menu, "DeepL MT", null, e -> rv.openDeepL());
        addItem(menu, "Microsoft Translator MT", null, e -> rv.openBing());
        menuBar.add(menu);

        menu = new JMenu("Tools");
        // A new Options dialog is built on every click.
        addItem(menu, "Options...", null, e -> new Options(this).setVisible(true));
        menuBar.add(menu);
    }

    private void addItem(JMenu menu, String title, String key, ActionListener l) {
        JMenuItem item = new JMenuItem(title);
        if (key != null) {
            // KeyStroke.getKeyStroke parses strings such as "control S"; an unparseable string
            // gives null, which leaves the item with no accelerator.
            item.setAccelerator(KeyStroke.getKeyStroke(key));
        }
        item.addActionListener(l);
        menu.add(item);
    }

    /* builds the window's parts around the docks in use */
    private void layoutDocks() {
        // Inner docks are applied first, each holder getting either its component or a split with
        // the dock panel. The outer docks then wrap mainSplit from the inside out: below (5), then
        // left (2), then right (4). The left and right docks therefore run the full height beside
        // a below dock.
        splitDockOne = dockSplit(segmentsHolder, editorsSplit, docks[1]);
        splitDockTwo = dockSplit(gridHolder, projectView, docks[6]);
        splitDockThree = dockSplit(tabsHolder, tabView, docks[3]);
        Component center = mainSplit;
        if (docks[5] != null) {
            // With 0.75, the part built so far gets three quarters of any height change and the
            // below dock one quarter.
            center = split(JSplitPane.VERTICAL_SPLIT, center, docks[5].panel, 0.75);
        }
        if (docks[2] != null) {
            center = split(JSplitPane.HORIZONTAL_SPLIT, docks[2].panel, center, 0.25);
        }
        if (docks[4] != null) {
            center = split(JSplitPane.HORIZONTAL_SPLIT, center, docks[4].panel, 0.75);
        }
        // windowPanel is emptied and refilled each time, so it holds only the tree built just now.
        windowPanel.removeAll();
        windowPanel.add(center, BorderLayout.CENTER);
        windowPanel.revalidate();
        windowPanel.repaint();
    }

    private JSplitPane dockSplit(JPanel holder, Component comp, Dock dock) {
        // The holder is emptied first, so an earlier split is dropped before the plain component
        // or a new split goes in.
        holder.removeAll();
        JSplitPane sp = null;
        if (dock != null) {
            // dock.pos serves as the orientation here, so docks 1, 3 and 6 need it to be a split
            // constant, which panelOrientation ensures. comp goes first (left or top) and the dock
            // panel second.
            sp = split(dock.pos, comp, dock.panel, 0.5);
            holder.add(sp, BorderLayout.CENTER);
        } else {
            holder.add(comp, BorderLayout.CENTER);
        }
        holder.revalidate();
        // Returns null when there is no dock, and the splitDock fields then hold that null.
        return sp;
    }

    private JSplitPane split(int orientation, Component a, Component b, double weight) {
        JSplitPane sp = new JSplitPane(orientation, true, a, b);
        // The weight shares extra or lost room on resize; for example, 0.25 gives the first part a
        // quarter of each change.
        sp.setResizeWeight(weight);
        /* the parts share the room as the weight says, whatever their preferred sizes */
        SwingUtilities.invokeLater(() -> sp.setDividerLocation(weight));
        return sp;
    }

    /**
     * Takes tab index out of the tabs and puts it in dock i with a title strip whose button
     * returns it to the tabs.
     */
    private void dock(int i, int index, int pos) {
        // A dock already in use leaves the tab where it is; so does takeTab returning null for the
        // Matchboard or a bad index.
        Dock d = docks[i] == null ? takeTab(index) : null;
        if (d == null) {
            return;
        }
        d.pos = pos;
        d.panel = new JPanel(new BorderLayout());
        JPanel strip = new JPanel(new BorderLayout());
        strip.add(new JLabel(" " + d.name), BorderLayout.CENTER);
        JButton back = new JButton("\u00d7", getIcon("close.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
        back.setToolTipText("Back to the tabs");
        back.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        back.setContentAreaFilled(false);
        // The listener captures i, so the button always returns the tab of this dock slot.
        back.addActionListener(e -> undock(i));
        strip.add(back, BorderLayout.EAST);
        d.panel.add(strip, BorderLayout.NORTH);
        d.panel.add(d.comp, BorderLayout.CENTER);
        // The slot is filled before layoutDocks, which reads docks to decide the layout.
        docks[i] = d;
        layoutDocks();
    }

    /* takes tab index out of the tabs; null for the MatchBoard and for no tab */
    private Dock takeTab(int index) {
        JTabbedPane tabs = tabView.getTabbedPane();
        // The index is checked first, so getToolTipTextAt is never called out of range.
        if (index < 0 || index >= tabs.getTabCount() || tabs.getComponentAt(index) == null
                || tabs.getToolTipTextAt(index).equals("Matchboard")) {
            return null;
        }
        Dock d = new Dock();
        d.name = tabs.getToolTipTextAt(index);
        d.comp = tabs.getComponentAt(index);
        // The resource is read before removeTabAt, because afterwards the index points at a
        // different tab or at none.
        d.resource = tabView.getResourceAtIndex(index);
        tabs.removeTabAt(index);
        // When the last tab leaves, the tabbed pane itself is removed from tabView.
        if (tabs.getTabCount() == 0) {
            tabView.remove(tabs);
        }
        tabView.repaint();
        return d;
    }

    /* returns the tab of dock i to the tabs */
    public void undock(int i) {
        Dock d = docks[i];
        if (d == null) {
            return;
        }
        // The slot is cleared first, so layoutDocks drops the dock's split. The component is then
        // taken out of the dock panel and added back as a tab.
        docks[i] = null;
        d.panel.remove(d.comp);
        layoutDocks();
        tabView.addTab(d.resource, d.name, d.comp);
    }

    private int panelOrientation(int pos) {
        // In JSplitPane, VERTICAL_SPLIT is 0 and HORIZONTAL_SPLIT is 1, so positions 0 and 1 pass
        // through. Any other value, such as 2, takes the docking divider preference, where true
        // gives a side-by-side split.
        if (pos == JSplitPane.HORIZONTAL_SPLIT || pos == JSplitPane.VERTICAL_SPLIT) {
            return pos;
        }
        return AppPreferences.dockingVerticalDivider ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT;
    }

    public void dockToSegmentsView(int index, int pos, boolean auto) {
        // Dock 1 splits the segment editors with the tab's component.
        dock(1, index, panelOrientation(pos));
    }

    public void dockToGridView(int index, int pos, boolean auto) {
        dock(6, index, panelOrientation(pos));
    }

    public void dockToTabsView(int index, int pos, boolean auto) {
        dock(3, index, panelOrientation(pos));
    }

    /* pos 2 docks to the right of the window, 4 to the left and 1 below it */
    public void dockToMainView(int index, int pos, boolean auto) {
        // Any other pos docks nothing, and the tab stays in the tabs.
        if (pos == 2) {
            dock(4, index, pos);
        } else if (pos == 4) {
            dock(2, index, pos);
        } else if (pos == 1) {
            dock(5, index, pos);
        }
    }

    /**
     * Gives null, not "" as dockEntry does, for an empty dock.
     */
    private String dockName(int i) {
        return docks[i] == null ? null : docks[i].name;
    }

    public String getDockName1() {
        return dockName(1);
    }

    public String getDockName2() {
        return dockName(2);
    }

    public String getDockName3() {
        return dockName(3);
    }

    public String getDockName4() {
        return dockName(4);
    }

    public String getDockName5() {
        return dockName(5);
    }

    public String getDockName6() {
        return dockName(6);
    }

    /**
     * Shows tab index in a window of its own, at the saved bounds when given; closing the window
     * returns the tab.
     */
    public void floatTab(int index, int[] bounds) {
        // Unlike the docks, any number of tabs can float, each in its own non-modal dialog, so the
        // main window stays usable.
        Dock d = takeTab(index);
        if (d == null) {
            return;
        }
        // Copied into locals for the close listener below.
        String name = d.name;
        Component comp = d.comp;
        Object res = d.resource;
        JDialog frame = new JDialog(this, name, false);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(comp, BorderLayout.CENTER);
        if (bounds != null) {
            // The bounds are x, y, width and height, the order storeFloats writes them in.
            frame.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
        } else {
            frame.setSize(500, 400);
            frame.setLocationRelativeTo(this);
        }
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // windowClosed fires once DISPOSE_ON_CLOSE has disposed the dialog. The map entry
                // goes first so storeFloats no longer lists this window.
                floatingFrames.remove(name);
                // The component is detached from the dialog's content pane before addTab puts it
                // back into a tab.
                frame.getContentPane().remove(comp);
                /* a tab brought back stays in the tabs */
                storeFloats();
                TabView.createFloatingFramesMap();
                tabView.addTab(res, name, comp);
            }
        });
        // Registered under the tab name; if two floating tabs share a name, only the later dialog
        // stays in the map.
        floatingFrames.put(name, frame);
        frame.setVisible(true);
    }

    /* joins the selected tab with the tab after it */
    public void synchronizeViews() {
        // With no selection the index is -1 and the other overload returns. For the last tab, i +
        // 1 equals the tab count and is refused too.
        int i = tabView.getTabbedPane().getSelectedIndex();
        synchronizeViews(i, i + 1, -1);
    }

    /**
     * Joins tabs i and j into one tab; an orientation of -1 takes the divider preference.
     */
    public void synchronizeViews(int i, int j, int orientation) {
        JTabbedPane tabs = tabView.getTabbedPane();
        int n = tabs.getTabCount();
        // Both indices must be valid and distinct, or nothing changes.
        if (i < 0 || j < 0 || i >= n || j >= n || i == j) {
            return;
        }
        if (orientation != JSplitPane.HORIZONTAL_SPLIT && orientation != JSplitPane.VERTICAL_SPLIT) {
            // -1, or any value other than the two split constants, takes the tabs divider
            // preference.
            orientation = AppPreferences.tabsVerticalDivider ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT;
        }
        String leftName = tabs.getToolTipTextAt(i);
        String rightName = tabs.getToolTipTextAt(j);
        Component leftComp = tabs.getComponentAt(i);
        Component rightComp = tabs.getComponentAt(j);
        if (leftComp == null || rightComp == null || leftName.equals("Matchboard") || rightName.equals("Matchboard")) {
            return;
        }
        Object leftRes = tabView.getResourceAtIndex(i);
        Object rightRes = tabView.getResourceAtIndex(j);
        // The higher index is removed first so the lower one still points at its tab; for tabs 2
        // and 3, tab 3 goes first and then tab 2.
        tabs.removeTabAt(Math.max(i, j));
        tabs.removeTabAt(Math.min(i, j));
        // The left and right roles follow i and j as passed, not their order in the tabs.
        SynchronizedResource sres = new SynchronizedResource(leftRes, leftName, leftComp, rightRes, rightName,
                rightComp, orientation);
        tabView.addTab(sres, sres.getName(), sres.getSplitPane());
    }

    public FlatSVGIcon getIcon(String name, int size, Color color) {
        // Icons load from translator/icons/ on the classpath at a square size.
        FlatSVGIcon icon = new FlatSVGIcon("translator/icons/" + name, size, size);
        if (color != null) {
            // The filter maps every colour of the SVG to the one given, so the icon is drawn in a
            // single flat colour.
            icon.setColorFilter(new FlatSVGIcon.ColorFilter(c -> color));
        }
        return icon;
    }

    public Color getMainPanelBackgroundColor() {
        // 0 means no colour was chosen. Color(int) ignores the alpha byte, so any non-zero value
        // gives an opaque colour.
        if (AppPreferences.background != 0) {
            return new Color(AppPreferences.background);
        }
        return UIManager.getColor("Panel.background");
    }

    public Color toAlphaColor(Color c, int alpha) {
        // alpha must lie between 0 and 255, or the Color constructor throws
        // IllegalArgumentException.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    public void setBackgroudImage(URL url, ScrollPaneWatermark viewport) {
        try {
            // Exceptions from reading or setting the image are logged and not rethrown.
            viewport.setImage(ImageIO.read(url));
        } catch (Exception ex) {
            Logger.getLogger(MainView.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    public void setFocusedTextComponent(JTextComponent c) {
        focusedTextComponent = c;
    }

    /* prints the text component that last had the focus */
    public void printTextComponent() {
        if (focusedTextComponent == null) {
            return;
        }
        try {
            // JTextComponent.print() with no arguments shows the print dialog first; a
            // PrinterException's message goes to the status bar.
            focusedTextComponent.print();
        } catch (PrinterException ex) {
            statusBar.setText(ex.getMessage());
        }
    }

    public JProgressBar getPretranslateProgressBar() {
        // Each call adds a new bar on the east side of the status panel; the caller keeps it and
        // passes it to removePretranslateProgressBar.
        JProgressBar bar = new JProgressBar();
        bar.setStringPainted(true);
        statusPanel.add(bar, BorderLayout.EAST);
        statusPanel.revalidate();
        return bar;
    }

    public void removePretranslateProgressBar(JProgressBar bar) {
        // The repaint clears the area the bar covered.
        statusPanel.remove(bar);
        statusPanel.revalidate();
        statusPanel.repaint();
    }

    /* shows every unit of the project in the segments grid again */
    public void resetSegmentsFilter() {
        projectView.refresh();
    }

    public JMenuBar getMainMenubar() {
        return menuBar;
    }

    public JLabel getMainStatusBar() {
        return statusBar;
    }

    public TabView getTabView() {
        return tabView;
    }

    public ResourceView getResourceView() {
        return resourceView;
    }

    public ResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    public ProjectView getProjectView() {
        return projectView;
    }

    public WorkflowView getWorkflowView() {
        return workflowView;
    }

    public SourceView getSourceView() {
        return sourceView;
    }

    public TargetView getTargetView() {
        return targetView;
    }

    /**
     * Reaches into the views, so it works only after the constructor has built them.
     */
    public JTextPane getSourcePane() {
        return sourceView.getPane();
    }

    public JTextPane getTargetPane() {
        return targetView.getPane();
    }

    public MemoryView getMemoryView() {
        return memoryView;
    }

    public MatchBoard getMatchBoard() {
        return matchBoard;
    }

    public StatisticsView getStatisticsView() {
        return statisticsView;
    }
}
