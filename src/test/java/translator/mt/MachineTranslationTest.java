package translator.mt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import translator.AppPreferences;
import translator.Gui;
import translator.MT;
import translator.MainView;
import translator.Options;
import translator.Resource;
import translator.ResourceView;
import translator.TabView;
import translator.tmx.Memory;

/**
 * Machine translation through the program's own joins: the Services menu's ResourceView entries,
 * each new segment of a project, the tabs' popup, and the Options window's MT pages, against the
 * local stand-in.
 */
public class MachineTranslationTest {

    static MainView view;
    static ResourceView rv;

    @BeforeAll
    static void start() throws Exception {
        view = Gui.start();
        rv = view.getResourceView();
        AppPreferences.deeplAPIKey = "test-key";
        AppPreferences.bingAPIKey = "test-key";
        AppPreferences.stopMT = false;
        AppPreferences.autoTransferMT = "";
    }

    /* each test is a session of its own for the trial count */
    @BeforeEach
    void newSession() {
        ResourceView.MTCount = 0;
    }

    static void project(String name, String text, String target, int kind) throws Exception {
        Gui.run(() -> view.getWorkflowView().getWorkflowManager().endTranslation());
        File doc = new File(Gui.dir, name + ".txt");
        Files.writeString(doc.toPath(), text);
        Gui.call(() -> view.getProjectView().createProject(doc, null, "en", target, kind, new File(Gui.dir, name + ".xlf")));
        Gui.run(() -> {
            rv.openDeepL();
            rv.openBing();
            view.getWorkflowView().start();
        });
    }

    static <T> T engine(Class<T> c) throws Exception {
        return Gui.call(() -> {
            TabView tv = view.getTabView();
            for (int i = 0; i < tv.getTabCount(); i++) {
                if (c.isInstance(tv.getResourceAtIndex(i))) {
                    return c.cast(tv.getResourceAtIndex(i));
                }
            }
            return null;
        });
    }

    /* the text of the engine's tab, read on the event thread */
    static String shown(MT mt) throws Exception {
        return mt.getMTPane().getDocument().getText(0, mt.getMTPane().getDocument().getLength()).trim();
    }

    /* waits until the engine's tab shows the text */
    static void assertShows(MT mt, String text) throws Exception {
        Gui.waitFor(() -> shown(mt).equals(text));
        assertEquals(text, Gui.call(() -> shown(mt)));
    }

