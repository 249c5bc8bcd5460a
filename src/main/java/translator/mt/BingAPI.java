package translator.mt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Microsoft Translator v3 text translation service. translate() sends one text and
 * returns the service's JSON reply as it comes, an array with one object per text whose
 * "translations" array holds the translated "text".
 */
public class BingAPI {

    private static final String ENDPOINT = "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0";

    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Translates text into targetLang. A null or empty sourceLang leaves "from" out, so the
     * service detects the language itself.
     *
     * @throws IOException with the service's own error message when the reply is not 200
     */
    public String translate(String text, String sourceLang, String targetLang) throws Exception {
        StringBuilder address = new StringBuilder(ENDPOINT);
        if (targetLang != null && targetLang.length() > 0) {
            address.append("&to=").append(URLEncoder.encode(targetLang, StandardCharsets.UTF_8));
        }
        if (sourceLang != null && sourceLang.length() > 0) {
            address.append("&from=").append(URLEncoder.encode(sourceLang, StandardCharsets.UTF_8));
        }
        JSONArray body = new JSONArray();
        body.put(new JSONObject().put("Text", text));

        HttpURLConnection con = (HttpURLConnection) URI.create(address.toString()).toURL().openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(30000);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        con.setRequestProperty("Ocp-Apim-Subscription-Key", key == null ? "" : key);
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("Microsoft Translator error " + code + ": " + errorMessage(con.getErrorStream()));
        }
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /* the "message" of the service's {"error": {"code": ..., "message": ...}} reply, else its
       text as it is */
    private static String errorMessage(InputStream in) throws IOException {
        if (in == null) {
            return "no reply text";
        }
        String s;
        try (in) {
            s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            JSONObject error = new JSONObject(s).getJSONObject("error");
            return error.getString("message");
        } catch (JSONException ex) {
            return s;
        }
    }
}
