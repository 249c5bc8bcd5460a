package translator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The translation workflow from the program's menus' entry points: projects, translation,
 * review, memory and the workflow's parts.
 */
public class WorkflowTest {

    static MainView view;

    @BeforeAll
    static void start() throws Exception {
        view = Gui.start();
    }

    static File text(String name, String content) throws Exception {
        File f = new File(Gui.dir, name);
        Files.writeString(f.toPath(), content);
        return f;
    }

    static Project newProject(String name, String content, int kind) throws Exception {
        File doc = text(name + ".txt", content);
        return Gui.call(() -> view.getProjectView().createProject(doc, null, "en", "de", kind,
                new File(Gui.dir, name + ".xlf")));
    }

    static void type(String target) throws Exception {
        Gui.run(() -> view.getTargetPane().setText(target));
    }

    @Test
    void translateSegmentsIntoProjectAndMemory() throws Exception {
        Project p = newProject("five", "The cat sleeps. The dog barks. A bird sings.\nThe cat sleeps now. Rain falls.", 0);
        Gui.run(() -> view.getWorkflowView().start());
        Gui.flush();
        assertEquals("The cat sleeps.", Gui.call(() -> view.getSourcePane().getText()));
        String[] targets = {"Die Katze schläft.", "Der Hund bellt.", "Ein Vogel singt."};
        for (String t : targets) {
            type(t);
            Gui.run(() -> view.getWorkflowView().next(0));
        }
        assertEquals("The cat sleeps now.", Gui.call(() -> view.getSourcePane().getText()));
        // the earlier, similar segment is offered on the MatchBoard
        assertTrue(Gui.call(() -> view.getMatchBoard().getMatchCount()) > 0);
        Gui.run(() -> view.getMatchBoard().insert(0));
        assertEquals("Die Katze schläft.", Gui.call(() -> view.getTargetPane().getText()));
        Gui.run(() -> view.getProjectView().saveProject());
        String xlf = Files.readString(p.getFile().toPath());
        for (String t : targets) {
            assertTrue(xlf.contains("<target state=\"translated\">" + t + "</target>"), xlf);
        }
        String tmx = Files.readString(p.getMemoryFile().toPath());
        assertTrue(tmx.contains("<seg>Der Hund bellt.</seg>"), tmx);
        assertEquals(3, tmx.split("<tu ").length - 1);
    }
}
