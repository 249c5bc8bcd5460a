/*
 * Handles the network calls for chat completions, audio prompts and text-to-speech. chat and the
 * audio speak method build JSON message lists and post them with a bearer key from AppPreferences,
 * and both return the first choice's text. The audio speak method also stores any returned audio
 * in audioData. The text-to-speech speak method writes the returned MP3 to a temporary file, plays
 * it as an AudioClip and caches the file URI per text, voice and model, so a repeat plays without
 * a request. statusCode is shared by the request methods and read by getError. closeConnection and
 * closeAudioConnection release the streams that the calls leave open.
 */
package translator.ai;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.media.AudioClip;

import translator.AppPreferences;
import translator.LanguageCodes;
import org.json.JSONArray;
import org.json.JSONObject;

/* Interface for X AI
 * Supports contexts and TTS
 */
class GrokAPI {

    /**
     * Endpoint for chat and for the audio prompt. The text-to-speech endpoint follows separately
     * and is used only by the three-argument speak.
     */
    private String SERVICE_URL = "https://api.x.ai/v1/chat/completions";

    // Text-to-speech endpoint
    private String TTS_URL = "https://api.openai.com/v1/audio/speech";

    public static int tokens = 0;
    private BufferedReader input;
    private InputStream audioInput;
    private FileOutputStream audioOutput;
    private javafx.scene.media.AudioClip playSound;
    private File tempSpeechDir;
    private File speechfile;
    /**
     * Maps the concatenated text, voice and model to the URI of an MP3 already written to disk. It
     * is created lazily by speakCache.
     */
    private Map audioPathsMap;
    private String APIKey = "";
    /**
     * Stays -1 until a response code is read. It is reset at the start of each request.
     */
    private int statusCode = -1;
    private String audioData;

    public int getStatusCode() {
        return statusCode;
    }

    public String getAudioData() {
        return audioData;
    }

