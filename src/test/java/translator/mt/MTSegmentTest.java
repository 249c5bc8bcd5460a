package translator.mt;

import static translator.Gui.all;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import translator.AppPreferences;
import translator.Gui;
import translator.MT;
import translator.Resource;
import translator.tmx.Memory;

/* Each new segment and a project's units machine-translated (4 MT requests, 6 for the memories and 4 for the autopilot: 14 of the session's 15) */
public class MTSegmentTest extends MTSupport {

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
        Bing bing = engine(Bing.class);
        assertShows(engine(DeepL.class), "[DE] Birds sing.");
        assertShows(bing, "[DE] Birds sing.");
        popup(engine(DeepL.class), "Create TMX memory");
        File tmx = new File(Gui.dir, "m2-MT.tmx");
        assertTrue(Gui.waitFor(tmx::exists));
        String s = Files.readString(tmx.toPath());
        assertTrue(s.contains("[DE] Birds sing.") && s.contains("[DE] Rain falls."), s);
        assertNotNull(engine(Memory.class));
        // Microsoft Translator's memory; its link still transfers the segment's translation
        popup(bing, "Create TMX memory");
        assertTrue(Gui.waitFor(new File(Gui.dir, "m2-MT2.tmx")::exists));
        JEditorPane pane = (JEditorPane) bing.getMTPane();
        Gui.run(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, "transfer")));
        assertEquals("[DE] Birds sing.", Gui.call(() -> view.getTargetPane().getText()));
    }

    @Test
    void autopilotGoesOnWhenASearchIsOvertaken() throws Exception {
        // the same sentence twice, so the last segment's replies come from the cache
        project("m3", "Rain falls. Rain falls.", "de", 1);
        assertShows(engine(DeepL.class), "[DE] Rain falls.");
        assertShows(engine(Bing.class), "[DE] Rain falls.");
        AppPreferences.autopilot = true;
        try {
            // on the last segment the autopilot's timer starts once every engine's search is done,
            // the overtaken ones too
            Gui.run(() -> {
                view.getWorkflowView().next(0);
                rv.translate("Rain falls.");
            });
            assertTrue(Gui.waitFor(view.getWorkflowView().getWorkflowManager()::stopTimer));
        } finally {
            AppPreferences.autopilot = false;
        }
    }
}
