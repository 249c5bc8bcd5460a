/*
 * Sends requests to chat-completion and text-to-speech web services by building JSON bodies
 * through string concatenation, posting them with HttpURLConnection and reading the reply. The
 * audio-prompt speak and chat each return the message text of the first choice, while the
 * three-argument speak plays the returned MP3 and caches its file location. Every request method
 * shares the statusCode field: it is reset to -1 first and then set to the HTTP status, so callers
 * should read getStatusCode or getError after a call. The response reader and the audio streams
 * stay in fields so that closeConnection and closeAudioConnection can release them afterwards.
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

class MistralAPI {
	private String SERVICE_URL = "https://api.mistral.ai/v1/chat/completions";
    private String TTS_URL = "https://api.openai.com/v1/audio/speech";
    public static int tokens = 0;
	/**
	 * Reader over the most recent chat or audio-prompt response body, kept so closeConnection can
	 * close it.
	 */
	private BufferedReader input;
	private InputStream audioInput;
	private FileOutputStream audioOutput;
	private AudioClip playSound;
	private File speechfile;
	private File tempSpeechDir;
	/**
	 * Maps the text+voice+model key to the file URI of speech already generated; it is created
	 * lazily in speakCache.
	 */
	private Map audioPathsMap;

	private String APIKey = ""; // API key of the current request
	/**
	 * -1 means no HTTP response has been received for the current request, and getError then
	 * returns null.
	 */
	private int statusCode = -1;
	/**
	 * Base64 audio from the last audio-prompt reply; it is reset to null on each such call, so it
	 * stays null after a text-only reply.
	 */
	private String audioData;
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getAudioData() {
		return audioData;
	}
	
	/**
	 * Sends base64 WAV audio plus an optional text prompt as the user message. The mode chooses
	 * the assistant messages that follow it: mode 3 replays the values of contexts whose keys
	 * start with "#", mode 0 sends the system and assistant preference text, and mode 1 sends a
	 * fixed edit instruction. Returns the transcript or content.
	 */
	public String speak(String base64, String prompt, int mode, LinkedHashMap<String,String> contexts, boolean audioOutput) throws Exception {
		// Reset before the key check, so a missing key leaves -1 and getError reports nothing.
		statusCode = -1;

		APIKey = AppPreferences.chatGPTAPIKey;
		if (APIKey == null || APIKey.length() == 0) {
			throw new RuntimeException("Please set ChatGPT API key");
		}
		audioData = null;
		
		// quote wraps the value in double quotes and escapes it, so it can be spliced in directly
		// as a JSON string value.
		base64 = JSONObject.quote(base64);
		String p = "";
		if (prompt != null) {
			p = JSONObject.quote(prompt);
			// The trailing comma is there because the audio part follows in the same content
			// array; with a null prompt, audio is the only part.
			p = "{ \"type\": \"text\", \"text\": " + p + " },";
		}

        StringBuilder context = new StringBuilder();
		String systemContext = "";
		if (AppPreferences.chatGPTPromptSystem.length() > 0) {
			String s = AppPreferences.chatGPTPromptSystem.replace("{source}", LanguageCodes.sourceLanguage);
			systemContext = s.replace("{target}", LanguageCodes.targetLanguage);
			context.append(systemContext);
			systemContext = JSONObject.quote(systemContext);
		}

		String assistantContext = "";
		// The assistant preference is used only in mode 0 and is joined after the system text with
		// a newline, so "A" and "B" become "A\nB".
		if (AppPreferences.chatGPTPromptAssistant.length() > 0 && mode == 0) {
			String s = AppPreferences.chatGPTPromptAssistant.replace("{source}", LanguageCodes.sourceLanguage);
			assistantContext = s.replace("{target}", LanguageCodes.targetLanguage);
			if (context.length() > 0) context.append("\n");
			context.append(assistantContext);
			assistantContext = JSONObject.quote(assistantContext);
		}

		StringBuilder roles = new StringBuilder();
		// Each roles entry begins with a comma because it is appended right after the closing
		// brace of the user message object.
		if (mode == 3 && contexts != null) { // replay the earlier assistant replies
                for (Map.Entry<String,String> entry : contexts.entrySet()) {
                    String u = entry.getKey();
                    if (u.startsWith("#")) {
                        String a = entry.getValue();
                        a = JSONObject.quote(a);
                        roles.append(", {\"role\": \"assistant\", \"content\": "+a+"}");
                    }
                }
        } else if (mode == 0 && context.length() > 0) {
           String a =  JSONObject.quote(context.toString());
           roles.append(", {\"role\": \"assistant\", \"content\": "+a+"}");
        } else if (mode == 1) {
            String s = "Please change the user's text content as specified in the provided input audio. Respond with the changed text only. Don't say what you have done to the text.";
            String a =  JSONObject.quote(s);
            roles.append(", {\"role\": \"assistant\", \"content\": "+a+"}");
        }

		String modality;
		// With audioOutput set, the reply also carries WAV audio in the shimmer voice, which is
		// captured into audioData below.
		if (audioOutput) {
			modality = "\"modalities\": [\"text\", \"audio\"],"+
           "\"audio\": { \"voice\": \"shimmer\", \"format\": \"wav\" },";
		} else {
			modality = "\"modalities\": [\"text\"],";
		}

		String s = "{"+
           "\"model\": \"gpt-4o-mini-audio-preview\","+
           modality+
           "\"messages\": [{"+
           "\"role\": \"user\","+
            "\"content\": ["+p+
            "{ \"type\": \"input_audio\", \"input_audio\": { \"data\": "+base64+", \"format\": \"wav\" }}"+
            "]}"+ roles.toString()+"]}";
			
        HttpURLConnection con = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
        con.setConnectTimeout(10 * 1000); //10 sec
	    con.setReadTimeout(30 * 1000); // 30 sec timeout
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Authorization", "Bearer " + APIKey);
        con.setDoOutput(true);
        con.getOutputStream().write(s.getBytes("UTF-8"));
        // statusCode is recorded before getInputStream, which throws an IOException for error
        // statuses, so getError can still explain the failure.
        statusCode = con.getResponseCode();
        // The Content-Encoding header is used as the charset, defaulting to UTF-8 when absent.
        String enc = con.getContentEncoding();
		if (enc == null) {
			enc = "UTF-8";
		}

		InputStream is = con.getInputStream();
		input =
			new BufferedReader(new InputStreamReader(is, enc));
		// Lines are joined without separators, which JSON tolerates; an empty body makes get()
		// throw NoSuchElementException.
		String output = input.lines().reduce((a, b) -> a + b).get();

		JSONObject response = new JSONObject(output);
		JSONArray jarr = response.getJSONArray("choices");
		JSONObject choiceObject = jarr.getJSONObject(0);
		JSONObject messageObject = choiceObject.getJSONObject("message");
		String transcript;
		// When the reply carries audio, the text comes from the audio transcript instead of the
		// message content.
		if (messageObject.has("audio")) {
			JSONObject audioObject = messageObject.getJSONObject("audio");
			if (audioObject.has("data")) {
				String data = audioObject.getString("data");
				if (data != null) {
					audioData = data;
				}
			}
			transcript = audioObject.getString("transcript");
		} else {
			transcript = messageObject.getString("content");
		}
		return transcript;
	}

	/**
	 * Builds a Mistral chat request with the configured key and model, falling back to
	 * mistral-small-latest when the model preference is empty, and returns the first choice's
	 * content.
	 */
	public String chat(String text, Context context, boolean chatMode) throws Exception {
		String model;
		statusCode = -1;
		
		text = JSONObject.quote(text); // escape special control characters

		APIKey = AppPreferences.mistralGPTAPIKey;
		if (AppPreferences.mistralGPTModel.length() > 0) {
			model = AppPreferences.mistralGPTModel;
		} else {
			model = "mistral-small-latest";
		}

		if (APIKey == null || APIKey.length() == 0) {
			throw new RuntimeException("Please set Mistral API key");
		}
		StringBuilder sb = new StringBuilder("{\"model\": \""+model+"\", \"messages\": [\n");

		// In chat mode each history entry becomes a user and assistant pair, except that keys
		// starting with "#" add only the assistant reply; for example, {"hi":"hello","#x":"note"}
		// gives user hi, assistant hello, assistant note, then the new user text.
		if (chatMode) {
			LinkedHashMap<String,String> contexts = context.getChatContexts();
			for (Map.Entry<String,String> entry : contexts.entrySet()) {
				String u = entry.getKey();
				String a = entry.getValue();

				if (!u.startsWith("#")) {
					u = JSONObject.quote(u);
					sb.append("{\"role\": \"user\", \"content\": "+u+"},\n");
				}
				a = JSONObject.quote(a);
				sb.append("{\"role\": \"assistant\", \"content\": "+a+"},\n");
			}
			sb.append("{\"role\": \"user\", \"content\": "+text+"}");
			String ctx = context.getChatContext();
			// The optional system context is placed after the user message, as the last element of
			// the array.
			if (ctx != null) {
				ctx = JSONObject.quote(ctx);
				sb.append(",\n{\"role\": \"system\", \"content\": "+ctx+"}]}");
			} else {
				sb.append("]}");
			}
		} else {
			// Instruction or correction requests send only the instruction prompt; the text
			// argument is not included in this branch.
			if (context.hasUserInstruction() || context.isFuzzyMatchCorrection()|| context.isAACorrection()) {
				String tc = context.getInstructionPrompt();
				String a = JSONObject.quote(tc);
				sb.append("{\"role\": \"user\", \"content\": "+a+"}]}");
			} else {
				String tc = context.getTranslationContext(); // translation context as assistant role
				// The translation context precedes the user text as an assistant message and is
				// skipped when empty.
				if (!tc.isEmpty()) {
					String a = JSONObject.quote(tc);
					sb.append("{\"role\": \"assistant\", \"content\": "+a+"},\n");
				}
				sb.append("{\"role\": \"user\", \"content\": "+text+"}]}");
			}
		}
		String s = sb.toString();
	
        HttpURLConnection con = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
        con.setConnectTimeout(10 * 1000); //10 sec
	    con.setReadTimeout(30 * 1000); // 30 sec timeout
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Authorization", "Bearer "+APIKey);
        con.setDoOutput(true);
        con.getOutputStream().write(s.getBytes("UTF-8"));
        statusCode = con.getResponseCode();
        String enc = con.getContentEncoding();
		if (enc == null) {
			enc = "UTF-8";
		}

		InputStream is = con.getInputStream();
		input =
			new BufferedReader(new InputStreamReader(is, enc));
		String outputString = input.lines().reduce((a, b) -> a + b).get();
		
		JSONObject response = new JSONObject(outputString);
		JSONArray jarr = response.getJSONArray("choices");
		JSONObject choiceObject = jarr.getJSONObject(0);
		JSONObject messageObject = choiceObject.getJSONObject("message");
		return messageObject.getString("content");
	}

	/**
	 * Plays the stored file for a key already spoken and returns true; on a miss it returns false
	 * so the caller generates new speech.
	 */
	private boolean speakCache(String s) {
		if (audioPathsMap == null) {
			audioPathsMap = new HashMap<String,String>();
		}
		String uri = (String)audioPathsMap.get(s);
		if (uri != null) {
			playSound = new AudioClip(uri);
			playSound.play();
			return true;
		}
		return false;
	}

	/**
	 * Converts text to speech, reusing a cached file when the same text, voice and model were
	 * spoken before.
	 */
	public void speak(String text, String voice, String model) throws Exception {
		String m;
		// Stopping the current clip keeps the new speech from overlapping it, even when the cache
		// answers.
		if (playSound != null && playSound.isPlaying()) {
			playSound.stop();
		}

		// The key is plain concatenation, so "Hi", "alloy" and "tts-1" give "Hialloytts-1".
		String key = text + voice + model;
		if (speakCache(key)) return;
		
		text = JSONObject.quote(text);

		String s = "{\"model\": \""+model+"\", \"input\": "+text+", \"voice\": \""+voice+"\"}";
		HttpURLConnection con = (HttpURLConnection) new URL(TTS_URL).openConnection();
        
        con.setConnectTimeout(10 * 1000); //10 sec
	    con.setReadTimeout(30 * 1000); // 30 sec timeout
        con.setRequestMethod("POST");
	    con.setRequestProperty("Content-Type", "application/json");
	    // The speech endpoint is authorised with the ChatGPT key, not the Mistral key used by
	    // chat.
	    con.setRequestProperty("Authorization", "Bearer "+AppPreferences.chatGPTAPIKey);
        con.setDoOutput(true);
        con.getOutputStream().write(s.getBytes("UTF-8"));
	    int response = con.getResponseCode();
	    if (response == HttpURLConnection.HTTP_OK) {
		    audioInput = con.getInputStream();
		    if (tempSpeechDir == null) {
				tempSpeechDir = new File(AppPreferences.projectDirectory);
			}
		    
		    // delete the temporary file on exit.
		    speechfile = File.createTempFile("speech", ".mp3", tempSpeechDir);
		    speechfile.deleteOnExit();
		    // The MP3 body is copied in 8192-byte chunks until read returns -1; the streams are
		    // left open for closeAudioConnection.
		    audioOutput = new FileOutputStream(speechfile);
		    byte[] buffer = new byte[8192];
		    int bytesRead;
		    while ((bytesRead = audioInput.read(buffer)) != -1) {
		        audioOutput.write(buffer, 0, bytesRead);
		    }
		    // AudioClip takes a URL string, so the temporary file is turned into a file: URI.
		    String uri = speechfile.toURI().toURL().toString();
		    playSound = new AudioClip(uri);
			playSound.play();
			// The map already exists here because speakCache created it earlier in this call.
			audioPathsMap.put(key, uri);
		    return;
	    }
	    
		// Any status other than 200 ends in an exception, with dedicated text for 429.
		if (response == 429) {
			m = "Connection error 429 - too many requests in a short period of time.";
		} else {
			m = "Connection error "+response;
		}

		System.out.println("Error: "+response);
        throw new Exception(m);
    }
	
	/**
	 * Errors while closing are printed, not rethrown, so callers can call this during cleanup.
	 */
	void closeConnection() {
    	try {
			if (input != null) input.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
	
	void closeAudioConnection() {
    	try {
			if (audioInput != null) audioInput.close();
			if (audioOutput != null) audioOutput.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
	
	/**
	 * Returns null for status 200 or -1. Known codes get the "Mistral API message: " prefix plus
	 * an explanation, and any other code yields for example "Mistral API error 502" for 502.
	 */
	public String getError() {
		String e = null;
        
		if (statusCode == 200) return e;
		
		if (statusCode != -1) {
			e = "Mistral API message: ";
		}
		if (statusCode == 400) {
			e += "there was an issue with the format or content of your request.";
		} else if (statusCode == 401) {
			e += "there\u2019s an issue with your API key.";
		} else if (statusCode == 403) {
			e += "your API key does not have permission to use the specified resource.";
		} else if (statusCode == 404) {
			e += "the requested resource was not found.";
		} else if (statusCode == 413) {
			e += "request exceeds the maximum allowed number of bytes";
		} else if (statusCode == 429) {
			e += "a rate limit has been hit.";
		} else if (statusCode == 500) {
			e += "an unexpected error has occurred internal to Mistral AI systems.";
		} else if (statusCode == 529) {
			e += "Mistral API is temporarily overloaded.";
		} else if (statusCode != -1) {
			e = "Mistral API error " +Integer.toString(statusCode);
		}
		return e;
	}
}
