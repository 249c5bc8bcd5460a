/*
 * Drives the resource tabs of one main window, made once before the tests and shared by them, so
 * tabs opened by one test may still be there in the next. Every step runs on the event thread
 * through Gui. Tabs are found by their tooltip name, and menu items are chosen by walking a tab's
 * popup menu, reached through its private field. The restart test saves the layout and disposes
 * the window. It then reloads the preferences and puts a new, restored window into the shared
 * view, which the later assertions check.
 */
package translator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.formdev.flatlaf.extras.FlatSVGIcon;

/**
 * The resource tabs: opening, joining, floating, docking, moving and closing them, and the
 * layout coming back after a restart.
 */
public class TabsTest {

    /**
     * The window every test acts on; the restart test replaces it with the window of its second
     * start.
     */
    static MainView view;

    @BeforeAll
    static void start() throws Exception {
        // Gui.start makes a fresh temporary folder and preferences file before the window exists,
        // so no layout from another run is restored.
        view = Gui.start();
    }

    static JTabbedPane tabs() {
        return view.getTabView().getTabbedPane();
    }

    /**
     * Opens the file in UTF-8 in a new text resource on the event thread; the flush lets whatever
     * openFile put on the event queue run before the test looks for the tab.
     */
    static TextResource open(File f) throws Exception {
        TextResource r = Gui.call(() -> {
            TextResource res = new TextResource();
            res.setMainView(view);
            res.openFile(f, "UTF-8");
            return res;
        });
        Gui.flush();
        return r;
    }

