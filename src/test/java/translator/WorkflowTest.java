/*
 * Drives the program's translation workflow end to end through its main view, one scenario per
 * test, and checks the project XLIFF, the memory TMX and the output files written to Gui.dir as
 * well as the editors' texts. Every test shares the one MainView made in start, so a project or
 * workflow left open by one test is still there for the next; two tests call endTranslation before
 * they open a project. GUI actions go through Gui.run and Gui.call. The small helpers wrap
 * repeated steps: writing a text file, creating a project, typing a target, and reading the source
 * and target panes.
 */
package translator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The translation workflow from the program's menus' entry points: projects, translation,
 * review, memory and the workflow's parts.
 */
public class WorkflowTest {

    /**
     * Set once for the whole class by start and shared by every test, together with its open
     * project and workflow.
     */
    static MainView view;

    @BeforeAll
    static void start() throws Exception {
        view = Gui.start();
    }

    /**
     * Writes content to a file of that name in Gui.dir, replacing any earlier one, so tests can
     * supply documents, memories and XLIFF files by name.
     */
    static File text(String name, String content) throws Exception {
        File f = new File(Gui.dir, name);
        Files.writeString(f.toPath(), content);
        return f;
    }

    static WorkflowManager manager() {
        return view.getWorkflowView().getWorkflowManager();
    }

    /**
     * Creates a project from content with "de" as target language and no second document; kind is
     * passed on to Gui.project, and these tests use 0 for projects translated by hand and 1 for
     * ones that come up already pretranslated.
     */
    static Project newProject(String name, String content, int kind) throws Exception {
        return Gui.project(view, name, content, null, "de", kind);
    }

    /**
     * Only sets the pane's text; the tests read it back from a unit only after a move such as
     * next, review or append.
     */
    static void type(String target) throws Exception {
        Gui.run(() -> view.getTargetPane().setText(target));
    }

    @Test
    void translateSegmentsIntoProjectAndMemory() throws Exception {
        // Five sentences over two lines; the fourth repeats most of the first, so once the first
        // three are translated the memory has a close match for it.
        Project p = newProject("five", "The cat sleeps. The dog barks. A bird sings.\nThe cat sleeps now. Rain falls.", 0);
        Gui.run(() -> view.getWorkflowView().start());
        Gui.flush();
        assertEquals("The cat sleeps.", Gui.call(() -> view.getSourcePane().getText()));
        String[] targets = {"Die Katze schläft.", "Der Hund bellt.", "Ein Vogel singt."};
        // Each next(0) stores the typed target and moves on one sentence, so after three rounds
        // the fourth source, The cat sleeps now., is shown.
        for (String t : targets) {
            type(t);
            Gui.run(() -> view.getWorkflowView().next(0));
        }
        assertEquals("The cat sleeps now.", Gui.call(() -> view.getSourcePane().getText()));
        // the earlier, similar segment is offered on the MatchBoard
        assertTrue(Gui.call(() -> Gui.find(view.getMatchBoard(), JTable.class, x -> true).getRowCount()) > 0);
        // Inserts the first offered match, the stored translation of The cat sleeps., into the
        // target pane.
        Gui.run(() -> view.getMatchBoard().insert(0));
        assertEquals("Die Katze schläft.", Gui.call(() -> view.getTargetPane().getText()));
        Gui.run(() -> view.getProjectView().saveProject());
        String xlf = Files.readString(p.getFile().toPath());
        for (String t : targets) {
            // Each target typed and passed with next is saved with state translated.
            assertTrue(xlf.contains("<target state=\"translated\">" + t + "</target>"), xlf);
        }
        String tmx = Files.readString(p.getMemoryFile().toPath());
        assertTrue(tmx.contains("<seg>Der Hund bellt.</seg>"), tmx);
        // Splitting on "<tu " yields one more piece than there are unit elements, and the trailing
        // space keeps "<tuv" out of the count; 4 pieces mean 3 units, so the fourth segment, whose
        // target came from the match and was not moved on from, is not in the memory.
        assertEquals(3, tmx.split("<tu ").length - 1);
    }

