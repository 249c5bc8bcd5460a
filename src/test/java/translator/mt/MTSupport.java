package translator.mt;

import static org.junit.jupiter.api.Assertions.*;



import org.junit.jupiter.api.BeforeAll;

import translator.AppPreferences;
import translator.Gui;
import translator.MT;
import translator.MainView;
import translator.ResourceView;
import translator.TabView;

/**
 * Test support: machine translation through the program's own joins (the Services menu's
 * ResourceView entries, each new segment of a project, the tabs' popup, the Options window's MT
 * pages) against the local stand-in. Each test class runs in a JVM of its own, so it is one session
 * of the trial count; its tests stay within the session's allowance.
 */
abstract class MTSupport {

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

    static void project(String name, String text, String target, int kind) throws Exception {
        Gui.project(view, name, text, null, target, kind);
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

}
