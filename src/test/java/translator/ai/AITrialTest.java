package translator.ai;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import translator.AppPreferences;
import translator.Gui;
import translator.ResourceView;

/* The trial limits, in a session (JVM) of its own that starts at no request */
public class AITrialTest extends AISupport {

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
    void spokenSegmentsStayLimitedWhenCTLinguistOpensAgain() throws Exception {
        AppPreferences.chatGPTSpeak = 1;
        for (int i = 1; i <= 15; i++) {
            int n = i;
            Gui.run(() -> rv.speak("Word " + n));
            assertTrue(Gui.waitFor(() -> (int) field(linguist(), "speakCount") == n));
        }
        // the tab closed and opened again is the same CT Linguist, with its count
        Gui.run(() -> linguist().closeResource());
        Gui.run(() -> rv.openCTLinguist());
        Gui.run(() -> rv.speak("Word 16"));
        assertTrue(chat().contains("limit of 15 spoken segments has been reached"), chat());
    }
}