    /* Project > New project... for the document, with the target language typed in its box */
    static void newProjectDialog(File doc, String target) throws Exception {
        // Gets the dialog titled New project that newProject opens.
        Dialog d = Gui.dialog(() -> view.getProjectView().newProject(), "New project");
        Gui.run(() -> {
            Gui.find(d, JTextField.class, x -> true).setText(doc.getPath());
            // The second combo box is the target language; the text goes into its editor
            // component, so a typed value is used rather than one picked from the list.
            JComboBox<?> box = Gui.all(d, JComboBox.class).get(1);
            ((JTextField) box.getEditor().getEditorComponent()).setText(target);
            Gui.button(d, "OK").doClick();
        });
    }

    @Test
    void newProjectTakesTheTypedLanguageAndRefusesAnEmptyOne() throws Exception {
        // Ends any workflow an earlier test left open before the dialog is used.
        Gui.run(() -> manager().endTranslation());
        newProjectDialog(text("typed.txt", "Hello."), "fr");
        // Creation may finish after the click, so the test waits until the current project's file
        // is typed.xlf, named after the document.
        assertTrue(Gui.waitFor(() -> view.getProjectView().getProject() != null
                && view.getProjectView().getProject().getFile().getName().equals("typed.xlf")));
        assertTrue(Files.readString(new File(Gui.dir, "typed.xlf").toPath()).contains("target-language=\"fr\""));
        StringBuilder seen = new StringBuilder();
        newProjectDialog(text("empty.txt", "Hello."), "");
        // With an empty target language a message appears; Gui.answer presses its OK and collects
        // its text in seen, and join waits until that has happened.
        Gui.answer("OK", seen).join();
        assertTrue(seen.toString().contains("a source and a target language are needed"), seen.toString());
        // A refused dialog writes no project file.
        assertFalse(new File(Gui.dir, "empty.xlf").exists());
    }

    @Test
    void memoryPastTheTrialSizeIsNotSaved() throws Exception {
        StringBuilder units = new StringBuilder();
        // 600 units of the form S i and T i make a memory past the trial size.
        for (int i = 0; i < 600; i++) {
            units.append("<tu><tuv xml:lang=\"en\"><seg>S").append(i).append("</seg></tuv><tuv xml:lang=\"de\"><seg>T")
                    .append(i).append("</seg></tuv></tu>");
        }
        File tmx = text("big.tmx", "<tmx version=\"1.4\"><header srclang=\"en\"/><body>" + units + "</body></tmx>");
        // A fixed modification time lets the end tell whether saving wrote the file at all: 1000
        // still there means nothing was written.
        tmx.setLastModified(1000);
        // Resources > Open memory..., then Document > Save on its tab
        Thread t = Gui.choose(tmx);
        // openMemory is queued with invokeLater rather than run and waited on, because its file
        // chooser stays open until the thread from Gui.choose picks big.tmx; join waits for that
        // thread.
        SwingUtilities.invokeLater(() -> view.getMemoryView().openMemory());
        t.join();
        // The tab appears only once the memory is loaded, so the save below acts on it.
        assertTrue(Gui.waitFor(() -> view.getTabView().tabExists("big.tmx")));
        Gui.run(() -> view.getResourceView().onCurrent(Resource::saveResource));
        assertEquals(1000, tmx.lastModified());
    }

    static String source() throws Exception {
        return Gui.call(() -> view.getSourcePane().getText());
    }

    static String target() throws Exception {
        return Gui.call(() -> view.getTargetPane().getText());
    }

