package translator;

// PLACEHOLDER
public class LanguageCodes {
    public static String sourceLanguage;
    public static String targetLanguage;
    public static void setSourceLanguage() {}
    public static void setTargetLanguage() {}
}