    static <T extends Component> List<T> all(Container c, Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (cls.isInstance(k)) {
                out.add(cls.cast(k));
            }
            if (k instanceof Container) {
                out.addAll(all((Container) k, cls));
            }
        }
        return out;
    }

    static AbstractButton button(Container c, String text) {
        return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /* Tools > Options, then the page of that button; the options window is closed afterwards */
    static JDialog options(String page, Class<?> dialog) throws Exception {
        Options o = Gui.call(() -> new Options(view));
        SwingUtilities.invokeLater(() -> o.setVisible(true));
        Gui.waitFor(o::isShowing);
        SwingUtilities.invokeLater(() -> button(o, page).doClick());
        Gui.waitFor(() -> showing(dialog) != null);
        JDialog d = Gui.call(() -> showing(dialog));
        d.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                o.dispose();
            }
        });
        return d;
    }

    static JDialog showing(Class<?> c) {
        for (Window w : Window.getWindows()) {
            if (c.isInstance(w) && w.isShowing()) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /* an item of the engine tab's popup menu, opened as a right click opens it */
    static void popup(MT mt, String item) throws Exception {
        JTextComponent pane = mt.getMTPane();
        Gui.run(() -> view.getTabView().selectResourceTab((Resource) mt));
        Gui.run(() -> pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
        Gui.run(() -> {
            JPopupMenu pm = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            pm.setVisible(false);
            all(pm, JMenuItem.class).stream().filter(i -> item.equals(i.getText())).findFirst().get().doClick();
        });
    }

    @Test
    void eachNewSegmentIsTranslatedShownOnTheMatchBoardAndTransferred() throws Exception {
        project("m1", "The cat sleeps. The dog barks.", "de", 0);
        DeepL deepl = engine(DeepL.class);
        Bing bing = engine(Bing.class);
        assertShows(deepl, "[DE] The cat sleeps.");
        assertShows(bing, "[DE] The cat sleeps.");
        JTable board = all(view.getMatchBoard(), JTable.class).get(0);
        List<String> rows = Gui.call(() -> {
            List<String> r = new ArrayList<>();
            for (int i = 0; i < board.getRowCount(); i++) {
                r.add(board.getValueAt(i, 0) + ":" + board.getValueAt(i, board.getColumnCount() - 1));
            }
            return r;
        });
        assertTrue(rows.contains("DeepL:[DE] The cat sleeps.") && rows.contains("Bing:[DE] The cat sleeps."), rows.toString());
        // a click on the result's link
        JEditorPane pane = (JEditorPane) deepl.getMTPane();
        Gui.run(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, "transfer")));
        assertEquals("[DE] The cat sleeps.", Gui.call(() -> view.getTargetPane().getText()));
        Gui.run(() -> view.getWorkflowView().next(0));
        assertShows(bing, "[DE] The dog barks.");
    }

    @Test
    void createTmxMemoryTranslatesEveryUnit() throws Exception {
        project("m2", "Birds sing. Rain falls.", "de", 1);
        popup(engine(DeepL.class), "Create TMX memory");
        File tmx = new File(Gui.dir, "m2-MT.tmx");
        assertTrue(Gui.waitFor(tmx::exists));
        String s = Files.readString(tmx.toPath());
        assertTrue(s.contains("[DE] Birds sing.") && s.contains("[DE] Rain falls."), s);
        assertNotNull(engine(Memory.class));
    }

    @Test
    void deepLOptionsChooseAGlossaryAndAddATerm() throws Exception {
        // the stand-in keeps its glossary while it runs, so the term is new in every run
        String word = "zq" + System.nanoTime() % 1000000;
        Gui.run(() -> rv.openDeepL());
        DeepL deepl = engine(DeepL.class);
        JDialog d = options("DeepL MT...", DeepLOptions.class);
        Gui.run(() -> {
            List<JComboBox> boxes = all(d, JComboBox.class);
            boxes.get(1).setSelectedItem("English");
            boxes.get(2).setSelectedItem("German");
            boxes.get(3).setSelectedIndex(1);
            button(d, "List glossaries").doClick();
            boxes.get(4).setSelectedItem("Sample");
            List<JTextField> fields = all(d, JTextField.class);
            fields.get(fields.size() - 2).setText(word);
            fields.get(fields.size() - 1).setText("Zett");
            button(d, "Add to glossary").doClick();
            button(d, "OK").doClick();
        });
        assertEquals("Sample", AppPreferences.deeplAPIGlossary);
        assertEquals(1, AppPreferences.deeplAPIFormality);
        // the strip under the tab names the pair
        assertNotNull(button(view, "English:German"));
        Gui.run(() -> rv.translate("The " + word + " sleeps."));
        assertShows(deepl, "[DE] The Zett sleeps.");
        // the formality goes with each request: the service refuses it for a target without one
        Gui.run(() -> {
            deepl.setLanguagePair("German", "English (British)");
            rv.translate("Guten Morgen.");
        });
        assertTrue(Gui.waitFor(() -> shown(deepl).contains("Wrong request")));
    }

    @Test
    void bingOptionsAndTheProjectsLanguagePair() throws Exception {
        project("m4a", "Rain falls.", "de", 0);
        Bing bing = engine(Bing.class);
        assertShows(bing, "[DE] Rain falls.");
        // another project's pair; the cached German is not reused
        project("m4b", "Rain falls.", "pt-BR", 0);
        assertShows(bing, "[PT] Rain falls.");
        assertShows(engine(DeepL.class), "[PT-BR] Rain falls.");
        JDialog d = options("Microsoft Translator MT...", BingOptions.class);
        Gui.run(() -> {
            all(d, JComboBox.class).get(1).setSelectedItem("French");
            button(d, "OK").doClick();
        });
        assertEquals("French", AppPreferences.mtTarget2);
        Gui.run(() -> rv.translate("Snow falls."));
        assertShows(bing, "[FR] Snow falls.");
    }

    @Test
    void bingReportsTheServicesErrorText() throws Exception {
        BingAPI api = new BingAPI();
        api.setKey("");
        IOException e = assertThrows(IOException.class, () -> api.translate("Hello", null, "de"));
        assertEquals("Microsoft Translator error 401: The request is not authorized because credentials are missing or invalid.", e.getMessage());
        // an unknown source language is left out of the request, for the service to detect
        api.setKey("k");
        assertTrue(api.translate("Hello", "", "de").contains("[DE] Hello"));
    }

    @Test
    void refinementTidiesTheSpacing() {
        assertEquals("Hello, world (test). See .NET 3,5", MTRefinement.refineMT("  Hello ,  world ( test ) . See .NET 3,5 "));
    }
}