    @Test
    void reviewMovesSavesEditsAndEnds() throws Exception {
        Project p = newProject("review", "One. Two. Three.", 0);
        Gui.run(() -> view.getWorkflowView().start());
        for (String t : new String[]{"Eins.", "Zwei.", "Drei."}) {
            type(t);
            Gui.run(() -> view.getWorkflowView().next(0));
        }
        // the end of the document begins the review at the first unit
        assertTrue(manager().isReview());
        assertEquals("One.", source());
        // From the first unit, review(4) brings up the last one, whose target is Drei.; review(3)
        // then goes back to the second, review(2) on to the third and review(0) to the first, as
        // the asserted sources show.
        Gui.run(() -> view.getWorkflowView().review(4));
        assertEquals("Drei.", target());
        Gui.run(() -> view.getWorkflowView().review(3));
        assertEquals("Two.", source());
        type("Zwo.");
        Gui.run(() -> view.getWorkflowView().review(2));
        assertEquals("Three.", source());
        Gui.run(() -> view.getWorkflowView().review(0));
        assertEquals("One.", source());
        // The Zwo. typed in the second unit was kept in it when review(2) moved away.
        assertEquals("Zwo.", p.units().get(1).getTargetText());
        // Start leaves the review
        Gui.run(() -> view.getWorkflowView().start());
        assertFalse(manager().isReview());
    }

    @Test
    void startingAgainGoesOnTranslating() throws Exception {
        Project p = newProject("again", "One. Two. Three.", 0);
        Gui.run(() -> view.getWorkflowView().start());
        // A second start while already translating does not begin again: the next typed target
        // still goes to the first unit and next moves on to Two.
        Gui.run(() -> view.getWorkflowView().start());
        type("Eins.");
        Gui.run(() -> view.getWorkflowView().next(0));
        assertEquals("Two.", source());
        assertEquals("Eins.", p.units().get(0).getTargetText());
    }

    @Test
    void joinAndDeleteUnits() throws Exception {
        Project p = newProject("join", "A one. B two. C three.", 0);
        Gui.run(() -> view.getWorkflowView().start());
        for (String t : new String[]{"a", "b", "c"}) {
            type(t);
            Gui.run(() -> view.getWorkflowView().next(0));
        }
        // in review at the first unit: its source takes the next one's, the later sources move up
        Gui.run(() -> view.getWorkflowView().join(true));
        assertEquals("A one. B two.", p.units().get(0).getSourceText());
        assertEquals("C three.", p.units().get(1).getSourceText());
        // The emptied slot stays as a third unit with an empty source until its target side is
        // joined as well.
        assertEquals("", p.units().get(2).getSourceText());
        assertEquals("A one. B two.", source());
        // join(false) joins the targets the same way, a and b with a space giving "a b".
        Gui.run(() -> view.getWorkflowView().join(false));
        assertEquals("a b", p.units().get(0).getTargetText());
        // the third unit is now empty on both sides and goes
        assertEquals(2, p.units().size());
        // delete removes the current unit, so the one after it becomes both the first unit and the
        // shown source.
        Gui.run(() -> view.getWorkflowView().delete());
        assertEquals(1, p.units().size());
        assertEquals("C three.", p.units().get(0).getSourceText());
        assertEquals("C three.", source());
    }

    @Test
    void appendAndSkipWhileTranslating() throws Exception {
        Project p = newProject("append", "First. Second. Third. Fourth.", 0);
        Gui.run(() -> view.getWorkflowView().start());
        type("Erst");
        // append(0) while translating joins the next source onto the current one, keeping the
        // typed Erst as the target and leaving three units of four.
        Gui.run(() -> view.getWorkflowView().append(0));
        assertEquals("First. Second.", source());
        assertEquals(3, p.units().size());
        assertEquals("Erst", p.units().get(0).getTargetText());
        Gui.run(() -> view.getWorkflowView().start());
        assertEquals("First. Second.", source());
        // After start, delete moves on to Third. while the first unit still holds Erst, so here it
        // skips the joined unit rather than removing it.
        Gui.run(() -> view.getWorkflowView().delete());
        assertEquals("Third.", source());
        assertEquals("Erst", p.units().get(0).getTargetText());
    }

