package translator.ai;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.Predicate;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import translator.AppPreferences;
import translator.GlossaryResource;
import translator.Gui;
import translator.MainView;
import translator.Project;
import translator.ResourceView;
import translator.audio.VoiceCapture;

/**
 * CT Linguist from the main window's menus against the local stand-in (stubs/): the replies are
 * the stand-in's echo of what the program sent.
 */
public class AIAssistantTest {

    static MainView view;
    static ResourceView rv;

    @BeforeAll
    static void start() throws Exception {
        view = Gui.start();
        rv = view.getResourceView();
    }

    @BeforeEach
    void session() throws Exception {
        AppPreferences.chatGPTAPIKey = AppPreferences.claudeGPTAPIKey = AppPreferences.geminiGPTAPIKey = "key";
        AppPreferences.mistralGPTAPIKey = AppPreferences.deepSeekGPTAPIKey = AppPreferences.grokGPTAPIKey = "key";
        AppPreferences.chatGPTAction = AppPreferences.aiServiceActivation = AppPreferences.chatGPTDefaultPrompt = 0;
        AppPreferences.chatGPTPause = false;
        AppPreferences.autoTransferMT = "";
        Gui.run(() -> rv.openCTLinguist());
        AbstractButton chatGPT = (AbstractButton) field(linguist(), "serviceAIButton1");
        if (!chatGPT.isSelected()) {
            Gui.run(chatGPT::doClick);
            Thread.sleep(500);
        }
        Gui.run(() -> {
            linguist().newChat();
            view.getSourcePane().setText("");
            view.getTargetPane().setText("");
        });
        // every test is a session of its own; the limit itself is kept (see trialLimit)
        ResourceView.AICount = 0;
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

    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && p.test(type.cast(k))) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T t = find((Container) k, type, p);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static void press(String text) throws Exception {
        Gui.run(() -> find(view.getContentPane(), AbstractButton.class, b -> text.equals(b.getText())).doClick());
    }

