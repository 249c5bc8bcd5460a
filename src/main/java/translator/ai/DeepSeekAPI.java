/*
 * Sends requests to AI HTTP endpoints and returns the text of the reply. Request bodies are built
 * by string concatenation, with each free-text value passed through JSONObject.quote so it becomes
 * a valid JSON string. The first choice of the reply supplies the message text. The audio speak
 * method and chat reset statusCode to -1 and store the HTTP status before reading the body;
 * getError turns that status into a message, and the reader they open stays in a field until
 * closeConnection. The text-to-speech speak saves each clip to a temporary file, plays it and
 * caches its URI.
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

import translator.AppPreferences;
import translator.LanguageCodes;
import org.json.JSONArray;
import org.json.JSONObject;

class DeepSeekAPI {
	private String SERVICE_URL = "https://api.deepseek.com/chat/completions";
	private String TTS_URL = "https://api.openai.com/v1/audio/speech";
	private String APIKey = "";
	
	/**
	 * -1 means no status has been received for the current request; getError returns null for it.
	 */
	private int statusCode = -1;
	private BufferedReader input;
	private InputStream audioInput;
	private FileOutputStream audioOutput;
	private javafx.scene.media.AudioClip playSound;
	private File speechfile;
	private File tempSpeechDir;
	/**
	 * Maps a text+voice+model key to the file URI of a clip already fetched; speakCache creates it
	 * on first use.
	 */
	private Map audioPathsMap;
	private String audioData;
	
	public static int tokens;
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getAudioData() {
		return audioData;
	}
	
	// 'mode' 0 adds the system and assistant prompts, 1 asks to change the text as spoken,
	// 3 adds the '#' chat contexts
	public String speak(String base64, String prompt, int mode, LinkedHashMap<String, String> contexts, boolean audioOutput) throws Exception {
		// Reset first, so a failure before any response leaves getError with no message.
		statusCode = -1;
		APIKey = AppPreferences.chatGPTAPIKey;
		if (APIKey == null || APIKey.length() == 0) 
			throw new RuntimeException("Please set ChatGPT API key");
		audioData = null;
		// Quoting adds the surrounding double quotes, so the values are inserted into the JSON
		// without further quoting.
		base64 = JSONObject.quote(base64);
		String p = "";
		if (prompt != null) {
			p = JSONObject.quote(prompt);
			// The trailing comma joins this optional text part to the audio part that always
			// follows it.
			p = "{ \"type\": \"text\", \"text\": "+p+" },";
		}
		
		// system prompts
		StringBuilder context = new StringBuilder();
		String systemContext = "";
		// The system prompt, with {source} and {target} replaced by the language names, is
		// collected into the context buffer, which is sent only in mode 0.
		if (AppPreferences.chatGPTPromptSystem.length() > 0) {
			String s = AppPreferences.chatGPTPromptSystem.replace("{source}", LanguageCodes.sourceLanguage);
			systemContext = s.replace("{target}", LanguageCodes.targetLanguage);
			context.append(systemContext);
			systemContext = JSONObject.quote(systemContext);
		}

		String assistantContext = "";
		if (AppPreferences.chatGPTPromptAssistant.length() > 0 && mode == 0) {
			// appending assistant prompt to system prompt (above)
			String s = AppPreferences.chatGPTPromptAssistant.replace("{source}", LanguageCodes.sourceLanguage);
			assistantContext = s.replace("{target}", LanguageCodes.targetLanguage);
			if (context.length() > 0) context.append("\n");
			context.append(assistantContext);
			assistantContext = JSONObject.quote(assistantContext);
		}
		
		
		// prompts following the input audio
		StringBuilder roles = new StringBuilder();
		// Extra messages follow the user's audio message. In mode 3, each chat entry whose key
		// starts with '#' adds its value as an assistant message. Mode 0 sends the combined
		// prompts and mode 1 a fixed edit request; any other mode adds nothing.
		if (mode == 3 && contexts != null) {
			for (Map.Entry<String, String> entry : contexts.entrySet()) {
				String u = entry.getKey();
				if (u.startsWith("#")) {
					String a = entry.getValue();
					a = JSONObject.quote(a);
					roles.append(", {\"role\": \"assistant\", \"content\": "+a+"}");
				}
			}
		} else if (mode == 0 && context.length() > 0) {
			String a = JSONObject.quote(context.toString());
			roles.append(", {\"role\": \"assistant\", \"content\": "+a+"}");
		} else if (mode == 1) {
			String s = "Please change the user's text content as specified in the provided input audio. Respond with the changed text only. Don't say what you have done to the text.";
			String a = JSONObject.quote(s);
			roles.append(", {\"role\": \"assistant\", \"content\": "+a+"}");
		}
		String modality;
		// Requesting audio output adds the voice and WAV format, and the reply then carries its
		// text in the audio transcript.
		if (audioOutput) {
			modality = "\"modalities\": [\"text\", \"audio\"],"+
                        "\"audio\": { \"voice\": \"shimmer\", \"format\": \"wav\" },";
		} else
			modality = "\"modalities\": [\"text\"],";
		String s = "{"+
                         "\"model\": \"gpt-4o-mini-audio-preview\","+
						 modality+
                         "\"messages\": ["+
                           "{"+
                           "\"role\": \"user\","+
                           "\"content\": ["+
							p+
                             "{ \"type\": \"input_audio\", \"input_audio\": { \"data\": "+base64+", \"format\": \"wav\" }}"+
                           "]"+
                         "}"+roles.toString()+
                       "]}";
	    HttpURLConnection con = (HttpURLConnection)new URL(SERVICE_URL).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		con.setRequestMethod("POST");
	    con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Authorization", "Bearer " + APIKey);
		con.setDoOutput(true);
		con.getOutputStream().write(s.getBytes("UTF-8"));
	    // The status is read before getInputStream, which throws an IOException for error
	    // statuses, so statusCode is already set when getError runs.
	    statusCode = con.getResponseCode();
		String enc = con.getContentEncoding();
		if (enc == null)
			enc = "UTF-8";
		InputStream is = con.getInputStream();
		input = new BufferedReader(new InputStreamReader(is, enc));
		// Lines are joined with no separator; an empty body makes get() throw
		// NoSuchElementException.
		String output = input.lines().reduce((acc, line) -> acc + line).get();
		JSONObject response = new JSONObject(output);
		JSONArray jarr = response.getJSONArray("choices");
		JSONObject choiceObject = jarr.getJSONObject(0);
		JSONObject messageObject = choiceObject.getJSONObject("message");
		String transcript;
		// With audio, the base64 data goes to audioData for getAudioData and the transcript is
		// returned; otherwise the plain content is returned.
		if (messageObject.has("audio")) {
			JSONObject audioObject = messageObject.getJSONObject("audio");
			if (audioObject.has("data")) {
				String data = audioObject.getString("data");
				if (data != null) audioData = data;
			}
			transcript = audioObject.getString("transcript");
		} else
			transcript = messageObject.getString("content");
		return transcript;
	}
	
	// 'chatMode' sends the chat history instead of the translation context
	public String chat(String text, Context context, boolean chatMode) throws Exception {
		statusCode = -1;
		text = JSONObject.quote(text);
		APIKey = AppPreferences.deepSeekGPTAPIKey;
		String model;
		// An empty model preference falls back to "deepseek-chat". The key check follows, still
		// before any connection is opened.
		if (AppPreferences.deepSeekGPTModel.length() > 0)
			model = AppPreferences.deepSeekGPTModel;
		else
			model = "deepseek-chat";
		if (APIKey == null || APIKey.length() == 0) 
			throw new RuntimeException("Please set DeepSeek API key");
		StringBuilder sb = new StringBuilder("{\"model\": \""+model+"\", \"messages\": [\n");
		// In chat mode the history is replayed in insertion order: each key becomes a user message
		// unless it starts with '#', and each value an assistant message. The new text follows,
		// and finally the chat context from getChatContext when it is not null.
		if (chatMode) {
			LinkedHashMap<String, String> contexts = context.getChatContexts();
			for (Map.Entry<String, String> entry : contexts.entrySet()) {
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
			if (ctx != null) {
				ctx = JSONObject.quote(ctx);
				sb.append(",\n{\"role\": \"assistant\", \"content\": "+ctx+"}]}");
			} else
				sb.append("]}");
		} else
		// user instruction or AI correction prompt is sent in place of the user text
		if (context.hasUserInstruction() 
			|| context.isFuzzyMatchCorrection() 
			|| context.isAACorrection()) {
			// The prompt from getInstructionPrompt already carries the segments through its
			// wildcards, so it is the whole request content.
			String tc = context.getInstructionPrompt();
			if (!tc.isEmpty()) {
				String a = JSONObject.quote(tc);
				sb.append("{\"role\": \"user\", \"content\": "+a+"}]}");
			}
		} else {
			// context prompt precedes the user input
			String tc = context.getTranslationContext();
			if (!tc.isEmpty()) {
				String a = JSONObject.quote(tc);
				sb.append("{\"role\": \"assistant\", \"content\": "+a+"},\n");
			}
			sb.append("{\"role\": \"user\", \"content\": "+text+"}]}");
		}
		String s = sb.toString();
	    HttpURLConnection con = (HttpURLConnection)new URL(SERVICE_URL).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		con.setRequestMethod("POST");
	    con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Authorization", "Bearer " + APIKey);
		con.setDoOutput(true);
		con.getOutputStream().write(s.getBytes("UTF-8"));
	    statusCode = con.getResponseCode();
		String enc = con.getContentEncoding();
		if (enc == null)
			enc = "UTF-8";
		InputStream is = con.getInputStream();
		input = new BufferedReader(new InputStreamReader(is, enc));
		String outputString = input.lines().reduce((acc, line) -> acc + line).get();
		JSONObject response = new JSONObject(outputString);
		JSONArray jarr = response.getJSONArray("choices");
		JSONObject choiceObject = jarr.getJSONObject(0);
		JSONObject messageObject = choiceObject.getJSONObject("message");
		return messageObject.getString("content");
	}
	
	/**
	 * Returns true after replaying a cached clip for the key, and false when the key has not been
	 * fetched. It also creates the map, which speak relies on when storing a new URI.
	 */
	private boolean speakCache(String s) {
		if (audioPathsMap == null) 
			audioPathsMap = new HashMap<>();
		String uri = (String)audioPathsMap.get(s);
		if (uri != null) {
			playSound = new javafx.scene.media.AudioClip(uri);
			playSound.play();
			return true;
		}
		return false;
	}
	
	// 'voice' and 'model' - OpenAI text-to-speech voice and model names
	public void speak(String text, String voice, String model) throws Exception {
		// A clip that is still playing is stopped so two clips never overlap.
		if (playSound != null && playSound.isPlaying())
			playSound.stop();
		// Voice and model are part of the key, so the same text with another voice or model is
		// fetched again.
		String key = text+voice+model;
		if (speakCache(key)) return;
		text = JSONObject.quote(text);
		String s = "{\"model\": \""+model+"\", \"input\": "+text+", \"voice\": \""+voice+"\"}";
		HttpURLConnection con = (HttpURLConnection)new URL(TTS_URL).openConnection();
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
			// The temporary file is created in the project directory and deleted when the JVM
			// exits; the response is copied to it in 8192-byte chunks.
			if (tempSpeechDir == null) tempSpeechDir = new File(AppPreferences.projectDirectory);
			speechfile = File.createTempFile("speech", ".mp3", tempSpeechDir); 
			speechfile.deleteOnExit();
			audioOutput = new FileOutputStream(speechfile);
			byte[] buffer = new byte[8192];
			int bytesRead;
			while ((bytesRead = audioInput.read(buffer)) != -1) {
				audioOutput.write(buffer, 0, bytesRead);
			}
			String uri = speechfile.toURI().toURL().toString();
			playSound = new javafx.scene.media.AudioClip(uri);
			playSound.play();
			// The URI is stored after playback starts, and the streams stay open until
			// closeAudioConnection.
			audioPathsMap.put(key, uri);
		} else {
			String m;
			// HTTP 429 gets its own message; other statuses are reported by number.
			if (response == 429)
				m = "Connection error 429 - too many requests in a short period of time.";
			else m = "Connection error " + response;
			System.out.println("Error: " + response);
			throw new Exception(m);
		}
	}
	
	void closeConnection() {
		try {	
			// The field holds the reader of the last chat or audio chat request.
			if (input != null) {
				input.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Closes the input and file streams left open by the last successful text-to-speech download.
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
	 * Maps the last status to a message. 200 and -1 give null, and known codes get a description
	 * after a prefix; for example, 429 gives "DeepSeek API message: a rate limit has been hit."
	 * Any other code gives a generic text, such as "DeepSeek API error 418".
	 */
	public String getError() {
		String e = null;
		if (statusCode == 200)
			return e;
		if (statusCode != -1)
			e = "DeepSeek API message: ";
		if (statusCode == 400)
			e += "there was an issue with the format or content of your request.";
		else 
		if (statusCode == 401)
			e += "there’s an issue with your API key.";
		else
		if (statusCode == 403)
			e += "your API key does not have permission to use the specified resource.";
		else
		if (statusCode == 404)
			e += "the requested resource was not found.";
		else
		if (statusCode == 413)
			e += "request exceeds the maximum allowed number of bytes";
		else
		if (statusCode == 429)
			e += "a rate limit has been hit.";
		else
		if (statusCode == 500)
			e += "an unexpected error has occurred internal to DeepSeek AI systems.";
		else
		if (statusCode == 529)
			e += "DeepSeek API is temporarily overloaded.";
		else if (statusCode != -1)
			e = "DeepSeek API error " + Integer.toString(statusCode);
			return e;
	}

}
