package translator.ai;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import translator.AppPreferences;
import translator.Gui;
import translator.audio.VoiceCapture;

/* Talk to AI and speak replies (1 AI request of the session's 15) */
public class AIVoiceTest extends AISupport {

    @Test
    void talkToAIAndSpeakTheReply() throws Exception {
        // the default voice setting, Amazon Polly's, which this copy has not, speaks nothing
        AppPreferences.chatGPTSpeak = 0;
        Gui.run(() -> rv.speak("Hello"));
        Thread.sleep(1000);
        assertEquals(0, (int) field(linguist(), "speakCount"));
        AppPreferences.chatGPTSpeak = 1;
        Gui.run(() -> rv.speakToAI());
        assertTrue(Gui.waitFor(VoiceCapture::isRunning));
        Thread.sleep(500);
        Gui.run(() -> rv.speakToAI());
        assertTrue(Gui.waitFor(() -> chat().matches("(?s)\\[gpt-audio-mini\\] Heard \\d+\\.\\d s of audio\\s*")), chat());
        File[] before = new File(AppPreferences.projectDirectory).listFiles((d, n) -> n.startsWith("speech"));
        Gui.run(() -> rv.speak("Good morning"));
        assertTrue(Gui.waitFor(() -> new File(AppPreferences.projectDirectory).listFiles((d, n) -> n.startsWith("speech")).length
                == before.length + 1));
        // the speech is played without a message in the pane
        String heard = chat();
        Thread.sleep(500);
        assertEquals(heard, chat());
    }
}