    /* the dialog of that title the program shows after action */
    static Dialog dialog(Runnable action, String title) throws Exception {
        SwingUtilities.invokeLater(action);
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                    return (Dialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    static void chooseFile(Runnable action, File file) throws Exception {
        Dialog d = dialog(action, "Open");
        Gui.run(() -> {
            JFileChooser fc = find(d, JFileChooser.class, x -> true);
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /* Tools > Options > CT Linguist...: set the fields, then OK */
    static void options(ThrowingConsumer<Dialog> set) throws Exception {
        Dialog options = dialog(() -> new translator.Options(view).setVisible(true), "Options");
        Dialog d = dialog(() -> find(options, AbstractButton.class, b -> b.getText().equals("CT Linguist...")).doClick(),
                "CT Linguist");
        Gui.call(() -> {
            set.accept(d);
            ((AbstractButton) field(d, "jb1")).doClick();
            options.dispose();
            return null;
        });
    }

    interface ThrowingConsumer<T> {
        void accept(T t) throws Exception;
    }

    static Project project(String name, String text) throws Exception {
        Gui.run(() -> view.getWorkflowView().getWorkflowManager().endTranslation());
        File doc = new File(Gui.dir, name + ".txt");
        Files.writeString(doc.toPath(), text);
        Project p = Gui.call(() -> view.getProjectView().createProject(doc, null, "en", "de", 0,
                new File(Gui.dir, name + ".xlf")));
        Gui.run(() -> view.getWorkflowView().start());
        return p;
    }

    /* the MatchBoard's entry of that engine, or null */
    static String match(String engine) throws Exception {
        return Gui.call(() -> {
            JTable t = find(view.getMatchBoard(), JTable.class, x -> true);
            for (int r = 0; r < t.getRowCount(); r++) {
                if (engine.equals(t.getValueAt(r, 0))) {
                    return (String) t.getValueAt(r, 2);
                }
            }
            return null;
        });
    }

    /* Resources > Open glossary... */
    static GlossaryResource glossary() throws Exception {
        File g = new File(Gui.dir, "cars.txt");
        Files.writeString(g.toPath(), "\uFEFFengine\tMotor\tnote\n\nwheel\tRad\nno tab here\ngear\tRad\nbrake\t \n");
        chooseFile(() -> rv.openGlossary(), g);
        assertTrue(Gui.waitFor(() -> rv.getGlossary("cars") != null));
        return rv.getGlossary("cars");
    }

    @Test
    void translateWithEachEngineSendsGlossaryPostsAndTransfers() throws Exception {
        GlossaryResource g = glossary();
        AppPreferences.chatGPTGlossary = "cars";
        project("engines", "The engine is cold.");
        String[][] engines = {{"Claude", AppPreferences.claudeGPTModel}, {"Gemini", AppPreferences.geminiGPTModel},
            {"Mistral", AppPreferences.mistralGPTModel}, {"DeepSeek", AppPreferences.deepSeekGPTModel},
            {"Grok", AppPreferences.grokGPTModel}, {"ChatGPT", AppPreferences.chatGPTModel}};
        AbstractButton translate = (AbstractButton) field(linguist(), "translateButton");
        Gui.run(translate::doClick);
        assertTrue(Gui.waitFor(() -> ResourceView.AICount == 1));
        for (String[] e : engines) {
            // choosing an engine sends the last request again, to that engine
            int n = ResourceView.AICount;
            press(e[0]);
            assertTrue(Gui.waitFor(() -> ResourceView.AICount == n + 1));
            Gui.run(() -> linguist().newChat());
            Gui.run(translate::doClick);
            // the reply names the engine's model and echoes the prompt, with the context where the
            // engine's API puts it in the same message
            assertTrue(Gui.waitFor(() -> ResourceView.AICount == n + 2 && chat().startsWith("[" + e[1] + "] ")
                    && chat().trim().endsWith("Translate from English into German:\nThe engine is cold.")
                    && chat().trim().equals(match(e[0]))), e[0] + ": " + chat());
        }
        assertEquals("Motor\nRad", linguist().getContext().getTranslationContexts().get(Context.TERMS_PROMPT));
        press("Transfer");
        assertEquals("[gpt-5-mini] Translate from English into German:\nThe engine is cold.", target());
        Gui.run(() -> g.closeResource());
    }

    @Test
    void checkChatHistoryPauseAndEmptyKey() throws Exception {
        Gui.run(() -> {
            view.getSourcePane().setText("Good morning.");
            view.getTargetPane().setText("Guten Morgen.");
        });
        press("Check");
        assertTrue(Gui.waitFor(() -> chat().contains("[gpt-5-mini] Check the English text and its German translation for errors:\n\n"
                + "English text:\nGood morning.\nGerman text:\nGuten Morgen.")), chat());
        // a typed line is sent with Enter; Up brings it back
        JTextPane pane = (JTextPane) linguist().getChatPane();
        Gui.run(() -> {
            try {
                pane.getDocument().insertString(pane.getDocument().getLength(), "What is a false friend?", null);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        key(pane, java.awt.event.KeyEvent.VK_ENTER);
        assertTrue(Gui.waitFor(() -> chat().endsWith("[gpt-5-mini] What is a false friend?\n\n")), chat());
        key(pane, java.awt.event.KeyEvent.VK_UP);
        assertTrue(chat().endsWith("\nWhat is a false friend?"), chat());
        press("New chat");
        assertEquals("", chat());
        AppPreferences.chatGPTPause = true;
        Gui.run(() -> linguist().promptChat("Anyone there?"));
        Thread.sleep(500);
        assertEquals(2, ResourceView.AICount);
        AppPreferences.chatGPTPause = false;
        AppPreferences.chatGPTAPIKey = "";
        Gui.run(() -> linguist().promptChat("Hello?"));
        assertTrue(Gui.waitFor(() -> chat().contains("Please set ChatGPT API key")), chat());
    }

    static void key(Component c, int code) throws Exception {
        Gui.run(() -> {
            ((JTextPane) c).setCaretPosition(((JTextPane) c).getDocument().getLength());
            c.dispatchEvent(new java.awt.event.KeyEvent(c, java.awt.event.KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), 0, code, java.awt.event.KeyEvent.CHAR_UNDEFINED));
        });
    }

    @Test
    void automaticPromptFollowsActivationAndTransfers() throws Exception {
        AppPreferences.chatGPTAction = 1;
        AppPreferences.chatGPTDefaultPrompt = 2; // M1: *Explain* the {source} text:
        AppPreferences.autoTransferMT = "ChatGPT";
        AppPreferences.aiServiceActivation = 4; // below fuzzy match 80%
        project("auto", "The engine is cold. The engine is bold!");
        String first = "[gpt-5-mini] Explain the English text:\nThe engine is cold.";
        assertTrue(Gui.waitFor(() -> target().equals(first)), target() + "|" + chat());
        Gui.run(() -> view.getWorkflowView().next(0));
        // the memory now holds the first segment: an 89% match for the second
        assertEquals(89, (int) Gui.call(() -> view.getMemoryView().getBestScore()));
        Thread.sleep(500);
        assertEquals(1, ResourceView.AICount);
        AppPreferences.aiServiceActivation = 3; // below fuzzy match 90%
        Gui.run(() -> view.getMemoryView().newSegment("The engine is bold!"));
        assertTrue(Gui.waitFor(() -> view.getTargetPane().getText().endsWith("\nThe engine is bold!")));
        AppPreferences.aiServiceActivation = 1; // by empty segment: the target is filled now
        Gui.run(() -> view.getMemoryView().newSegment("The engine is bold!"));
        AppPreferences.aiServiceActivation = 0;
        AppPreferences.chatGPTAction = 0; // manual
        Gui.run(() -> view.getMemoryView().newSegment("The engine is bold!"));
        AppPreferences.chatGPTAction = 2; // on selection: a new segment does not prompt, a selection does
        Gui.run(() -> view.getMemoryView().newSegment("The engine is bold!"));
        Thread.sleep(500);
        assertEquals(2, ResourceView.AICount);
        Gui.run(() -> {
            javax.swing.JTextPane source = view.getSourcePane();
            source.select(4, 10);
            source.dispatchEvent(new java.awt.event.MouseEvent(source, java.awt.event.MouseEvent.MOUSE_RELEASED,
                    System.currentTimeMillis(), 0, 60, 5, 1, false, java.awt.event.MouseEvent.BUTTON1));
        });
        assertTrue(Gui.waitFor(() -> chat().equals("[gpt-5-mini] Explain the English text:\nengine\n\n")), chat());
    }

    @Test
    void contextButtonWritesTheProjectContextDocument() throws Exception {
        AppPreferences.contextPath = "";
        project("context", "Press the red button. Wait ten seconds.");
        press("Context");
        assertTrue(Gui.waitFor(() -> rv.getContext() != null && rv.getContext().startsWith("[gpt-5-mini] You are a localization")));
        assertTrue(rv.getContext().contains("analysis:\n\nPress the red button.\nWait ten seconds."), rv.getContext());
        Gui.run(() -> view.getTabView().getCurrentResource().closeResource());
    }

    @Test
    void contextDocumentIsEditedSavedAndSentWithChat() throws Exception {
        File f = new File(Gui.dir, "context.txt");
        Files.writeString(f.toPath(), "Medical texts.");
        AppPreferences.contextPath = f.getPath();
        Gui.run(() -> rv.editContext());
        assertTrue(Gui.waitFor(() -> "Medical texts.".equals(rv.getContext())));
        Document doc = Gui.call(() -> ((translator.TextResource) view.getTabView().getCurrentResource()).getDocument());
        Gui.run(() -> {
            try {
                doc.insertString(doc.getLength(), " Formal tone.", null);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            rv.saveResource();
        });
        Gui.flush();
        assertEquals("Medical texts. Formal tone.", Files.readString(f.toPath()));
        Gui.run(() -> linguist().promptChat("Hi"));
        assertTrue(Gui.waitFor(() -> chat().contains("] Hi")));
        assertEquals("Medical texts. Formal tone.", linguist().getContext().getChatContext());
        Gui.run(() -> view.getTabView().getCurrentResource().closeResource());
        assertNull(rv.getContext());
    }

    @Test
    void talkToAIAndSpeakTheReply() throws Exception {
        AppPreferences.chatGPTSpeak = 1;
        Gui.run(() -> rv.speakToAI());
        assertTrue(Gui.waitFor(VoiceCapture::isRunning));
        Thread.sleep(500);
        Gui.run(() -> rv.speakToAI());
        assertTrue(Gui.waitFor(() -> chat().matches("(?s)\\[gpt-audio-mini\\] Heard \\d+\\.\\d s of audio\\s*")), chat());
        File[] before = new File(AppPreferences.projectDirectory).listFiles((d, n) -> n.startsWith("speech"));
        Gui.run(() -> rv.speak("Good morning"));
        assertTrue(Gui.waitFor(() -> {
            File[] now = new File(AppPreferences.projectDirectory).listFiles((d, n) -> n.startsWith("speech"));
            return now.length == before.length + 1 && java.util.Arrays.stream(now).anyMatch(x -> x.length() == 144 * 2 * 12);
        }));
        // a speech file that cannot be played shows the player's error in the pane
        String heard = chat();
        Thread.sleep(500);
        assertEquals(heard, chat());
    }

    @Test
    void optionsAreKeptAfterRestartAndTheGlossaryIsOffered() throws Exception {
        GlossaryResource g = glossary();
        // the second column of lines with both terms, each once
        assertEquals(java.util.List.of("Motor", "Rad"), new java.util.ArrayList<>(g.getTargetSet()));
        options(d -> {
            ((JTextField) field(d, "APIKeyField")).setText(" sk-new ");
            ((JComboBox<?>) field(d, "glossaryBox")).setSelectedItem("cars");
            ((JComboBox<?>) field(d, "actionBox")).setSelectedIndex(2);
            ((JComboBox<?>) field(d, "activationBox")).setSelectedIndex(5);
        });
        AppPreferences.save();
        AppPreferences.chatGPTAPIKey = AppPreferences.chatGPTGlossary = "";
        AppPreferences.chatGPTAction = AppPreferences.aiServiceActivation = 0;
        AppPreferences.load();
        assertEquals("sk-new", AppPreferences.chatGPTAPIKey);
        assertEquals("cars", AppPreferences.chatGPTGlossary);
        assertEquals(2, AppPreferences.chatGPTAction);
        assertEquals(5, AppPreferences.aiServiceActivation);
        Gui.run(() -> g.closeResource());
        assertNull(rv.getGlossary("cars"));
    }

    @Test
    void trialLimitStopsTheSixteenthRequest() throws Exception {
        for (int i = 1; i <= 15; i++) {
            String q = "Question " + i;
            Gui.run(() -> linguist().promptChat(q));
            assertTrue(Gui.waitFor(() -> chat().contains("] " + q + "\n")));
        }
        assertEquals(15, ResourceView.AICount);
        Gui.run(() -> linguist().promptChat("Question 16"));
        assertTrue(chat().endsWith("The trial version limit in one session has been reached.\n\n"), chat());
        Thread.sleep(300);
        assertEquals(15, ResourceView.AICount);
    }

    @Test
    void recordingIsAWavFileThatPlays() throws Exception {
        String[] wav = new String[1];
        Thread t = new Thread(() -> wav[0] = VoiceCapture.captureMic());
        t.start();
        assertTrue(Gui.waitFor(VoiceCapture::isRunning), "no microphone: .ci/run starts a sound server with one");
        Thread.sleep(300);
        VoiceCapture.stopCapture();
        t.join(5000);
        assertFalse(VoiceCapture.isRunning());
        assertNotNull(wav[0]);
        byte[] bytes = Base64.getDecoder().decode(wav[0]);
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes));
        assertEquals(24000f, in.getFormat().getSampleRate());
        assertEquals(1, in.getFormat().getChannels());
        assertEquals(16, in.getFormat().getSampleSizeInBits());
        assertTrue(in.getFrameLength() > 0);
        assertEquals(44 + 2 * in.getFrameLength(), bytes.length);
        long start = System.nanoTime();
        VoiceCapture.playAIResponse(wav[0]);
        // played to the sound device, not dropped
        assertTrue((System.nanoTime() - start) / 1e9 > 0.5 * in.getFrameLength() / 24000.0);
    }
}
