/*
 * Sets up one main window for each test class, over fresh preferences. Before each test it gives
 * every AI engine a key, resets the action, activation, prompt and transfer preferences, opens CT
 * Linguist, selects its first service button and clears the chat and both editor panes. The
 * helpers read the panes on the event thread, press buttons by their text, read private fields by
 * reflection, and open a project or a glossary, the glossary through the file chooser.
 */
package translator.ai;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import translator.AppPreferences;
import translator.GlossaryResource;
import translator.Gui;
import translator.MainView;
import translator.Project;
import translator.ResourceView;

/**
 * Test support: CT Linguist from the main window's menus against the local stand-in (stubs/): the
 * replies are the stand-in's echo of what the program sent. Each test class runs in a JVM of its
 * own, so it is one session of the trial count; its tests stay within the session's allowance.
 */
abstract class AISupport {

    /**
     * Static, so all tests of a class share one window and one CT Linguist.
     */
    static MainView view;
    static ResourceView rv;

    @BeforeAll
    static void start() throws Exception {
        view = Gui.start();
        rv = view.getResourceView();
    }

    @BeforeEach
    void settings() throws Exception {
        // Each engine gets a non-empty key, so that any of them can be chosen in a test.
        AppPreferences.chatGPTAPIKey = AppPreferences.claudeGPTAPIKey = AppPreferences.geminiGPTAPIKey = "key";
        AppPreferences.mistralGPTAPIKey = AppPreferences.deepSeekGPTAPIKey = AppPreferences.grokGPTAPIKey = "key";
        AppPreferences.chatGPTAction = AppPreferences.aiServiceActivation = AppPreferences.chatGPTDefaultPrompt = 0;
        AppPreferences.chatGPTPause = false;
        AppPreferences.autoTransferMT = "";
        Gui.run(() -> rv.openCTLinguist());
        AbstractButton chatGPT = (AbstractButton) field(linguist(), "serviceAIButton1");
        // Clicked only when it is not already selected; the half-second pause lets the switch
        // settle before the chat is reset.
        if (!chatGPT.isSelected()) {
            Gui.run(chatGPT::doClick);
            Thread.sleep(500);
        }
        Gui.run(() -> {
            linguist().newChat();
            view.getSourcePane().setText("");
            view.getTargetPane().setText("");
        });
    }

    static String target() throws Exception {
        return Gui.call(() -> view.getTargetPane().getText());
    }

    static CTLinguist linguist() {
        return rv.getCTLinguist();
    }

    static String chat() throws Exception {
        return Gui.call(() -> linguist().getChatPane().getText());
    }

    static void press(String text) throws Exception {
        Gui.run(() -> Gui.button(view.getContentPane(), text).doClick());
    }

    /**
     * The polling thread starts before the action is posted, so it is already watching when the
     * modal chooser blocks the event thread; join returns once the file is picked or the polling
     * gives up after about ten seconds.
     */
    static void chooseFile(Runnable action, File file) throws Exception {
        Thread t = Gui.choose(file);
        SwingUtilities.invokeLater(action);
        t.join();
    }

    /**
     * getDeclaredField searches only the object's own class, so an inherited field of that name is
     * not found.
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Project project(String name, String text) throws Exception {
        Project p = Gui.project(view, name, text, null, "de", 0);
        Gui.run(() -> view.getWorkflowView().start());
        return p;
    }

    /* Resources > Open glossary... */
    static GlossaryResource glossary() throws Exception {
        File g = new File(Gui.dir, "cars.txt");
        Files.writeString(g.toPath(), "\uFEFFengine\tMotor\tnote\n\nwheel\tRad\nno tab here\ngear\tRad\nbrake\t \n");
        chooseFile(() -> rv.openGlossary(), g);
        // The glossary loads after the chooser closes, so the test waits up to ten seconds for it
        // to be registered under cars.
        assertTrue(Gui.waitFor(() -> rv.getGlossary("cars") != null));
        return rv.getGlossary("cars");
    }
}