    @Test
    void foreignXliffStartsInReview() throws Exception {
        Gui.run(() -> manager().endTranslation());
        // An XLIFF made by another tool: unit 1 has a target with a g tag, unit 2 has none.
        File xlf = text("foreign.xlf", "<?xml version=\"1.0\"?><xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">"
                + "<file original=\"a.txt\" source-language=\"en\" target-language=\"fr\" datatype=\"plaintext\" tool-id=\"other\"><body>"
                + "<trans-unit id=\"1\"><source>Hello <g id=\"1\">world</g>.</source><target>Bonjour <g id=\"1\">monde</g>.</target></trans-unit>"
                + "<trans-unit id=\"2\"><source>Bye.</source></trans-unit></body></file></xliff>");
        Gui.call(() -> view.getProjectView().openProject(xlf));
        Gui.run(() -> view.getWorkflowView().start());
        // the review begins at the first unit without a translation
        assertTrue(manager().isReview());
        // The review opens at Bye., the unit without a target.
        assertEquals("Bye.", source());
        type("Au revoir.");
        Gui.run(() -> view.getWorkflowView().review(0));
        // g elements show in the panes as {1}...{/1} markers.
        assertEquals("Hello {1}world{/1}.", source());
        assertEquals("Bonjour {1}monde{/1}.", target());
        Gui.run(() -> view.getProjectView().saveProject());
        // The target typed for unit 2 is written on save with state translated.
        assertTrue(Files.readString(xlf.toPath()).contains("<target state=\"translated\">Au revoir.</target>"));
    }

    @Test
    void automaticProjectIsPretranslatedThenReviewed() throws Exception {
        // The memory is named like the project and pairs The cat sleeps. with its German.
        text("auto.tmx", "<tmx version=\"1.4\"><header srclang=\"en\"/><body><tu><tuv xml:lang=\"en\"><seg>The cat sleeps.</seg></tuv>"
                + "<tuv xml:lang=\"de\"><seg>Die Katze schläft.</seg></tuv></tu></body></tmx>");
        Project p = newProject("auto", "The cat sleeps! Rain falls.", 1);
        Gui.run(() -> view.getWorkflowView().start());
        // The memory's entry fills the first unit although its source ends in !, and Rain falls.,
        // which has no entry, gets a target equal to its source.
        assertEquals("Die Katze schläft.", p.units().get(0).getTargetText());
        assertEquals("Rain falls.", p.units().get(1).getTargetText());
        assertTrue(manager().isReview());
        assertEquals("Review", p.getPhase());
        assertEquals("The cat sleeps!", source());
    }

    @Test
    void autopilotAdvancesByItself() throws Exception {
        newProject("pilot", "One. Two. Three. Four.", 1);
        Gui.run(() -> view.getWorkflowView().start());
        // autopilot is switched on inside Gui.run together with the timer and the first next, and
        // off again in finally so the shared view does not keep advancing in later tests.
        AppPreferences.autopilotDelayFixed = 100;
        Gui.run(() -> {
            manager().setTimer(true);
            AppPreferences.autopilot = true;
            view.getWorkflowView().next(0);
        });
        try {
            // Only one next is called, taking One. to Two.; reaching Four. needs two more moves
            // made by the autopilot itself.
            assertTrue(Gui.waitFor(() -> view.getSourcePane().getText().equals("Four.")));
        } finally {
            AppPreferences.autopilot = false;
        }
    }

