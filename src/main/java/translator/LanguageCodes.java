package translator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Language codes and names, and the names of the open project's languages.
 */
public class LanguageCodes {

    /* the names of the project's source and target languages, as the prompts use them */
    public static String sourceLanguage;
    public static String targetLanguage;

    private static String sourceCode = "en";
    private static String targetCode = "de";

    static final Map<String, String> names = new LinkedHashMap<>();

    static {
        String[] pairs = {"ar", "Arabic", "bg", "Bulgarian", "cs", "Czech", "da", "Danish", "de", "German",
            "el", "Greek", "en", "English", "en-GB", "English (British)", "en-US", "English (American)", "es", "Spanish",
            "et", "Estonian", "fi", "Finnish", "fr", "French", "hr", "Croatian", "hu", "Hungarian", "id", "Indonesian",
            "it", "Italian", "ja", "Japanese", "ko", "Korean", "lt", "Lithuanian", "lv", "Latvian", "nb", "Norwegian",
            "nl", "Dutch", "pl", "Polish", "pt", "Portuguese", "pt-BR", "Portuguese (Brazilian)", "ro", "Romanian",
            "ru", "Russian", "sk", "Slovak", "sl", "Slovenian", "sr", "Serbian", "sv", "Swedish", "tr", "Turkish",
            "uk", "Ukrainian", "zh", "Chinese"};
        for (int i = 0; i < pairs.length; i += 2) {
            names.put(pairs[i], pairs[i + 1]);
        }
    }

    public static String[] getCodes() {
        return names.keySet().toArray(new String[0]);
    }

    /* the name of a code; an unknown code is its own name */
    public static String getName(String code) {
        return names.getOrDefault(code, code);
    }

    /* the open project's language codes; the names are set again when next asked for */
    public static void setLanguageCodes(String source, String target) {
        sourceCode = source;
        targetCode = target;
        sourceLanguage = null;
        targetLanguage = null;
    }

    public static void setSourceLanguage() {
        sourceLanguage = getName(sourceCode);
    }

    public static void setTargetLanguage() {
        targetLanguage = getName(targetCode);
    }
}