    /**
     * Send a POST message (as JSON) for speech recognition
     */
    public String speak(String base64, String prompt, int mode, LinkedHashMap<String, String> contexts, boolean audioOutput) throws Exception {
        // Posts recorded audio, plus an optional text prompt, as a user message and returns the
        // reply text or, when audio comes back, its transcript. This call uses the ChatGPT key.
        statusCode = -1;
        APIKey = AppPreferences.chatGPTAPIKey;
        if (APIKey == null || APIKey.length() == 0) {
            throw new RuntimeException("Please set ChatGPT API key");
        }
        // Cleared first so that audio from an earlier call is never returned with this reply.
        audioData = null;
        base64 = JSONObject.quote(base64);

        String p = "";
        // The prompt part ends with a comma because it is spliced in directly before the
        // input_audio part of the same content array.
        if (prompt != null) {
            p = JSONObject.quote(prompt);
            p = "{ \"type\": \"text\", \"text\": " + p + " },";
        }

        StringBuilder context = new StringBuilder();
        String systemContext = "";
        // The {source} and {target} placeholders are filled from LanguageCodes. For example,
        // "Translate {source} to {target}" with French and English becomes "Translate French to
        // English". The filled text is added to the context builder whatever the mode, but the
        // builder is sent only in mode 0.
        if (AppPreferences.chatGPTPromptSystem.length() > 0) {
            String s = AppPreferences.chatGPTPromptSystem.replace("{source}", LanguageCodes.sourceLanguage); 
            systemContext = s.replace("{target}", LanguageCodes.targetLanguage);
            context.append(systemContext);
            systemContext = JSONObject.quote(systemContext);
        }   
        String assistantContext = "";
        // The assistant prompt is used only in mode 0. It is joined to the system prompt with a
        // newline when both exist.
        if (AppPreferences.chatGPTPromptAssistant.length() > 0 && mode == 0) {
            String s = AppPreferences.chatGPTPromptAssistant.replace("{source}", LanguageCodes.sourceLanguage);
            assistantContext = s.replace("{target}", LanguageCodes.targetLanguage);
            if (context.length() > 0) {
                context.append("\n");
            }
            context.append(assistantContext);
            assistantContext  = JSONObject.quote(assistantContext);
        }  

        String a;
        String u;
        StringBuilder roles = new StringBuilder();

        // Mode 3 sends only the values of history entries whose keys start with "#", each as an
        // assistant message. Mode 0 sends the combined prompt, and mode 1 sends a fixed edit
        // instruction. Any other mode, or mode 0 with no prompts, adds no extra messages.
        if (mode == 3 && contexts != null) {
            for (Map.Entry<String, String> entry : contexts.entrySet()) {
                u = entry.getKey();
                if (u.startsWith("#")) {
                    a = entry.getValue();
                    a = JSONObject.quote(a);
                    roles.append(", {\"role\": \"assistant\", \"content\": " + a + "}");
                }
            }
        } else if (mode == 0 && context.length() > 0) {
            a = JSONObject.quote(context.toString());          
            roles.append(", {\"role\": \"assistant\", \"content\": " + a + "}");  
        } else if (mode == 1) {
            String s = "Please change the user's text content as specified in the provided input audio. Respond with the changed text only. Don't say what you have done to the text.";
            a = JSONObject.quote(s);
            roles.append(", {\"role\": \"assistant\", \"content\": " + a + "}"); 
        }

        String modality;
        // Requesting audio adds the audio modality with a fixed voice and WAV format. The reply
        // then carries audio data and a transcript instead of plain content.
        if (audioOutput) {
            modality = "\"modalities\": [\"text\", \"audio\"]," 
                + "\"audio\": { \"voice\": \"shimmer\", \"format\": \"wav\" },";
        } else {
            modality = "\"modalities\": [\"text\"],";
        }

        // Each roles entry begins with a comma, so the entries are appended after the single user
        // message without further separators.
        String s = "{" 
                + "\"model\": \"gpt-4o-mini-audio-preview\","
                + modality
                + "\"messages\": [" 
                    + "{" 
                        + "\"role\": \"user\","
                        + "\"content\": "
                        + "[" + p + "{ \"type\": \"input_audio\", \"input_audio\": { \"data\": " + base64 + ", \"format\": \"wav\" }}"
                        + "]"
                    + "}"
                + roles.toString()
                + "]}";
                
        HttpURLConnection con = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(30000);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", "Bearer " + APIKey);
        con.setDoOutput(true);
        con.getOutputStream().write(s.getBytes("UTF-8"));

        // The status is read before the body, so getError can describe the failure even when
        // reading the body throws.
        statusCode = con.getResponseCode();
        String enc = con.getContentEncoding();
        if (enc == null) {
            enc = "UTF-8";
        }        
        // HttpURLConnection throws here when the status is an error, so the JSON parsing below
        // runs only for successful responses.
        InputStream is = con.getInputStream();
        input = new BufferedReader(new InputStreamReader(is, enc));
        String content;
        String output;
        // The lines are joined without separators, which JSON parsing tolerates. An empty body
        // makes get() throw NoSuchElementException.
        output = input.lines().reduce((acc, line) -> acc + line).get();
        JSONObject response = new JSONObject(output);
        JSONArray jarr = response.getJSONArray("choices");
        JSONObject choiceObject = jarr.getJSONObject(0);
        JSONObject messageObject = choiceObject.getJSONObject("message");
        // When audio is present, the base64 data is kept for getAudioData and the transcript is
        // returned instead of the content.
        if (messageObject.has("audio")) {
            JSONObject audioObject = messageObject.getJSONObject("audio");
            if (audioObject.has("data")) {
                String data = audioObject.getString("data");
                if (data != null) {
                    audioData = data;
                } 
            }
            content = audioObject.getString("transcript");
        } else {
            content = messageObject.getString("content");
        }
        return content;
    }

