package translator.ai;

import static translator.Gui.find;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import translator.AppPreferences;
import translator.GlossaryResource;
import translator.Gui;
import translator.ResourceView;

/* Translate with each engine (13 AI requests of the session's 15) */
public class AITranslateTest extends AISupport {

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

    @Test
    void translateWithEachEngineSendsGlossaryPostsAndTransfers() throws Exception {
        GlossaryResource g = glossary();
        AppPreferences.chatGPTGlossary = "cars";
        project("engines", "The engine is cold.");
        String[][] engines = {{"Claude", AppPreferences.claudeGPTModel}, {"Gemini", AppPreferences.geminiGPTModel},
            {"Mistral", AppPreferences.mistralGPTModel}, {"DeepSeek", AppPreferences.deepSeekGPTModel},
            {"Grok", AppPreferences.grokGPTModel}, {"ChatGPT", AppPreferences.chatGPTModel}};
        AbstractButton translate = (AbstractButton) field(linguist(), "translateButton");
        int before = ResourceView.AICount;
        Gui.run(translate::doClick);
        assertTrue(Gui.waitFor(() -> ResourceView.AICount == before + 1));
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
}
