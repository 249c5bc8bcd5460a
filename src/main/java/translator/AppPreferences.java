/*
 * Holds every user setting as a public static field with a working default, and persists them
 * through a properties file keyed by field name. load() and save() both find the settings by
 * reflection through settings(). A new public static non-final field is therefore stored and
 * restored with no further code, while the final facts and the File field are left out. Int and
 * boolean fields are parsed from text, and every other setting takes the raw text. load() runs
 * before the look and feel is chosen, and save() rewrites the whole file from the current field
 * values.
 */
package translator;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's preferences. Every setting is a static field with a working default; load()
 * reads the saved values from the preferences file in the user's home folder and save() writes
 * them back. Final fields are facts of this copy of the program, not settings.
 */
public class AppPreferences {

    /* this copy of the program holds no licence, so it runs with the trial limits */
    public static final boolean isTrialVersion = true;
    /* the folder the program was started from, holding its layouts */
    public static final String packagePath = System.getProperty("user.dir") + File.separator;
    /* 0 is macOS, 1 any other system */
    public static final int operatingSystem = System.getProperty("os.name", "").startsWith("Mac") ? 0 : 1;

    /**
     * Its File type keeps it out of settings(), so the file's own path is never written into the
     * file or read back from it.
     */
    public static File file = new File(System.getProperty("user.home"), ".translator.properties");

    // look and feel
    public static String laf = "FlatLaf Light";
    public static int alpha = -1;
    /**
     * 0 means no colour was chosen: MainView.getMainPanelBackgroundColor then falls back to the
     * look and feel's panel background.
     */
    public static int background = 0;
    /**
     * Colours are kept as packed ARGB ints from Color.getRGB(), so opaque black is saved as
     * -16777216; Integer.parseInt reads that signed decimal back to the same colour.
     */
    public static int foreground = Color.BLACK.getRGB();
    public static int selection = new Color(184, 207, 229).getRGB();
    public static int tbackground2 = 0;
    public static int tforeground = Color.BLACK.getRGB();
    public static int toolBarsForeground = new Color(60, 60, 60).getRGB();
    public static int toolBarButtonsFontSize = 12;
    public static int iconsSize = 16;
    public static int borderSize = 3;
    public static boolean backGrid = false;
    public static String pBackgroundIm = "";
    public static String tBackgroundIm = "";
    public static String fontname = "Dialog";
    public static int fontstyle = 0;
    public static int fontsize = 14;
    public static String pfontname = "Dialog";
    public static int pfontstyle = 0;
    public static int pfontsize = 13;
    public static String tfontname = "Dialog";
    public static int tfontsize = 14;
    public static int tagsfontsize = 12;
    public static boolean RTLSource = false;
    /**
     * Saved as the plain int value of the InputEvent modifier mask, like any other int setting.
     */
    public static int modifier = InputEvent.CTRL_DOWN_MASK;
    // tabs and window layout
    public static boolean bottomTabs = false;
    public static boolean wrapTabs = false;
    public static int windowsLayout = 0;
    public static boolean tabsVerticalDivider = true;
    public static boolean dockingVerticalDivider = true;
    public static boolean targetToolbarPosition = false;
    /**
     * Layout strings written by MainView.saveLayout on exit. Entries are joined with "|", docks
     * are stored as name:position and floats as name:x,y,width,height; an empty string means none.
     */
    public static String joinedTabsNames = "";
    public static String autoFloat = "";
    public static String autodockName1 = "";
    public static String autodockName2 = "";
    public static String autodockName3 = "";
    public static String dockedTabsNames = "";
    public static String openDocuments = "";
    public static String openServices = "";
    // files and folders
    public static String fileDirectory = System.getProperty("user.home");
    public static String contextDirectory = System.getProperty("user.home");
    public static String contextPath = "";
    public static String projectDirectory = System.getProperty("user.home");
    public static boolean searchCase = false;
    public static String fca = "";
    // workflow
    public static String segmentSeparator = ".!?";
    public static String segFormat = ".!?:;";
    public static int autosave = 5;
    public static boolean autotags = true;
    public static boolean autopilot = false;
    public static boolean autopilotUI = true;
    public static boolean autopilotDelayMode = true;
    public static int autopilotDelayFixed = 3000;
    public static int autopilotDelayVariable = 1000;
    public static boolean updateProjectStatistics = true;
    public static boolean pauseProjectStatistics = true;
    public static boolean matchBoardShortMatchInfo = false;
    public static boolean noWordSeparatorTargetLanguage = false;
    public static boolean smartSelection = false;
    public static boolean selectionRecording = false;
    public static boolean autoSelectionRecording = false;
    public static boolean selectionRecordingContext = false;
    // machine translation
    public static String autoTransferMT = "";
    public static boolean stopMT = false;
    public static boolean correctAA = false;
    public static boolean fragmentAdjustmentMT = false;
    public static String bingAPIKey = "";
    public static String mtSource2 = "";
    public static String mtTarget2 = "";
    public static String deeplAPIKey = "";
    public static String deeplAPIDomain = "api-free.deepl.com";
    public static String deeplAPIGlossary = "";
    public static String deeplAPIInstructions = "";
    public static int deeplAPIFormality = 0;
    public static String mtSource6 = "";
    public static String mtTarget6 = "";
    // AI assistant
    public static boolean aiServiceChatGPT = true;
    public static boolean aiServiceClaude = false;
    public static boolean aiServiceGemini = false;
    public static boolean aiServiceMistral = false;
    public static boolean aiServiceDeepSeek = false;
    public static boolean aiServiceGrok = false;
    public static boolean integrateALLAIs = false;
    public static String chatGPTServer = "";
    public static String chatGPTAPIKey = "";
    public static String chatGPTModel = "gpt-5-mini";
    public static String chatGPTModelAudio = "gpt-4o-mini-tts";
    public static String chatGPTVoiceAudio = "alloy";
    public static String claudeGPTAPIKey = "";
    public static String claudeGPTModel = "claude-haiku-4-5-20251001";
    public static String geminiGPTAPIKey = "";
    public static String geminiGPTModel = "gemini-2.5-flash";
    public static String mistralGPTAPIKey = "";
    public static String mistralGPTModel = "mistral-small-latest";
    public static String deepSeekGPTAPIKey = "";
    public static String deepSeekGPTModel = "deepseek-chat";
    public static String grokGPTAPIKey = "";
    public static String grokGPTModel = "grok-4-fast-reasoning";
    public static String chatGPTGlossary = "None";
    public static String chatGPTPromptSystem = "You are a professional translator.";
    public static String chatGPTPromptAssistant = "";
    /**
     * The prompt templates hold {source} and {target} placeholders; LanguageCodes keeps the
     * project's language names for them.
     */
    public static String chatGPTPromptTranslate = "*Translate* from {source} into {target}:";
    public static String chatGPTPromptCheck = "*Check* the {source} text and its {target} translation for errors:";
    public static String chatGPTPromptM1 = "*Explain* the {source} text:";
    public static String chatGPTPromptM2 = "*Improve* the {target} text:";
    public static String chatGPTPromptM3 = "*Synonyms* for the {target} text:";
    public static String chatGPTPromptM4 = "*Shorten* the {target} text:";
    public static String chatGPTPromptM5 = "*Define* the {source} term:";
    /**
     * Empty strings are stored as empty values and load back as empty strings, not as missing
     * keys, so an emptied prompt stays empty.
     */
    public static String chatGPTPromptM6 = "";
    public static String chatGPTPromptM7 = "";
    public static String chatGPTPromptM8 = "";
    public static String chatGPTPromptM9 = "";
    public static String chatGPTPromptM10 = "";
    public static int chatGPTAction = 0;
    public static int aiServiceActivation = 0;
    public static int chatGPTDefaultPrompt = 0;
    public static int chatGPTDefaultContext = 0;
    public static int chatGPTSpeak = 0;
    public static int ttsSpeak = 0;
    public static boolean chatGPTHideButtons = false;
    public static boolean chatGPTPause = false;
    public static boolean fuzzyMatchCorrectionAI = false;
    public static boolean assembledTransCorrectionAI = false;