    @Test
    void stopAsksRecordsTheDurationAndSaves() throws Exception {
        Project p = newProject("stop", "One. Two.", 0);
        Gui.run(() -> view.getWorkflowView().start());
        type("Eins.");
        StringBuilder asked = new StringBuilder();
        // The answering thread is started before stop so the confirmation is answered with Yes
        // when it appears, and its text is kept in asked.
        Thread t = Gui.answer("Yes", asked);
        Gui.run(() -> view.getWorkflowView().stop());
        t.join();
        assertTrue(asked.toString().contains("Stop current translation?"), asked.toString());
        // Stopping clears the workflow and saves the project, whose XLIFF then holds a duration
        // property.
        assertNull(manager().getWorkflow());
        String xlf = Files.readString(p.getFile().toPath());
        assertTrue(xlf.contains("prop-type=\"duration\""), xlf);
    }

    @Test
    void machineTranslationGoesInWithTagsAndKeepsNonTranslatables() throws Exception {
        // the list is edited in its tab and saved
        Gui.run(() -> view.getResourceView().editNonTranslatables());
        Gui.flush();
        Gui.run(() -> {
            // The non-translatables list opens as the current tab and holds one entry per line.
            TextResource list = (TextResource) view.getTabView().getCurrentResource();
            list.setText("ACME Widget\n");
            list.saveResource();
        });
        Gui.flush();
        Project p = newProject("tags", "Use the ACME Widget {1}now{/1}.", 0);
        Gui.run(() -> view.getWorkflowView().start());
        Gui.run(() -> manager().setAITranslation("Benutze das Acme widget jetzt.", false, 4));
        // The machine text spells the entry Acme widget and has no tags; the target shown keeps
        // the list's ACME Widget and puts the {1}...{/1} pair back, here around the last word with
        // its full stop.
        assertEquals("Benutze das ACME Widget {1}jetzt.{/1}", target());
        // The current unit holds exactly one target element after the machine translation went in.
        assertTrue(Gui.call(() -> p.getCurrentTransUnitXLIFF().getElement().getElementsByTagName("target").getLength()) == 1);
    }

    @Test
    void documentNoteAndStatisticsShowTheProject() throws Exception {
        Project p = newProject("note", "One two three. Four five.", 0);
        Gui.run(() -> view.getWorkflowView().start());
        Gui.run(() -> view.getResourceView().editDocumentNote());
        // The note opens as the current tab and is a TextResource marked as the document note.
        TextResource note = (TextResource) Gui.call(() -> view.getTabView().getCurrentResource());
        assertTrue(note.isDocumentNote());
        Gui.run(() -> note.setText("Client: ACME"));
        Gui.run(() -> note.saveResource());
        Gui.flush();
        Gui.run(() -> view.getProjectView().saveProject());
        // The saved note reaches the XLIFF as a note element once the project is saved too.
        assertTrue(Files.readString(p.getFile().toPath()).contains("<note>Client: ACME</note>"));
        Gui.run(() -> view.getStatisticsView().showStatistics());
        TextResource stats = (TextResource) Gui.call(() -> view.getTabView().getCurrentResource());
        String html = Gui.call(() -> stats.getTextPane().getText());
        // Whitespace is collapsed so the HTML layout does not matter; One two three. Four five.
        // has 5 words.
        assertTrue(html.replaceAll("\\s+", " ").contains("Words </td> <td> 5"), html);
    }

