package translator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Word review round trip: a project's units exported into the review template, a target
 * edited in Word, the review imported back into the project.
 */
public class WordReviewTest {

    static MainView view;

    @BeforeAll
    static void start() throws Exception {
        view = Gui.start();
    }

    static WorkflowManager manager() {
        return view.getWorkflowView().getWorkflowManager();
    }

    /* a new project, its sentences translated with the targets given */
    static Project translated(String name, String text, String... targets) throws Exception {
        Project p = Gui.project(view, name, text, null, "de", 0);
        Gui.run(() -> view.getWorkflowView().start());
        for (String t : targets) {
            Gui.run(() -> view.getTargetPane().setText(t));
            Gui.run(() -> view.getWorkflowView().next(0));
        }
        return p;
    }

    /* the review document of the project, with the target of row r set to text */
    static String exported(String name, int r, String text) throws Exception {
        String path = new File(Gui.dir, name + ".docx").getPath();
        assertTrue(Gui.call(() -> manager().exportSegmentsToWord(path, true)));
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(path))) {
            XWPFTable table = doc.getTables().get(0);
            assertEquals("Notes", table.getRow(0).getCell(3).getText());
            table.getRow(r).getCell(2).removeParagraph(0);
            table.getRow(r).getCell(2).addParagraph().createRun().setText(text);
            try (FileOutputStream out = new FileOutputStream(path)) {
                doc.write(out);
            }
        }
        return path;
    }

    @Test
    void reviewedTargetsComeBackIntoTheProject() throws Exception {
        Project p = translated("round", "The cat sleeps. The dog {1}barks{/1}.", "Die Katze schläft.", "Der Hund {1}bellt{/1}.");
        String path = exported("round", 2, "Der Hund {1}kläfft{/1}.");
        // the review is at the first unit; the second one's new target goes into the project's file
        assertTrue(Gui.call(() -> manager().importSegmentsFromWord(path)));
        String xlf = Files.readString(p.getFile().toPath());
        assertTrue(xlf.contains("Der Hund <g id=\"1\">kläfft</g>.</target>"), xlf);
        assertTrue(xlf.contains(">Die Katze schläft.</target>"), xlf);
        // the unit in the editors shows its reviewed target, and moving on keeps it
        String first = exported("round", 1, "Die Katze ruht.");
        assertTrue(Gui.call(() -> manager().importSegmentsFromWord(first)));
        assertEquals("Die Katze ruht.", Gui.call(() -> view.getTargetPane().getText()));
        Gui.run(() -> view.getWorkflowView().review(2));
        assertEquals("Die Katze ruht.", p.units().get(0).getTargetText());
    }

    @Test
    void aReviewOfAnotherProjectChangesNothing() throws Exception {
        translated("other", "Good morning.", "Guten Morgen.");
        String path = exported("other", 1, "Moin.");
        Project p = translated("mine", "Good night.", "Gute Nacht.");
        // the row has the unit's ID but not its source
        assertTrue(Gui.call(() -> manager().importSegmentsFromWord(path)));
        assertEquals("Gute Nacht.", p.units().get(0).getTargetText());
    }
}