    /**
     * Send a POST message (as JSON) to Grok and get back the content of the response
     */
    public String chat(String text, Context context, boolean chatMode) throws Exception {
        // Builds a model and messages body, posts it with the Grok key and returns the first
        // choice's message content.
        statusCode = -1;
        text = JSONObject.quote(text);
        APIKey = AppPreferences.grokGPTAPIKey;
        String model;
        // An empty model preference falls back to the built-in default.
        if (AppPreferences.grokGPTModel.length() > 0) {
            model = AppPreferences.grokGPTModel;
        } else { // This is the default for Grok
            model = "grok-4-fast-reasoning";
        }
        if (APIKey == null || APIKey.length() == 0) {
            throw new RuntimeException("Please set Grok API key");
        }
        StringBuilder sb = new StringBuilder("{\"model\": \"" + model + "\", \"messages\": [\n");
        String a;
        String u;
        String tc;
        if (chatMode) {
            // Add chat history if any
            LinkedHashMap<String, String> contexts = context.getChatContexts();
            for (Map.Entry<String, String> entry : contexts.entrySet()) {
                u = entry.getKey();
                a = entry.getValue();
                // As in the other chat paths, keys starting with "#" send only their assistant
                // value and no user turn.
                if (!u.startsWith("#")) {
                    u = JSONObject.quote(u);
                    sb.append("{\"role\": \"user\", \"content\": " + u + "},\n");
                }
                a = JSONObject.quote(a);
                sb.append("{\"role\": \"assistant\", \"content\": " + a + "},\n");
            }
            // Add the text of the current message
            sb.append("{\"role\": \"user\", \"content\": " + text + "}");
            // The chat context, when present, is sent as an assistant message after the current
            // user message and closes the array.
            String ctx = context.getChatContext();
            if (ctx != null) {
                ctx = JSONObject.quote(ctx);
                sb.append(",\n{\"role\": \"assistant\", \"content\": " + ctx + "}]}");
            } else {
                sb.append("]}");
            }
        } else {    // Translation mode
            // Any of these flags sends the instruction prompt alone as the only message.
            if (context.hasUserInstruction() || context.isFuzzyMatchCorrection() || context.isAACorrection()) {
                String instructionPrompt = context.getInstructionPrompt();
                a = JSONObject.quote(instructionPrompt);
                sb.append("{\"role\": \"user\", \"content\": " + a + "}]}");
            } else {
                // Build the context, if any
                tc = context.getTranslationContext();
                // A non-empty translation context is sent as an assistant message before the user
                // text.
                if (!tc.isEmpty()) {
                    a = JSONObject.quote(tc);
                    sb.append("{\"role\": \"assistant\", \"content\": " + a + "},\n");
                }
                // Add the text to translate
                sb.append("{\"role\": \"user\", \"content\": " + text + "}]}");
            }
        }	// End if translation mode
        String s = sb.toString();
        HttpURLConnection con = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(30000);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", "Bearer " + APIKey);
        con.setDoOutput(true);
        con.getOutputStream().write(s.getBytes("UTF-8"));

        statusCode = con.getResponseCode();
        String enc = con.getContentEncoding();
        if (enc == null) {
            enc = "UTF-8";
        }        
        InputStream is = con.getInputStream();
        input = new BufferedReader(new InputStreamReader(is, enc));
        String outputString;
        outputString = input.lines().reduce((acc, line) -> acc + line).get();
        JSONObject response = new JSONObject(outputString);
        JSONArray jarr = response.getJSONArray("choices");
        JSONObject choiceObject = jarr.getJSONObject(0);
        JSONObject messageObject = choiceObject.getJSONObject("message");
        return messageObject.getString("content");
    }

    /**
     * Plays the cached file for the key and returns true, or returns false when the key has not
     * been spoken before.
     */
    private boolean speakCache(String s) {
        if (audioPathsMap == null) {
            audioPathsMap = new HashMap<String, String>();
        } 
                
        String uri = (String)audioPathsMap.get(s);
        if (uri != null) {
            playSound = new javafx.scene.media.AudioClip(uri);
            playSound.play();
            return true;
        }
        return false;
    }

