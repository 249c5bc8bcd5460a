/*
 * Sends requests to an OpenAI-style chat-completions endpoint and to a speech endpoint, building
 * each JSON body by string concatenation, with JSONObject.quote escaping every piece of free text.
 * The audio-input speak uploads base64 WAV with an optional prompt and mode-dependent assistant
 * context, returns the transcript and keeps any returned audio in audioData. chat builds a message
 * list from the Context in one of three shapes and returns the first choice's content. The
 * text-to-speech speak saves the MP3 reply to a temp file, plays it and caches its URI. The
 * statusCode field feeds getError, and closeConnection and closeAudioConnection close the streams
 * left in fields.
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
import org.json.JSONArray;
import org.json.JSONObject;

class ChatGPTAPI {
  
  /**
   * Overwritten with the configured server plus "v1/chat/completions" whenever that preference
   * starts with "http"; once overwritten, it keeps that value for later calls on this instance.
   */
  private String SERVICE_URL =
		  "https://api.openai.com/v1/chat/completions";
  
  private String TTS_URL = "https://api.openai.com/v1/audio/speech";

  public static int tokens = 0;

  /**
   * Reader over the last chat or audio-input response, kept so closeConnection can close it
   * afterwards.
   */
  private BufferedReader input;
  /**
   * Download and file streams of the latest speech request, closed by closeAudioConnection.
   */
  private InputStream audioInput;
  private FileOutputStream audioOutput;
  /**
   * The clip currently playing; speak stops it before starting another.
   */
  private AudioClip playSound;
  private File speechfile;
  private File tempSpeechDir;
  /**
   * Maps the text+voice+model key to the file URI of downloaded speech; speakCache creates it
   * lazily, so it exists by the time speak stores into it.
   */
  private java.util.Map audioPathsMap;
  private String APIKey = "";
  /**
   * -1 means no HTTP status was received in the current call; getError returns null for it.
   */
  private int statusCode = -1;

  private String audioData;
  
  public int getStatusCode(){
    return statusCode;
  }
  
  public String getAudioData() {
	  return audioData;
  }
  
  public String speak(
		  String base64, String prompt, int mode, Context context, boolean audioOutput) throws Exception{
	  
	  if (AppPreferences.chatGPTServer.startsWith("http")) {
		  SERVICE_URL = AppPreferences.chatGPTServer + "v1/chat/completions";
	  }

	  statusCode = -1;
	  APIKey = AppPreferences.chatGPTAPIKey;
	  if (APIKey == null || APIKey.length() == 0) {
		  throw new RuntimeException("Please set ChatGPT API key");
	  }
	  // Cleared so a text-only reply never leaves audio from an earlier call.
	  audioData = null;
	  
	  // quote adds the surrounding quotes and escapes, so the result drops straight into the JSON
	  // as a string literal.
	  base64 = JSONObject.quote(base64);
	  String p = "";
	  if (prompt != null) {
		  p = JSONObject.quote(prompt);
		  // Trailing comma because the input_audio part follows in the same content array; with a
		  // null prompt the content holds only the audio part.
		  p = "{ \"type\": \"text\", \"text\": " + p + " },"; 		       	  
	  }
	  
	  // Each entry begins with ", " because it is appended after the user message object inside
	  // the messages array.
	  StringBuilder roles = new StringBuilder();
      // Mode 3 adds saved '#' chat replies, mode 0 the translation context and mode 1 a fixed
      // editing instruction; any other mode adds no assistant messages.
      if (mode==3) {
  	    LinkedHashMap<String, String> contexts = context.getChatContexts();
  	    for (Map.Entry<String, String> entry : contexts.entrySet()) {
               String key = entry.getKey();
               // Only entries keyed with '#' are sent along with the audio
               if (key.startsWith("#")) {
          	     String value = entry.getValue();
          	     value = JSONObject.quote(value);
                 roles.append(", {\"role\": \"assistant\", \"content\": "+value+"}");
               }
  	    }
      }
      else if (mode==0) {
      	String tc = context.getTranslationContext();
      	if (!tc.isEmpty()) {
              String quoted = JSONObject.quote(tc);
              roles.append(", {\"role\": \"assistant\", \"content\": "+quoted+"}");
      	}      	
      }
      else if (mode==1) {
    	  String s = "Please change the user's text content as specified in the provided input audio. Respond with the changed text only. Don't say what you have done to the text.";
    	  String quoted = JSONObject.quote(s);
    	  roles.append(", {\"role\": \"assistant\", \"content\": "+quoted+"}");  
      }
      String modality = "";
      // Requesting audio output makes the reply carry message.audio with data and transcript
      // instead of plain content.
      if (audioOutput) {
    	  modality = "\"modalities\": [\"text\", \"audio\"],"+
                         "\"audio\": { \"voice\": \"shimmer\", \"format\": \"wav\" },";
      }
      else {
    	  modality = "\"modalities\": [\"text\"],";    
      }
      // Resulting body: one user message with optional text part and the WAV part, followed by any
      // assistant messages from roles.
      String s = "{\"model\": \"gpt-audio-mini\","
    		   + modality
	           + "\"messages\": [{\"role\": \"user\","+
	           "\"content\": ["+p+
	           "{ \"type\": \"input_audio\", \"input_audio\": { \"data\": "+base64+", \"format\": \"wav\" }}]}"+roles.toString()+"]}";
	  HttpURLConnection con = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
	  con.setConnectTimeout(10000);
	  con.setReadTimeout(30000);
	  con.setRequestMethod("POST");
	  con.setRequestProperty("Content-Type","application/json");		
	  con.setRequestProperty("Authorization", "Bearer " + APIKey);
	  con.setDoOutput(true);//POST
	  con.getOutputStream().write(s.getBytes("UTF-8"));
	  // The status is stored before getInputStream, which throws for error codes, so getError can
	  // still describe the failure.
	  statusCode = con.getResponseCode();
   	  // The Content-Encoding header value is used as the charset name, falling back to UTF-8 when
   	  // absent.
   	  String enc = con.getContentEncoding();
   	  if (enc == null) {
   		  enc = "UTF-8";
   	  }
   	  InputStream is = con.getInputStream();
   	  input = new BufferedReader(new InputStreamReader(is, enc));
   	  // Lines are joined without separators, which JSON parsing tolerates; an empty body makes
   	  // get() throw NoSuchElementException.
   	  String output = input.lines().reduce((left, right) -> left+right).get();
   	  JSONObject response = new JSONObject(output);
   	  JSONArray jarr = response.getJSONArray("choices");
   	  JSONObject choiceObject = jarr.getJSONObject(0);
   	  JSONObject messageObject = choiceObject.getJSONObject("message");
   	  String transcript;
   	  // Audio replies carry their text in audio.transcript rather than in content.
   	  if (messageObject.has("audio")) {
   	      JSONObject audioObject = messageObject.getJSONObject("audio");
   	      if (audioObject.has("data")) {
             String data = audioObject.getString("data");
             if (data != null) {
     	      audioData = data;
             }
   	      }
   	      transcript = audioObject.getString("transcript");
   	  }
      else {
   	      transcript = messageObject.getString("content");   	      
      }	  
	  return transcript;
  }
	
  public String chat(String text, Context context, boolean chatMode) throws Exception {

    if (AppPreferences.chatGPTServer.startsWith("http")) {
      SERVICE_URL = AppPreferences.chatGPTServer + "v1/chat/completions";
    }

    statusCode = -1;
    text = JSONObject.quote(text);
    APIKey = AppPreferences.chatGPTAPIKey;
    String model;
    // An empty model preference falls back to "gpt-5-mini".
    if (AppPreferences.chatGPTModel.length() > 0) {
      model = AppPreferences.chatGPTModel;
    }
    else {
      model = "gpt-5-mini";
    }
    if (APIKey == null || APIKey.length() == 0) {
      throw new RuntimeException("Please set ChatGPT API key");
    }
    StringBuilder sb = new StringBuilder("{\"model\": \""+model+"\", \"messages\": [\n");
    // Chat mode replays stored pairs, then the new text, then an optional pending chat context as
    // an assistant turn.
    if (chatMode) {
      LinkedHashMap<String, String> contexts = context.getChatContexts();
      for (Map.Entry<String, String> entry : contexts.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        // Entries keyed with '#' carry only an assistant message
        if (!key.startsWith("#")) {
          key = JSONObject.quote(key);
          sb.append("{\"role\": \"user\", \"content\": "+key+"},\n");
        }
        value = JSONObject.quote(value);
        sb.append("{\"role\": \"assistant\", \"content\": "+value+"},\n");
      }
      sb.append("{\"role\": \"user\", \"content\": "+text+"}");
      String ctx = context.getChatContext();
      if (ctx != null) {
        ctx = JSONObject.quote(ctx);
        sb.append(",\n{\"role\": \"assistant\", \"content\": "+ctx+"}]}");
      }
      else {
        sb.append("]}");
      }
    }
    else if (context.hasUserInstruction() || context.isFuzzyMatchCorrection() || context.isAACorrection()) {
      String tc = context.getInstructionPrompt();
      String quoted = JSONObject.quote(tc);
      sb.append("{\"role\": \"user\", \"content\": "+quoted+"}]}");
    }
    else {
      // Plain translation: a non-empty translation context precedes the text as an assistant
      // message.
      String tc = context.getTranslationContext();
      if (!tc.isEmpty()) {
        String quoted = JSONObject.quote(tc);
        sb.append("{\"role\": \"assistant\", \"content\": "+quoted+"},\n");
      }
      sb.append("{\"role\": \"user\", \"content\": "+text+"}]}");
    }
    String s = sb.toString();
    HttpURLConnection con = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
    con.setConnectTimeout(10000);
    con.setReadTimeout(30000);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type","application/json");		
    con.setRequestProperty("Authorization", "Bearer " + APIKey);
    con.setDoOutput(true);//POST
    con.getOutputStream().write(s.getBytes("UTF-8"));
    statusCode = con.getResponseCode();
    String enc = con.getContentEncoding();
    if (enc == null) {
      enc = "UTF-8";
    }
    InputStream is = con.getInputStream();
    input = new BufferedReader(new InputStreamReader(is, enc));
    String outputString = input.lines().reduce((left, right) -> left+right).get();
    JSONObject response = new JSONObject(outputString);
    JSONArray jarr = response.getJSONArray("choices");
    JSONObject choiceObject = jarr.getJSONObject(0);
    JSONObject messageObject = choiceObject.getJSONObject("message");
    // Only the first choice is read.
    return messageObject.getString("content");
  }
	
  /**
   * Plays the cached file for the key and returns true, or returns false so the caller downloads
   * fresh speech.
   */
  private boolean speakCache(String s) {
		  if (audioPathsMap == null) {
  			  audioPathsMap = new HashMap();
  		  }
  		  String uri = (String) audioPathsMap.get(s);
  		  if (uri != null) {
  			  playSound = new AudioClip(uri); 
	          playSound.play();	
	          return true;
  		  }
  		  return false;
  	 }
  

  /**
   * Text-to-speech: stops any current clip, replays a cached file when possible, otherwise posts
   * to the speech endpoint and plays the returned MP3.
   */
  public void speak(String text, String voice, String model) throws Exception {
	  
	  if (playSound != null && playSound.isPlaying()) {
            playSound.stop();
      }
	  
	  // Plain concatenation, so "hi", "alloy", "tts-1" gives the key "hialloytts-1".
	  String key = text+voice+model;

	  if (speakCache(key)) {
		  return;
	  }
	
	  if (AppPreferences.chatGPTServer.startsWith("http")) {
		  TTS_URL = AppPreferences.chatGPTServer + "v1/audio/speech";
	  }
	  text = JSONObject.quote(text);
      String s = "{\"model\": \""+model+"\", \"input\": "+text+", \"voice\": \""+voice+"\"}";
      HttpURLConnection con = (HttpURLConnection) new URL(TTS_URL).openConnection();
      con.setConnectTimeout(10000);
      con.setReadTimeout(30000);
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type","application/json");		
      con.setRequestProperty("Authorization", "Bearer " + AppPreferences.chatGPTAPIKey);
      con.setDoOutput(true);//POST
      con.getOutputStream().write(s.getBytes("UTF-8"));
      int response = con.getResponseCode();
      String m;	
      if (response == HttpURLConnection.HTTP_OK) {
    	  audioInput = con.getInputStream();	
    	  if (tempSpeechDir == null) {
    		  // Temp files go in the project directory, fixed on first use for this instance, and
    		  // are deleted when the JVM exits.
    		  tempSpeechDir = new File(AppPreferences.projectDirectory); 
    	  }
    	  speechfile = File.createTempFile("speech", ".mp3", tempSpeechDir);
    	  speechfile.deleteOnExit();
    	  audioOutput = new FileOutputStream(speechfile);
          byte[] buffer = new byte[8192];
          int bytesRead;
          while ((bytesRead = audioInput.read(buffer)) != -1) {
        	  audioOutput.write(buffer, 0, bytesRead);
          }
          String uri = speechfile.toURI().toURL().toString();
          playSound = new AudioClip(uri);
          playSound.play();
          // Cached only after a successful download, so a repeated request replays the file
          // without a network call.
          audioPathsMap.put(key, uri);
          return;
      }
      else if (response == 429){
    	  m = "Connection error 429 - too many requests in a short period of time.";
      }
      else {
    	  m = "Connection error "+response;
      }
      System.out.println("Error: "+response);
      throw new Exception(m);
	} 
	
	/**
	 * Exceptions while closing are printed, not thrown.
	 */
	void closeConnection() {
		try {
			if (input != null) {
		        input.close();
			}
	    }
	    catch(Exception ex) {
	    	ex.printStackTrace();
	    }
	}
	
	void closeAudioConnection() {
		try {
			if (audioInput != null) {
		        audioInput.close();
			}
		    if (audioOutput != null) {
		    	audioOutput.close();
		    }
	    }
	    catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	}


  /**
   * Returns null for 200 and for -1; known codes give a prefixed explanation and other codes a
   * bare message, e.g. 503 gives "ChatGPT API error 503".
   */
  public String getError() {
	String e = null;
	if (statusCode == 200) {
	  return e;
    }
    if (statusCode != -1) {
      e = "ChatGPT API message: ";
    }
    if (statusCode == 400) {
      e += "there was an issue with the format or content of your request.";
    }
    else if (statusCode == 401) {
      e += "there’s an issue with your API key.";
    }
    else if (statusCode == 403) {
      e += "your API key does not have permission to use the specified resource.";
    }
    else if (statusCode == 404) {
      e += "the requested resource was not found.";
    }
    else if (statusCode == 413) {
      e += "request exceeds the maximum allowed number of bytes";
    }
    else if (statusCode == 429) {
      e += "a rate limit has been hit.";
    }
    else if (statusCode == 500) {
      e += "an unexpected error has occurred internal to OpenAI systems.";
    }
    else if (statusCode == 529) {
      e += "OpenAI API is temporarily overloaded.";
    }
    else if (statusCode != -1) {
      e = "ChatGPT API error "+Integer.toString(statusCode); 
    }
	return e;
  }
}