    @Test
    void alignTwoDocumentsIntoMemoryPairs() throws Exception {
        File doc2 = text("al2.txt", "T one. T two. T three. T four.");
        // Kind 2 with a second document, whose sentences are shown as targets to pair with the
        // source's.
        Project p = Gui.project(view, "al", "S one. S two. S three. S four.", doc2, "de", 2);
        Gui.run(() -> view.getWorkflowView().start());
        assertNotNull(view.getTabView().getAlignmentBar());
        // Aligning adds a ninth menu, at index 8, which closeAlignmentUI removes again, leaving 8.
        assertEquals("Alignment", Gui.call(() -> view.getMainMenubar().getMenu(8).getText()));
        assertEquals("S one.", source());
        assertEquals("T one.", target());
        // append(1) joins S two. onto the source; next(0) then shows S three. against T two.
        Gui.run(() -> view.getWorkflowView().append(1));
        assertEquals("S one. S two.", source());
        Gui.run(() -> view.getWorkflowView().next(0));
        assertEquals("S three.", source());
        assertEquals("T two.", target());
        // append(2) joins T three. onto the target; add(1, false) then moves only the source on to
        // S four., and next(2) brings T four. to the target.
        Gui.run(() -> view.getWorkflowView().append(2));
        assertEquals("T two. T three.", target());
        Gui.run(() -> view.getWorkflowView().add(1, false));
        assertEquals("S four.", source());
        Gui.run(() -> view.getWorkflowView().next(2));
        assertEquals("T four.", target());
        Gui.run(() -> view.getWorkflowView().next(0));
        assertTrue(manager().isReview());
        Gui.run(() -> view.getProjectView().saveProject());
        String tmx = Files.readString(p.getMemoryFile().toPath());
        // Three unit elements, counted as in translateSegmentsIntoProjectAndMemory, with the
        // joined segments stored whole.
        assertEquals(3, tmx.split("<tu ").length - 1, tmx);
        assertTrue(tmx.contains("<seg>S one. S two.</seg>") && tmx.contains("<seg>T two. T three.</seg>"), tmx);
        Gui.run(() -> view.getTabView().closeAlignmentUI());
        assertNull(view.getTabView().getAlignmentBar());
        assertEquals(8, Gui.call(() -> view.getMainMenubar().getMenuCount()));
    }

    @Test
    void autoAlignmentGoesToReview() throws Exception {
        File doc2 = text("aa2.txt", "X. Y. Z. W.");
        // Kind 3 aligns by itself and goes straight to review; with three source sentences against
        // four, the third unit's target holds Z. W.
        Project p = Gui.project(view, "aa", "A. B. C.", doc2, "de", 3);
        Gui.run(() -> view.getWorkflowView().start());
        assertTrue(manager().isReview());
        assertTrue(p.autoalign);
        assertEquals("A.", source());
        assertEquals("X.", target());
        assertEquals("Z. W.", p.units().get(2).getTargetText());
        // in review, joining the target side moves the later targets up
        Gui.run(() -> view.getWorkflowView().append(2));
        assertEquals("X. Y.", target());
        // Joining Y. into the first target moves Z. W. from the third unit up to the second.
        assertEquals("Z. W.", p.units().get(1).getTargetText());
        Gui.run(() -> view.getTabView().closeAlignmentUI());
    }

    @Test
    void previewWritesTheTranslatedDocument() throws Exception {
        Project p = newProject("preview", "One. Two.\nThree.", 0);
        Gui.run(() -> view.getWorkflowView().start());
        type("Eins.");
        Gui.run(() -> view.getWorkflowView().next(0));
        type("Zwei.");
        Gui.run(() -> view.getWorkflowView().next(0));
        File out = new File(Gui.dir, "preview.txt");
        assertTrue(Gui.call(() -> manager().previewTransDocument(out.getPath())));
        // Both targets are written in place, the newline between the lines is kept, and Three.,
        // left untranslated, is written as its source.
        assertEquals("Eins. Zwei.\nThree.", Files.readString(out.toPath()));
        assertTrue(Gui.call(() -> view.getTabView().tabExists("preview")));
        // a note as an XLIFF made by another tool holds it
        Gui.run(() -> {
            Element unit = p.units().get(0).getElement();
            // The note is created in the unit's own namespace so it is read as an XLIFF note
            // element.
            unit.appendChild(unit.getOwnerDocument().createElementNS(unit.getNamespaceURI(), "note")).setTextContent("check the number");
        });
        assertTrue(Gui.call(() -> manager().previewTransDocumentWithNotes(out.getPath())));
        // With notes, the note follows the line holding its unit, in brackets on a line of its
        // own.
        assertEquals("Eins. Zwei.\n[check the number]\nThree.", Files.readString(out.toPath()));
    }
}