    /**
     * Stops any clip that is playing, then plays the speech for the text from the cache or from a
     * new request.
     */
    public void speak(String text, String voice, String model) throws Exception {
        if (playSound != null && playSound.isPlaying()) {
            playSound.stop();
        }  
        // The key is plain concatenation. For example, text "hi", voice "alloy" and model "tts-1"
        // give "hialloytts-1".
        String key = text + voice + model;
        if (speakCache(key)) return;

        text = JSONObject.quote(text);
        String s = "{"
                + "\"model\": \"" + model + "\", "     
                + "\"input\": " + text + ", "
                + "\"voice\": \"" + voice + "\""
                + "}";
        HttpURLConnection con = (HttpURLConnection) new URL(TTS_URL).openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(30000);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", "Bearer " + AppPreferences.chatGPTAPIKey);
        con.setDoOutput(true);
        con.getOutputStream().write(s.getBytes("UTF-8"));
        int response = con.getResponseCode();
        if (response == HttpURLConnection.HTTP_OK) {
            audioInput = con.getInputStream();
            // Temporary MP3 files are placed in the project directory. That directory is read once
            // and reused on later calls.
            if (tempSpeechDir == null) {
                tempSpeechDir = new File(AppPreferences.projectDirectory);
            }
            // Create a temporary file to hold the MP3 data
            speechfile = File.createTempFile("speech", ".mp3", tempSpeechDir);
            speechfile.deleteOnExit();
            audioOutput = new FileOutputStream(speechfile);

            // Copy the bytes from the URL InputStream to the file OutputStream
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = audioInput.read(buffer)) != -1) {
                audioOutput.write(buffer, 0, bytesRead);
            }
            // audioPathsMap is non-null here because speakCache created it earlier in this call,
            // so the put that follows can store the URI safely.
            String uri = speechfile.toURI().toURL().toString();
            playSound = new javafx.scene.media.AudioClip(uri);
            playSound.play();
            // Add uri to cache
            audioPathsMap.put(key, uri);
        } else {
        	String m;
        	// A 429 gets its own message. Every other non-200 code is reported by number, and an
        	// exception is thrown after the code is printed.
        	if (response == 429) {
        		m = "Connection error 429 - too many requests in a short period of time.";
        	} else {
        		m = "Connection error " + response;
        	}
        	System.out.println("Error: " + response);
            throw new Exception(m);
        }
    }

    void closeConnection() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the response stream and the file stream that the speech speak method leaves open.
     * Both are attempted in one try, so a failure on the first skips the second.
     */
    void closeAudioConnection() {
        try {
            if (audioInput != null) {
                audioInput.close();
            }
            if (audioOutput != null) {
                audioOutput.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null after a 200. A known code gets a prefixed message, for example "Grok API
     * message: a rate limit has been hit." for 429. Any other code gives "Grok API error" followed
     * by the number, and -1 gives null.
     */
    public String getError() {
        String e = null;
        if (statusCode == 200) {
            return e;
        } else if (statusCode != -1) {
            e = "Grok API message: ";
        }
        if (statusCode == 400) {
            e += "there was an issue with the format or content of your request.";
        } else if (statusCode == 401) {
            e += "there’s an issue with your API key.";
        } else if (statusCode == 403) {
            e += "your API key does not have permission to use the specified resource.";
        } else if (statusCode == 404) {
            e += "the requested resource was not found.";
        } else if (statusCode == 413) {
            e += "request exceeds the maximum allowed number of bytes";
        } else if (statusCode == 429) {
            e += "a rate limit has been hit.";
        } else if (statusCode == 500) {
            e += "an unexpected error has occurred internal to Grok AI systems.";
        } else if (statusCode == 529) {
            e += "Grok API is temporarily overloaded.";
        } else if (statusCode != -1) {
            e = "Grok API error " + Integer.toString(statusCode);
        }
        return e;
    }
}
