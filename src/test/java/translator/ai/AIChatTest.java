/*
 * Exercises the AI chat panel through helpers inherited from AISupport. Buttons and typed lines
 * become requests whose text comes back in the chat pane after the model name in brackets, as the
 * expected strings show, and ResourceView.AICount is compared before and after an action to tell
 * whether it really sent a request. Settings are static AppPreferences fields that stay set across
 * tests, so each test sets the ones it depends on.
 */
package translator.ai;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextPane;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

import translator.AppPreferences;
import translator.Gui;
import translator.Resource;
import translator.ResourceView;

/* Prompts, typed chat, the automatic prompt, the project context and the AI context document (12 AI requests of the session's 15) */
public class AIChatTest extends AISupport {

    @Test
    void checkChatHistoryPauseAndEmptyKey() throws Exception {
        // The count before the test, so the checks stay relative to requests of earlier tests.
        int before = ResourceView.AICount;
        Gui.run(() -> {
            view.getSourcePane().setText("Good morning.");
            view.getTargetPane().setText("Guten Morgen.");
        });
        press("Check");
        // Check builds its prompt from both panes with the languages named, and the reply repeats
        // it.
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
        // Enter sends the line typed at the end of the pane.
        key(pane, java.awt.event.KeyEvent.VK_ENTER);
        assertTrue(Gui.waitFor(() -> chat().endsWith("[gpt-5-mini] What is a false friend?\n\n")), chat());
        key(pane, java.awt.event.KeyEvent.VK_UP);
        // Up puts the last sent line back at the end of the pane.
        assertTrue(chat().endsWith("\nWhat is a false friend?"), chat());
        press("New chat");
        assertEquals("", chat());
        AppPreferences.chatGPTPause = true;
        Gui.run(() -> linguist().promptChat("Anyone there?"));
        Thread.sleep(500);
        // Two requests were counted, Check and the typed line; the prompt sent while paused adds
        // none, and the half-second sleep gives a late request time to show up.
        assertEquals(before + 2, ResourceView.AICount);
        AppPreferences.chatGPTPause = false;
        // With no API key the prompt is not sent and the pane asks for one.
        AppPreferences.chatGPTAPIKey = "";
        Gui.run(() -> linguist().promptChat("Hello?"));
        assertTrue(Gui.waitFor(() -> chat().contains("Please set ChatGPT API key")), chat());
    }

