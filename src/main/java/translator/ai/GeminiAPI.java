/*
 * Sends one request to the Gemini generateContent endpoint and returns the reply text. chat builds
 * the JSON body either from the chat history and the current message, or from a single translation
 * prompt. It posts the body with the key and model taken from AppPreferences, then joins the text
 * parts of the first candidate that has content. The status code and any error message from that
 * call stay in fields, so getError can turn them into a readable message after chat returns or
 * throws.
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

/*
 * Interface for Google Gemini API
 * Supports chat contexts
 */
class GeminiAPI {

    private String SERVICE_URL = "https://generativelanguage.googleapis.com/v1/models/";
    private BufferedReader input;
    private String APIKey = "";
    private StringBuilder logBuilder;

    /**
     * Holds -1 until a response arrives, so getError can tell that no request has reached the
     * server yet.
     */
    private int statusCode;
    private String errorMessage;

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the reply text, with trailing whitespace removed, or throws on a missing key, on an
     * error object in the reply, or when no candidate carries text.
     */
    public String chat(String text, Context context, boolean chatMode) throws Exception {
        String geminiURL = SERVICE_URL + AppPreferences.geminiGPTModel + ":generateContent";
        statusCode = -1;
        errorMessage = null;
        APIKey = AppPreferences.geminiGPTAPIKey;
        // The key is checked before any request is built, so a missing key fails at once and never
        // reaches the network.
        if (APIKey == null || APIKey.length() == 0) {
            throw new RuntimeException("Please set Gemini API key");
        }
        StringBuilder sb = new StringBuilder();
        String requestBody;
        if (chatMode) {
            sb.append("{ ");
            sb.append("\"contents\": [");
            text = JSONObject.quote(text);

            // Add chat history if any
            LinkedHashMap<String, String> contexts = context.getChatContexts();
            String u;
            String a;
            // Each history entry becomes a user turn followed by a model turn. With two entries,
            // one keyed by a plain question and one keyed with "#", the body gets three turns:
            // user, model, model.
            for (Map.Entry<String, String> entry : contexts.entrySet()) {
                u = entry.getKey();
                a = entry.getValue();
                // A key that starts with "#" adds no user turn. Only its value is sent, as a model
                // turn.
                if (!u.startsWith("#")) {
                    u = JSONObject.quote(u);
                    sb.append("{\"role\":\"user\", \"parts\":[{\"text\": " + u + "}]},\n");
                }
                a = JSONObject.quote(a);
                sb.append("{\"role\":\"model\", \"parts\":[{\"text\": " + a + "}]},\n");
            }
            // A non-null chat context is sent as a user turn after the history, just before the
            // current message.
            String ctx = context.getChatContext();
            if (ctx != null) {
                ctx = JSONObject.quote(ctx);
                sb.append("{\"role\":\"user\", \"parts\":[{\"text\": " + ctx + "}]},\n");
            }
            // Add the text of the current message
            sb.append("{\"role\":\"user\", \"parts\":[{\"text\": " + text + "}]}]}");

        } else {    // Translation mode
            sb.append("{ \"contents\": [");
            StringBuffer q = new StringBuffer();
            // Any of these three flags makes the instruction prompt the whole message, so neither
            // the translation context nor the text is appended.
            if (context.hasUserInstruction() || context.isFuzzyMatchCorrection() || context.isAACorrection()) {
                String tc = context.getInstructionPrompt();
                q.append(tc);
            } else {
                // Add the translation context, if any
                String tc = context.getTranslationContext();
                // When a translation context exists, it goes before the text with a newline
                // between them, and both are sent as one user turn.
                if (!tc.isEmpty()) {
                    q.append(tc); // Supply prompt plus source text as context for translation
                    q.append("\n");
                }
                // Add the text to translate
                q.append(text);
            }
            String message =  JSONObject.quote(q.toString());  // Return a string beginning and ending with double quotes
            sb.append("{\"role\":\"user\", \"parts\":[{\"text\": " + message + "}]}]}");
        }	// End if translation mode
        requestBody = sb.toString();

        // Prepare the request
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(geminiURL))
                .timeout(Duration.ofSeconds(30))
                .header("x-goog-api-key", APIKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
                .build();

        // Make the API call
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // The status is stored before the body is parsed, so getError can report it even if
        // parsing or a later step throws.
        statusCode = response.statusCode();
        String outputString = response.body();

        // Parse the response
        String content = "";
        JSONObject jResponse = new JSONObject(outputString);
        // An error object in the reply is stored in errorMessage and rethrown, and getError then
        // reports that message in place of the generic text for the status.
        if (jResponse.has("error")) {
            JSONObject errorObject = jResponse.getJSONObject("error");
            String m = errorObject.getString("message");
            errorMessage = m;
            throw new Exception(m);
        }
        JSONArray jarr = jResponse.getJSONArray("candidates");

        // Candidates without content are skipped. The text of every part in the first candidate
        // that has content is concatenated.
        for (int j = 0; j < jarr.length(); j++) { //traverse the array of candidates
            JSONObject candidateObject = jarr.getJSONObject(j);
            if (!candidateObject.has("content")) {
                continue;
            }
            JSONObject contentObject = candidateObject.getJSONObject("content");
            JSONArray parts = contentObject.getJSONArray("parts");
            for (int k = 0; k < parts.length(); k++) { //traverse the array of parts
                JSONObject partObject = parts.getJSONObject(k);
                content += partObject.getString("text");
            }
            // Only that first usable candidate is read, even when the array holds more.
            break;
        }
        // An empty result counts as a failure, so callers never get an empty string from a
        // successful call.
        if (content.length() == 0) {
            throw new Exception("Gemini has no content for this prompt.");
        }
        content = content.stripTrailing();
        return content;
    }

    /**
     * Returns null, not an empty string, when nothing has been logged.
     */
    public String getCallLog() {
        if (logBuilder != null && logBuilder.length() > 0) {
            return logBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * Returns null after a 200. Otherwise it prefixes known codes, so a 429 with no stored message
     * gives "Gemini API message: a rate limit has been hit.", and an unlisted code such as 502
     * gives "Gemini API error 502".
     */
    public String getError() {
        String e = null;
        if (statusCode == 200) {
            return e;
        } else if (statusCode != -1) {
            e = "Gemini API message: ";
        }
        // A message from the reply's error object takes precedence over the text for the status
        // code.
        if (errorMessage != null) {
            e = "Gemini API message: " + errorMessage;
        } else if (statusCode == 400) {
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
            e += "an unexpected error has occurred internal to Google's systems.";
        } else if (statusCode == 529) {
            e += "Google API is temporarily overloaded.";
        } else if (statusCode != -1) {
            e = "Gemini API error " + Integer.toString(statusCode);
        }
        return e;
    }

    /**
     * Closes the reader if one is set and prints any failure instead of passing it on.
     */
    void closeConnection() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
