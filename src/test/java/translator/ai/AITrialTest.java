package translator.ai;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import translator.Gui;
import translator.ResourceView;

/* The trial limit, in a session (JVM) of its own that starts at no request */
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
}
