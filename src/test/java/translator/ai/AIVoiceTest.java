package translator.ai;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import translator.AppPreferences;
import translator.Gui;
import translator.audio.VoiceCapture;

/* A5: talk to AI and speak replies, and the recording itself (1 AI request of the session's 15) */
public class AIVoiceTest extends AISupport {

    @Test
    void talkToAIAndSpeakTheReply() throws Exception {
        AppPreferences.chatGPTSpeak = 1;
        Gui.run(() -> rv.speakToAI());
        assertTrue(Gui.waitFor(VoiceCapture::isRunning));
        Thread.sleep(500);
        Gui.run(() -> rv.speakToAI());
        assertTrue(Gui.waitFor(() -> chat().matches("(?s)\\[gpt-audio-mini\\] Heard \\d+\\.\\d s of audio\\s*")), chat());
        File[] before = new File(AppPreferences.projectDirectory).listFiles((d, n) -> n.startsWith("speech"));
        Gui.run(() -> rv.speak("Good morning"));
        assertTrue(Gui.waitFor(() -> {
            File[] now = new File(AppPreferences.projectDirectory).listFiles((d, n) -> n.startsWith("speech"));
            return now.length == before.length + 1 && java.util.Arrays.stream(now).anyMatch(x -> x.length() == 144 * 2 * 12);
        }));
        // a speech file that cannot be played shows the player's error in the pane
        String heard = chat();
        Thread.sleep(500);
        assertEquals(heard, chat());
    }

    @Test
    void recordingIsAWavFileThatPlays() throws Exception {
        String[] wav = new String[1];
        Thread t = new Thread(() -> wav[0] = VoiceCapture.captureMic());
        t.start();
        assertTrue(Gui.waitFor(VoiceCapture::isRunning), "no microphone: .ci/run starts a sound server with one");
        Thread.sleep(300);
        VoiceCapture.stopCapture();
        t.join(5000);
        assertFalse(VoiceCapture.isRunning());
        assertNotNull(wav[0]);
        byte[] bytes = Base64.getDecoder().decode(wav[0]);
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes));
        assertEquals(24000f, in.getFormat().getSampleRate());
        assertEquals(1, in.getFormat().getChannels());
        assertEquals(16, in.getFormat().getSampleSizeInBits());
        assertTrue(in.getFrameLength() > 0);
        assertEquals(44 + 2 * in.getFrameLength(), bytes.length);
        long start = System.nanoTime();
        VoiceCapture.playAIResponse(wav[0]);
        // played to the sound device, not dropped
        assertTrue((System.nanoTime() - start) / 1e9 > 0.5 * in.getFrameLength() / 24000.0);
    }
}
