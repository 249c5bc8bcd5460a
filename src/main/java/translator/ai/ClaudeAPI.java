/*
 * Sends chat requests to the Anthropic messages endpoint through java.net.http.HttpClient,
 * building the JSON body by concatenation with JSONObject.quote escaping. The context shapes match
 * ChatGPTAPI.chat except that the translation context goes in the top-level "system" field. The
 * reply's text blocks are joined into one string, usage counts are added to the static tokens
 * total, and the HTTP status is kept for getError.
 */
package translator.ai;

import java.io.BufferedReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import translator.AppPreferences;
import org.json.JSONArray;
import org.json.JSONObject;

class ClaudeAPI {
	
  private String SERVICE_URL =
       "https://api.anthropic.com/v1/messages";
  
  /**
   * Static, so every instance adds to the same running total of input plus output tokens.
   */
  public static int tokens = 0;

  private BufferedReader input;
  private String APIKey = "";
  private int statusCode;
  
  public int getStatusCode(){
    return statusCode;
  }
	
  public String chat(String text, Context context, boolean chatMode) throws Exception {

    statusCode = -1;
    text = JSONObject.quote(text);
    APIKey = AppPreferences.claudeGPTAPIKey;
    String model;
    if (AppPreferences.claudeGPTModel.length() > 0) {
      model = AppPreferences.claudeGPTModel;
    }
    else {
      // An empty model preference falls back to this Haiku model.
      model = "claude-haiku-4-5-20251001";
    }
    if (APIKey == null || APIKey.length() == 0) {
      throw new RuntimeException("Please set Claude API key");
    }
    // max_tokens is set on every request; "messages" is opened inside each branch because the
    // translation branch may first insert "system".
    StringBuilder sb = new StringBuilder("{\"model\": \""+model+"\", \"max_tokens\":4096,");
    if (chatMode) {
      sb.append(" \"messages\": [\n");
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
      sb.append(" \"messages\": [\n");
      String quoted = JSONObject.quote(tc);
      sb.append("{\"role\": \"user\", \"content\": "+quoted+"}]}");
    }
    else {
      // The translation context is sent as the system prompt, and is left out entirely when empty.
      String tc = context.getTranslationContext();
      if (!tc.isEmpty()) {
        String s = JSONObject.quote(tc);
        sb.append(" \"system\": ");
        sb.append(s);
        sb.append(",");
      }
      sb.append(" \"messages\": [\n");
      sb.append("{\"role\": \"user\", \"content\": "+text+"}]}");
    }
    String requestBody = sb.toString();
    HttpClient client = HttpClient.newHttpClient();
    HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(SERVICE_URL))
            .timeout(Duration.ofSeconds(30))
            .header("x-api-key", APIKey)
            .header("anthropic-version", "2023-06-01")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
            .build();
    // send blocks until the whole body arrives, within the 30-second request timeout.
    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
    // Stored before parsing, so a body without "content" still leaves the code for getError when
    // parsing throws.
    statusCode = response.statusCode();
    String outputString = response.body();
    String content = "";
    JSONObject jResponse = new JSONObject(outputString);
    JSONArray jarr = jResponse.getJSONArray("content");
    // Text blocks are concatenated in order, e.g. "Hel" and "lo" give "Hello"; a block without
    // "text" makes getString throw.
    for (int j=0; j<jarr.length(); j++) {
      JSONObject messageObject = jarr.getJSONObject(j);
      content += messageObject.getString("text");
    }     
    int tt = 0;
    // For example 120 input and 30 output tokens add 150 to the total.
    if (jResponse.has("usage")) {
      JSONObject usageObject = jResponse.getJSONObject("usage");
      tt = usageObject.getInt("input_tokens");
      tt += usageObject.getInt("output_tokens");
      tokens += tt;
    }
    
    return content;
  }

  /**
   * Same mapping as ChatGPTAPI.getError, but with the Claude prefix.
   */
  public String getError() {
	String e = null;
	if (statusCode == 200) {
	  return e;
    }
    if (statusCode != -1) {
      e = "Claude API message: ";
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
      e += "an unexpected error has occurred internal to Anthropic’s systems.";
    }
    else if (statusCode == 529) {
      e += "Anthropic’s API is temporarily overloaded.";
    }
    else if (statusCode != -1) {
      e = "Claude API error "+Integer.toString(statusCode); 
    }
	return e;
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
}
