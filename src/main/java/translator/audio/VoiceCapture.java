package translator.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The voice prompts of the AI assistant: records the microphone into a WAV file, and plays the
 * spoken replies. One recording runs at a time.
 */
public class VoiceCapture {

    /* 24 kHz, 16-bit, mono, signed little-endian PCM */
    private static final AudioFormat FORMAT = new AudioFormat(24000f, 16, 1, true, false);

    /* the microphone line while a recording runs, else null */
    private static volatile TargetDataLine line;

    public static boolean isRunning() {
        return line != null;
    }

    /**
     * Records the microphone until stopCapture() is called, on the calling thread, and returns the
     * recording as a base64 WAV file; null when there is no microphone or nothing was recorded.
     */
    public static String captureMic() {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
        if (!AudioSystem.isLineSupported(info)) {
            return null;
        }
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        TargetDataLine mic;
        try {
            mic = (TargetDataLine) AudioSystem.getLine(info);
            mic.open(FORMAT);
        } catch (LineUnavailableException ex) {
            Logger.getLogger(VoiceCapture.class.getName()).log(Level.WARNING, null, ex);
            return null;
        }
        mic.start();
        line = mic;
        byte[] buffer = new byte[4800];
        // stopCapture() ends the loop; the tenth of a second being read is kept
        while (line == mic) {
            int n = mic.read(buffer, 0, buffer.length);
            pcm.write(buffer, 0, n);
        }
        mic.stop();
        mic.close();
        if (pcm.size() == 0) {
            return null;
        }
        byte[] data = pcm.toByteArray();
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(data), FORMAT,
                data.length / FORMAT.getFrameSize());
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        try {
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, wav);
        } catch (IOException ex) {
            Logger.getLogger(VoiceCapture.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return Base64.getEncoder().encodeToString(wav.toByteArray());
    }

    /* ends the recording; captureMic() then returns it */
    public static void stopCapture() {
        line = null;
    }

    /* plays a base64 WAV file and returns when it has been played */
    public static void playAIResponse(String base64Audio) throws Exception {
        byte[] wav = Base64.getDecoder().decode(base64Audio);
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            AudioFormat format = in.getFormat();
            SourceDataLine out = AudioSystem.getSourceDataLine(format);
            out.open(format);
            out.start();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.drain();
            out.close();
        }
    }
}
