package translator.mt;

import static translator.Gui.all;
import static translator.Gui.button;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import translator.AppPreferences;
import translator.Gui;
import translator.Options;

/* The engines' options and language pairs (DeepL up to 4 MT requests, Microsoft Translator 7, of the session's 15) */
public class MTOptionsTest extends MTSupport {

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
            // a regional target takes the glossary of its language
            boxes.get(2).setSelectedItem("Portuguese (Brazilian)");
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
        assertNotNull(button(view, "English:Portuguese (Brazilian)"));
        Gui.run(() -> rv.translate("The " + word + " sleeps."));
        assertShows(deepl, "[PT-BR] The Zett sleeps.");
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
        // DeepL opened again while the project is open: the strip under its tab names the pair at once
        DeepL old = engine(DeepL.class);
        Gui.run(old::closeResource);
        Gui.run(() -> rv.openDeepL());
        assertNotNull(Gui.call(() -> Gui.find((Container) view.getTabView().getTabbedPane().getSelectedComponent(),
                AbstractButton.class, b -> b.getText().startsWith("English:Portuguese"))));
        JDialog d = options("Microsoft Translator MT...", BingOptions.class);
        Gui.run(() -> {
            all(d, JComboBox.class).get(1).setSelectedItem("French");
            button(d, "OK").doClick();
        });
        assertEquals("French", AppPreferences.mtTarget2);
        Gui.run(() -> rv.translate("Snow falls."));
        assertShows(bing, "[FR] Snow falls.");
        // traditional Chinese keeps its script
        project("m4c", "Snow falls.", "zh-Hant", 0);
        assertShows(engine(DeepL.class), "[ZH-HANT] Snow falls.");
    }
}
