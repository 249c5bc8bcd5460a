package translator.audio;

// PLACEHOLDER
public class VoiceCapture {
    public static boolean isRunning() { return false; }
    public static String captureMic() { return null; }
    public static void stopCapture() {}
    public static void playAIResponse(String base64Audio) throws Exception {}
}