    /**
     * Not a stored setting: it returns the JVM's default locale on each call.
     */
    public static Locale getUserLocale() {
        return Locale.getDefault();
    }

    /**
     * Reads the saved settings; a missing file keeps the defaults, and a value that does not
     * parse keeps its field's default.
     */
    public static void load() {
        // With no file yet, as on a first start, every field keeps its initialiser's value.
        if (!file.exists()) {
            return;
        }
        Properties p = new Properties();
        // A read failure is logged and returns before any field is set, so a partly read file is
        // never applied.
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.WARNING, null, ex);
            return;
        }
        // Only keys that name a setting field are used. Other keys in the file are ignored, and a
        // setting absent from the file keeps its current value.
        for (Field f : settings()) {
            String v = p.getProperty(f.getName());
            if (v == null) {
                continue;
            }
            try {
                // Static fields take null as the target object. A value such as autosave=abc
                // throws NumberFormatException, which is logged with the field's name and leaves
                // only that field unchanged; the loop goes on with the next field.
                if (f.getType() == int.class) {
                    f.setInt(null, Integer.parseInt(v));
                } else if (f.getType() == boolean.class) {
                    // Boolean.parseBoolean never throws: any text other than true, in any letter
                    // case, becomes false.
                    f.setBoolean(null, Boolean.parseBoolean(v));
                } else {
                    // Every remaining setting field is a String, so the text is stored as it
                    // stands.
                    f.set(null, v);
                }
            } catch (NumberFormatException | IllegalAccessException ex) {
                Logger.getLogger(AppPreferences.class.getName()).log(Level.WARNING, f.getName(), ex);
            }
        }
    }

    /**
     * Converts each setting with String.valueOf, so booleans become true or false and ints become
     * signed decimals that load() parses back.
     */
    public static void save() {
        Properties p = new Properties();
        try {
            for (Field f : settings()) {
                p.setProperty(f.getName(), String.valueOf(f.get(null)));
            }
        } catch (IllegalAccessException ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
        // FileOutputStream replaces the whole file, so keys that no longer match a field are
        // dropped.
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "Preferences");
        } catch (IOException ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * getFields returns only public fields. Of these, the static, non-final ones that are not the
     * File are the settings, in the order the reflection API returns them.
     */
    private static java.util.List<Field> settings() {
        java.util.List<Field> list = new java.util.ArrayList<>();
        for (Field f : AppPreferences.class.getFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() != File.class) {
                list.add(f);
            }
        }
        return list;
    }
}
