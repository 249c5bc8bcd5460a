/*
 * Tests text tabs in one shared main window, each test opening or creating a text tab and acting
 * on whichever is selected. Steps run on the event thread through Gui. Modal dialogs and file
 * choosers are answered by Gui.answer or Gui.choose threads, started before the action that shows
 * them and joined after it, so the action can block until the answer comes. The Replace dialog is
 * reached with Gui.dialog instead, which posts the action without waiting.
 */
package translator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Text tabs: new, open in an encoding, edit, save, save as, close, undo and redo, font size, find
 * and replace.
 */
public class TextTest {

    /**
     * Shared by all tests; the tabs they open stay in it.
     */
    static MainView view;

    @BeforeAll
    static void start() throws Exception {
        view = Gui.start();
    }

    /* the text tab selected; called on the event thread */
    static TextResource current() {
        // The cast holds because each test opens or creates a text tab before calling this.
        return (TextResource) view.getTabView().getCurrentResource();
    }

    static String text() throws Exception {
        return Gui.call(() -> current().getTextPane().getText());
    }

    @Test
    void openEditSaveSaveAsAndClose() throws Exception {
        File f = new File(Gui.dir, "latin.txt");
        // Written and opened in ISO-8859-1, so the umlauts read back right only if the chosen
        // encoding is used.
        Files.write(f.toPath(), "Grüße aus Köln".getBytes(StandardCharsets.ISO_8859_1));
        Gui.run(() -> {
            TextResource res = new TextResource();
            res.setMainView(view);
            res.openFile(f, "ISO-8859-1");
        });
        Gui.flush();
        assertEquals("Grüße aus Köln", text());
        Gui.run(() -> current().getTextPane().setText("Grüße aus Bonn"));
        Gui.run(() -> view.getResourceView().onCurrent(Resource::saveResource));
        Gui.flush();
        // The save keeps the tab's encoding: the file's bytes decode as ISO-8859-1 to the new
        // text.
        assertEquals("Grüße aus Bonn", new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
        File g = new File(Gui.dir, "copy.txt");
        Gui.run(() -> current().getTextPane().setText("Neu"));
        // The chooser thread starts first, because Gui.run waits for saveAsResource, which waits
        // on the modal chooser until the thread approves g.
        Thread t = Gui.choose(g);
        Gui.run(() -> view.getResourceView().onCurrent(Resource::saveAsResource));
        t.join();
        assertTrue(Gui.waitFor(() -> g.exists()));
        assertEquals("Neu", Files.readString(g.toPath(), StandardCharsets.ISO_8859_1));
        // a change not saved is asked about on closing
        Gui.run(() -> current().getTextPane().setText("Changed"));
        int tabs = Gui.call(() -> view.getTabView().getTabCount());
        StringBuilder asked = new StringBuilder();
        // Answering "No" closes the tab without saving, so copy.txt keeps "Neu" while one tab
        // fewer remains.
        t = Gui.answer("No", asked);
        Gui.run(() -> view.getResourceView().close());
        t.join();
        assertTrue(asked.toString().contains("Save changes in the document?"), asked.toString());
        assertEquals(tabs - 1, Gui.call(() -> view.getTabView().getTabCount()));
        assertEquals("Neu", Files.readString(g.toPath()));
    }

    @Test
    void saveAsTwiceRetitlesTheTabAndAFailedSaveIsNoSuccess() throws Exception {
        Gui.run(() -> view.getResourceView().newText());
        TextResource res = Gui.call(() -> current());
        for (String name : new String[]{"first", "second"}) {
            Gui.run(() -> res.getTextPane().setText(name));
            Thread t = Gui.choose(new File(Gui.dir, name + ".txt"));
            // Each save as retitles the tab with the new file's name without its extension.
            Gui.run(() -> res.saveAsResource());
            t.join();
            assertTrue(Gui.waitFor(() -> new File(Gui.dir, name + ".txt").exists()));
            assertEquals(name, Gui.call(() -> view.getTabView().getCurrentName()));
        }
        // a file of the other name opens into the same pane and is read anew
        assertEquals("second", Gui.call(() -> res.getText()));
        // Opening into the same resource replaces its text with the file's content.
        Gui.run(() -> res.openFile(new File(Gui.dir, "first.txt"), "UTF-8"));
        Gui.flush();
        assertEquals("first", Gui.call(() -> res.getText()));
        // a folder of that name cannot be written over: the save fails
        File folder = new File(Gui.dir, "folder");
        new File(folder, "inside").mkdirs();
        Gui.run(() -> res.getTextPane().setText("lost?"));
        // Both the save that reports success and the lower-level store must fail on a folder, so
        // "lost?" is never reported as written.
        assertFalse(Gui.call(() -> res.saveResourceFile(folder)));
        assertThrows(java.io.IOException.class, () -> res.storeFile(folder, "lost?", "UTF-8"));
    }

    @Test
    void newTextUndoRedoAndFontSize() throws Exception {
        Gui.run(() -> view.getResourceView().newText());
        // A new text tab is named "New".
        assertEquals("New", Gui.call(() -> view.getTabView().getCurrentName()));
        Gui.run(() -> current().getTextPane().replaceSelection("one"));
        // Two separate insertions make two undo steps: undo leaves "one", and redo brings back
        // "one two".
        Gui.run(() -> current().getTextPane().replaceSelection(" two"));
        Gui.run(() -> view.getResourceView().onCurrent(Resource::previousResource));
        assertEquals("one", text());
        Gui.run(() -> view.getResourceView().onCurrent(Resource::nextResource));
        assertEquals("one two", text());
        int size = Gui.call(() -> current().getTextPane().getFont().getSize());
        Gui.run(() -> view.getResourceView().onCurrent(Resource::plusResource));
        Gui.run(() -> view.getResourceView().onCurrent(Resource::plusResource));
        Gui.run(() -> view.getResourceView().onCurrent(Resource::minusResource));
        // Two steps up and one down leave the font one point larger, so each step changes the size
        // by one.
        assertEquals(size + 1, Gui.call(() -> current().getTextPane().getFont().getSize()));
    }

    @Test
    void findReplaceAndReplaceAll() throws Exception {
        Gui.run(() -> view.getResourceView().newText());
        Gui.run(() -> {
            // "Cat" differs from "cat" only in case, and "(x" is not a valid regular expression.
            current().getTextPane().setText("cat Cat dog cat (x");
            current().getTextPane().setCaretPosition(0);
        });
        // Searched as a regular expression, "do." matches "dog".
        Gui.run(() -> current().search("do.", null));
        Gui.flush();
        assertEquals("dog", Gui.call(() -> current().getTextPane().getSelectedText()));
        // a text that is not a regular expression is found as it is written
        Gui.run(() -> current().search("(x", null));
        Gui.flush();
        assertEquals("(x", Gui.call(() -> current().getTextPane().getSelectedText()));
        // not found after the caret: asked to go on from the start
        Thread t = Gui.answer("Yes", null);
        Gui.run(() -> current().search("cat", null));
        t.join();
        Gui.flush();
        // The caret sits after "(x" at the end, so "cat" is not found ahead of it; answering "Yes"
        // searches from the start, where the first "cat" is at 0.
        assertEquals(0, Gui.call(() -> current().getTextPane().getSelectionStart()));
        // Edit > Replace...: typed into the find field, which has the focus; all replaced from the
        // start, matching case
        Gui.run(() -> current().getTextPane().setCaretPosition(0));
        // Gui.dialog posts the action with invokeLater, because the modal Replace dialog would
        // keep Gui.run from returning.
        Dialog d = Gui.dialog(() -> view.getResourceView().find(true), "Replace");
        assertTrue(Gui.waitFor(() -> d.getFocusOwner() instanceof JTextField));
        t = Gui.answer("Yes", null);
        Gui.run(() -> {
            ((JTextField) d.getFocusOwner()).setText("c(a)t");
            // The second field is the replacement: for "cat", group 1 is "a", so "m$1t" gives
            // "mat"; with Match case on, "Cat" is left as it is.
            Gui.all(d, JTextField.class).get(1).setText("m$1t");
            Gui.button(d, "Match case").doClick();
            Gui.button(d, "OK").doClick();
        });
        t.join();
        Gui.flush();
        // The case setting is put back to false, so the next search does not match case.
        AppPreferences.searchCase = false;
        assertEquals("mat Cat dog mat (x", text());
        t = Gui.answer("No", null);
        Gui.run(() -> {
            current().getTextPane().setCaretPosition(0);
            // From the start, the only "Cat" becomes "Hund"; the question shown afterwards is
            // answered "No".
            current().search("Cat", "Hund");
        });
        t.join();
        Gui.flush();
        assertEquals("mat Hund dog mat (x", text());
        // Edit > Replace's accelerator is no key of the text pane's own
        KeyStroke key = Gui.call(() -> Gui.all(view.getMainMenubar().getMenu(2).getPopupMenu(), JMenuItem.class).stream()
                .filter(i -> i.getText().equals("Replace...")).findFirst().get().getAccelerator());
        assertNull(Gui.call(() -> current().getTextPane().getInputMap().get(key)));
    }
}