    /**
     * Puts the caret at the end of the pane's text, then dispatches a KEY_PRESSED with no
     * modifiers and no character straight to it.
     */
    static void key(Component c, int code) throws Exception {
        Gui.run(() -> {
            ((JTextPane) c).setCaretPosition(((JTextPane) c).getDocument().getLength());
            c.dispatchEvent(new java.awt.event.KeyEvent(c, java.awt.event.KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), 0, code, java.awt.event.KeyEvent.CHAR_UNDEFINED));
        });
    }

    @Test
    void automaticPromptFollowsActivationAndTransfers() throws Exception {
        int before = ResourceView.AICount;
        AppPreferences.chatGPTAction = 1;
        AppPreferences.chatGPTDefaultPrompt = 2; // the first custom prompt: *Explain* the {source} text:
        AppPreferences.autoTransferMT = "ChatGPT";
        AppPreferences.aiServiceActivation = 4; // below fuzzy match 80%
        project("auto", "The engine is cold. The engine is bold!");
        String first = "[gpt-5-mini] Explain the English text:\nThe engine is cold.";
        // Opening the project sends the default prompt for the first sentence, and with transfer
        // set to ChatGPT its reply becomes the target.
        assertTrue(Gui.waitFor(() -> target().equals(first)), target() + "|" + chat());
        Gui.run(() -> view.getWorkflowView().next(0));
        // the memory now holds the first segment: an 89% match for the second
        assertEquals(89, (int) Gui.call(() -> view.getMemoryView().getBestScore()));
        Thread.sleep(500);
        assertEquals(before + 1, ResourceView.AICount);
        AppPreferences.aiServiceActivation = 0;
        AppPreferences.chatGPTAction = 2; // on selection
        Gui.run(() -> {
            javax.swing.JTextPane source = view.getSourcePane();
            // Characters 4 to 10 of The engine is cold. are engine; the mouse release is what
            // makes action 2 send the selection.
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
        // a failed request leaves later chats in the pane
        AppPreferences.chatGPTAPIKey = "";
        press("Context");
        assertTrue(Gui.waitFor(() -> chat().contains("Please set ChatGPT API key")), chat());
        AppPreferences.chatGPTAPIKey = "key";
        Gui.run(() -> linguist().promptChat("Hello"));
        assertTrue(Gui.waitFor(() -> chat().contains("] Hello")), chat());
        press("Context");
        // The context reply starts with its prompt, which lists the project's sentences one per
        // line after its analysis line.
        assertTrue(Gui.waitFor(() -> rv.getContext() != null && rv.getContext().startsWith("[gpt-5-mini] You are a localization")));
        assertTrue(rv.getContext().contains("analysis:\n\nPress the red button.\nWait ten seconds."), rv.getContext());
        Gui.run(() -> view.getTabView().getCurrentResource().closeResource());
    }

    @Test
    void overlappingRequestsInAutoFlowAreAllCountedDone() throws Exception {
        // autopilot stays on for the project's automatic flow and is reset in finally for later
        // tests.
        AppPreferences.autopilot = true;
        try {
            project("flow", "Turn it on.");
            Object event = Gui.call(() -> view.getMemoryView().getTranslateEvent());
            // each request starts before the one before it is done
            AbstractButton translate = (AbstractButton) field(linguist(), "translateButton");
            Gui.run(() -> {
                linguist().promptChat("First");
                translate.doClick();
                linguist().promptChat("Second");
            });
            // agents gets back to 0 only once every one of the overlapping requests has been
            // counted done.
            assertTrue(Gui.waitFor(() -> (int) field(event, "agents") == 0));
        } finally {
            AppPreferences.autopilot = false;
        }
    }

    @Test
    void chatExchangePutFirstInAFullHistoryDropsTheOldest() {
        // Ten exchanges fill the history; adding one with true puts it first and drops Q0, the
        // oldest, so ten keys remain.
        Context c = new Context();
        for (int i = 0; i < 10; i++) {
            c.addChatContext("Q" + i, "A" + i, false);
        }
        c.addChatContext("Q", "A", true);
        assertEquals("[Q, Q1, Q2, Q3, Q4, Q5, Q6, Q7, Q8, Q9]", c.getChatContexts().keySet().toString());
    }

    @Test
    void contextDocumentIsEditedSavedAndSentWithChat() throws Exception {
        File f = new File(Gui.dir, "context.txt");
        Files.writeString(f.toPath(), "Medical texts.");
        AppPreferences.contextPath = f.getPath();
        Gui.run(() -> rv.editContext());
        // editContext loads the file named by contextPath into a tab and into rv's context.
        assertTrue(Gui.waitFor(() -> "Medical texts.".equals(rv.getContext())));
        Document doc = Gui.call(() -> ((translator.TextResource) view.getTabView().getCurrentResource()).getDocument());
        Gui.run(() -> {
            try {
                doc.insertString(doc.getLength(), " Formal tone.", null);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            // Saving the tab writes the file, and the chat that follows carries the edited text as
            // its context.
            rv.onCurrent(Resource::saveResource);
        });
        Gui.flush();
        assertEquals("Medical texts. Formal tone.", Files.readString(f.toPath()));
        Gui.run(() -> linguist().promptChat("Hi"));
        assertTrue(Gui.waitFor(() -> chat().contains("] Hi")));
        assertEquals("Medical texts. Formal tone.", linguist().getContext().getChatContext());
        Gui.run(() -> view.getTabView().getCurrentResource().closeResource());
        // Closing the context tab clears rv's context.
        assertNull(rv.getContext());
    }
}