    /**
     * Each file goes into a subfolder of its own, so two files of the same name can be opened from
     * different folders, as the name-clash test needs.
     */
    static File file(String dir, String name, String text) throws Exception {
        File d = new File(Gui.dir, dir);
        d.mkdirs();
        File f = new File(d, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /**
     * Tabs are matched by tooltip rather than title, because a long title is cut short while the
     * tooltip keeps the whole name; -1 means no such tab.
     */
    static int index(String name) throws Exception {
        return Gui.call(() -> {
            for (int i = 0; i < tabs().getTabCount(); i++) {
                if (name.equals(tabs().getToolTipTextAt(i))) {
                    return i;
                }
            }
            return -1;
        });
    }

    /* chooses an item of tab k's popup menu, by its path of texts */
    static void popup(int k, String... path) throws Exception {
        // For each text of the path, the item of that text is sought in the current menu: a JMenu
        // makes its popup the menu for the next text, a plain item is clicked. A text that is not
        // found leaves the menu unchanged.
        Gui.run(() -> {
            view.getTabView().createPopUpMenu(k);
            try {
                Field f = TabView.class.getDeclaredField("pop");
                f.setAccessible(true);
                MenuElement m = (JPopupMenu) f.get(view.getTabView());
                for (String p : path) {
                    for (MenuElement e : m.getSubElements()) {
                        if (e instanceof JMenuItem && p.equals(((JMenuItem) e).getText())) {
                            m = e instanceof JMenu ? ((JMenu) e).getPopupMenu() : e;
                            if (!(e instanceof JMenu)) {
                                ((JMenuItem) e).doClick();
                            }
                            break;
                        }
                    }
                }
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /* the floating window of that tab, when it is showing */
    static JDialog floating(String name) {
        // Only showing dialogs count, so a floating window that was disposed is no longer found;
        // called from Gui.call and Gui.waitFor on the event thread.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && name.equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    @Test
    void mainWindowHasItsParts() throws Exception {
        assertTrue(Gui.call(() -> view.getMainMenubar().getMenuCount()) >= 8);
        assertTrue(Gui.call(() -> view.getSourcePane().isShowing() && view.getTargetPane().isShowing()));
        assertTrue(Gui.call(() -> view.getTabView().isShowing() && view.getMainStatusBar().isShowing()));
        // The Matchboard tab is there from the start, and later tests count on it surviving "Close
        // other tabs".
        assertTrue(index("Matchboard") != -1);
    }

    @Test
    void openTabsNamesTitlesAndIcons() throws Exception {
        open(file("a", "Same.txt", "one"));
        // Both files are named Same.txt, so the second tab gets the name with a star added and the
        // two can still be told apart.
        open(file("b", "Same.txt", "two"));
        assertTrue(index("Same") != -1);
        assertTrue(index("Same*") != -1);
        // closing the tab whose name clashed closes that tab
        popup(index("Same*"), "Close tab");
        assertEquals(-1, index("Same*"));
        assertTrue(index("Same") != -1);
        String longName = "A very long document name that goes on and on";
        // A name longer than 40 characters shows only its first 40 characters followed by "..." in
        // the title; the tooltip still holds it all.
        open(file("c", longName + ".txt", "three"));
        int i = index(longName);
        assertEquals(longName.substring(0, 40) + "...", Gui.call(() -> tabs().getTitleAt(i)));
        assertEquals("translator/icons/language.svg", ((FlatSVGIcon) Gui.call(() -> tabs().getIconAt(i))).getName());
    }

    @Test
    void joinFlipAndDisjoinTabs() throws Exception {
        open(file("j", "Left.txt", "left"));
        open(file("j", "Right.txt", "right"));
        // Joining from Left's menu with Right gives one tab named "Left - Right" and takes away
        // the single Left tab.
        popup(index("Left"), "Join tabs...", "Right");
        int j = index("Left - Right");
        assertTrue(j != -1);
        assertEquals(-1, index("Left"));
        Gui.run(() -> tabs().setSelectedIndex(j));
        // The joined tab holds a SynchronizedResource; changeOrientation with null switches its
        // orientation, so the value must differ afterwards.
        SynchronizedResource s = (SynchronizedResource) Gui.call(() -> view.getTabView().getCurrentResource());
        int o = s.getOrientation();
        Gui.run(() -> s.changeOrientation(null));
        assertNotEquals(o, s.getOrientation());
        // Unsynchronizing the selected joined tab brings back both single tabs and removes the
        // joined one.
        Gui.run(() -> view.getTabView().unsynchronizeTabs());
        assertTrue(index("Left") != -1 && index("Right") != -1);
        assertEquals(-1, index("Left - Right"));
    }

    @Test
    void moveAndCloseTabsAndSwitchRows() throws Exception {
        open(file("m", "M1.txt", "1"));
        open(file("m", "M2.txt", "2"));
        open(file("m", "M3.txt", "3"));
        // Docking M3 to M1 puts M3 directly before M1.
        popup(index("M3"), "Dock tab to...", "M1");
        assertEquals(index("M1") - 1, index("M3"));
        popup(index("M2"), "Close tab");
        assertEquals(-1, index("M2"));
        int policy = tabs().getTabLayoutPolicy();
        Gui.run(() -> {
            // A click with a click count of 2, sent straight to the pane's mouse listeners,
            // changes the tab layout policy.
            MouseEvent e = new MouseEvent(tabs(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false);
            for (var l : tabs().getMouseListeners()) {
                l.mouseClicked(e);
            }
        });
        assertNotEquals(policy, tabs().getTabLayoutPolicy());
        popup(index("M1"), "Close other tabs");
        // Only M1 and Matchboard remain, tabs left over from other tests included.
        assertEquals(2, Gui.call(() -> tabs().getTabCount()));
        assertTrue(index("Matchboard") != -1);
        popup(index("M1"), "Close all tabs");
        assertEquals(1, Gui.call(() -> tabs().getTabCount()));
    }

    @Test
    void floatAndDockComeBackAfterRestart() throws Exception {
        File f1 = file("r", "Floated.txt", "f");
        File f2 = file("r", "Docked.txt", "d");
        File f3 = file("r", "Joined1.txt", "j1");
        File f4 = file("r", "Joined2.txt", "j2");
        for (File f : new File[]{f1, f2, f3, f4}) {
            open(f);
        }
        // a document in another encoding, the AI context document and the non-translatables list
        File latin = new File(Gui.dir, "Latin.txt");
        // Written in ISO-8859-1, so after the restart the tab shows "Grüße" only if the restored
        // tab is read again in that encoding.
        Files.write(latin.toPath(), "Grüße".getBytes(StandardCharsets.ISO_8859_1));
        Gui.run(() -> {
            TextResource res = new TextResource();
            res.setMainView(view);
            res.openFile(latin, "ISO-8859-1");
        });
        // The context file is given through preferences before editContext opens it; the
        // non-translatables list is the file Gui.start set.
        AppPreferences.contextPath = file("r", "Context.txt", "Legal texts.").getPath();
        Gui.run(() -> view.getResourceView().editContext());
        Gui.run(() -> view.getResourceView().editNonTranslatables());
        popup(index("Floated"), "Float");
        assertEquals(-1, index("Floated"));
        assertTrue(Gui.waitFor(() -> floating("Floated") != null));
        JDialog floating = Gui.call(() -> floating("Floated"));
        assertNotNull(floating);
        // These bounds are checked again once the floating window comes back after the restart.
        Gui.run(() -> floating.setBounds(50, 60, 300, 200));
        popup(index("Docked"), "Dock tab to window vertically - right");
        // Docking to the right fills dock 4, whose tab name getDockName4 returns.
        assertEquals("Docked", Gui.call(() -> view.getDockName4()));
        popup(index("Joined1"), "Join tabs...", "Joined2");
        Gui.run(() -> {
            // The layout is saved and written to the preferences file before both windows are
            // disposed, so the second start reads it.
            view.saveLayout();
            AppPreferences.save();
            floating.dispose();
            view.dispose();
        });
        // the closed floating window's own handling is done before the second start reads the file
        Gui.flush();
        // a second start reads the preferences and finds the same layout
        AppPreferences.joinedTabsNames = "";
        // The layout fields are cleared first, so whatever they hold after load comes from the
        // file and not from memory.
        AppPreferences.autoFloat = "";
        AppPreferences.dockedTabsNames = "";
        AppPreferences.load();
        view = Gui.call(() -> {
            MainView v = new MainView();
            v.setVisible(true);
            // restoreSession rebuilds the tabs, docks and floating windows from the loaded
            // preferences.
            v.restoreSession();
            return v;
        });
        Gui.flush();
        // The restore may finish later on the event queue, hence waiting instead of checking once.
        assertTrue(Gui.waitFor(() -> "Docked".equals(view.getDockName4())));
        assertTrue(index("Joined1 - Joined2") != -1);
        assertTrue(Gui.waitFor(() -> "Grüße".equals(((TextResource) view.getTabView().getResourceAtIndex(index("Latin"))).getTextPane().getText())));
        assertTrue(Gui.waitFor(() -> "Legal texts.".equals(view.getResourceView().getContext())));
        assertTrue(Gui.call(() -> ((TextResource) view.getTabView().getResourceAtIndex(index("nontranslatables"))).isEditNonTranslatables()));
        assertTrue(Gui.waitFor(() -> floating("Floated") != null));
        JDialog again = Gui.call(() -> floating("Floated"));
        assertEquals(new java.awt.Rectangle(50, 60, 300, 200), again.getBounds());
        // closing the floating window and undocking bring the tabs back
        Gui.run(() -> again.dispose());
        assertTrue(Gui.waitFor(() -> index("Floated") != -1));
        // Undocking dock 4 returns the Docked tab to the tabbed pane.
        Gui.run(() -> view.undock(4));
        assertTrue(index("Docked") != -1);
    }
}
