/*
 * Runs an AI assistant tab whose chat pane and buttons turn the current segment or a selection,
 * plus a stored prompt, into requests. Each runs on a background worker against the selected
 * service or, outside chat mode with integrateALLAIs, every service with a key. Replies go to the
 * shared result fields, then on the event thread to the pane, the match board and possibly the
 * workflow. A Context object carries segments, terms and chat history into each call; requestId
 * lets only the newest request publish. setMainView creates the panes and buttons, so it must run
 * before anything that uses them.
 */
package translator.ai;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.GlossaryResource;
import translator.LanguageCodes;
import translator.MainView;
import translator.MatchBoard;
import translator.MySwingWorker;
import translator.Options;
import translator.Project;
import translator.Prompter;
import translator.ResourceView;
import translator.ScrollPaneWatermark;
import translator.SourceView;
import translator.TabView;
import translator.TargetView;
import translator.TranslateEvent;
import translator.WorkflowManager;
import translator.XMLHelper;
import translator.audio.VoiceCapture;
import translator.ui.GridPanel;
import translator.ui.HighlightCaret;
import translator.ui.UITools;
import translator.ui.kodo.KodoButton;
import translator.xliff.XLIFFUnit;

public class CTLinguist extends DefaultResource {

    /**
     * Instruction sent with a recorded clip when the voice combo is at index 0. sendVoicePrompt
     * replaces {source} and {target} with the current language names and strips asterisks before
     * use. The field is public and not final, so other code can swap the wording at run time.
     */
    public static String TRANSLATE_VOICE_PROMPT = "Translate this {source} recording into {target}. Output only {target} translation, please.";
    /**
     * Instruction for voice mode 2, the "Transcribe" entry of comboVoice. It has no placeholders
     * or asterisks, so the replacements in sendVoicePrompt leave it unchanged.
     */
    public static String DICTATE_VOICE_PROMPT = "Transcribe this recording. Output only the transcrption, please.";

    /**
     * Tab title given to addTab in setMainView and also the key that removeTab uses in
     * closeResource, so both calls must see the same string.
     */
    private String resourceName = "CT Linguist";

    //AI Engines
    private GrokAPI grokAPI;
    /**
     * Service clients are created lazily, by setAPI for the selected service or by promptAll for
     * every service with a key. A null field means that service is not set up: prompt() then skips
     * it even when its preference flag is true, and the close and error loops ignore it.
     */
    private DeepSeekAPI deepSeekAPI;
    private MistralAPI mistralAPI;
    private ChatGPTAPI chatGPTAPI;
    private ClaudeAPI claudeAPI;
    private GeminiAPI geminiAPI;

    /**
     * Main window reference set in setMainView; every view, pane and the match board are reached
     * through it, so most methods fail with a NullPointerException if called before setMainView.
     */
    private MainView topui;
    /**
     * Context menu built by setPopup and shown by the chat pane's mouse listener on a platform
     * popup trigger.
     */
    private JPopupMenu pop;
    private TabView tview;
    private SourceView sourceview;
    private GridPanel mainPanel;
    private JPanel panelPrompts;
    private JPanel panelAPIs;
    /**
     * Holds both the conversation and the user's typing: replies are inserted with the "chat"
     * style, and the text after the last newline is what Enter sends as a new prompt.
     */
    private JTextPane chatPane;
    /**
     * Its selected index is the voice mode used by sendVoicePrompt: 0 translate, 1 voice edit, 2
     * transcribe, 3 voice chat. The order comes from the voiceOptions array in setServicesPanel.
     */
    private JComboBox comboVoice;
    private KodoButton buttonVoice;
    private KodoButton buttonContext;

    //CheckBoxes
    private JRadioButton serviceAIButton1 = null;
    private JRadioButton serviceAIButton2 = null;
    private JRadioButton serviceAIButton3 = null;
    private JRadioButton serviceAIButton4 = null;
    private JRadioButton serviceAIButton5 = null;
    private JRadioButton serviceAIButton6 = null;

    //Buttons
    private JButton translateButton;
    private JButton correctButton;
    private KodoButton newChatButton;
    private JButton mButton1;
    private JButton mButton2;
    private JButton mButton3;
    private JButton mButton4;
    private JButton mButton5;
    private JButton mButton6;
    private JButton mButton7;
    private JButton mButton8;
    private JButton mButton9;
    private JButton mButton10;

    /**
     * Keeps only the most recent translate() worker; chat, talk and voice workers are local
     * variables and are not stored.
     */
    private MySwingWorker worker;
    /**
     * Reply of the selected service for the latest request. It is reset to "" before each request,
     * written on the background thread and read in finished or done on the event thread; the
     * Transfer button and apply() send whatever it holds.
     */
    private String result; //for currently selected service
    /**
     * Per-service replies; only promptAll fills them. With a single-service call they stay "", so
     * done and finished post just result to the match board.
     */
    private String resultChatGTP;
    private String resultClaude;
    private String resultGemini;
    private String resultMistral;
    private String resultDeepSeek;
    private String resultGrok;
    /**
     * Display label of the active service, set by setAPI. It becomes the provider name of the AI
     * match and is compared with AppPreferences.autoTransferMT to decide whether a reply is
     * transferred automatically.
     */
    private String name = "ChatGPT"; //default
    /**
     * Twelve prompts indexed like AppPreferences.chatGPTDefaultPrompt in message(): 0 translate, 1
     * check, 2 to 11 the M1 to M10 prompts.
     */
    private String[] prompts;
    /**
     * Phrase sent with the last request; a service radio button resends it with prompt so the
     * newly chosen service answers the same question.
     */
    private String input;
    /**
     * Last start prompt, kept for resending on a service switch; chat sets it to null while a
     * project-context request runs, so switching then sends nothing.
     */
    private String prompt;
    /**
     * When false, translate and showMessage clear the pane first, and with integrateALLAIs every
     * keyed service is asked; when true, replies are appended and stored as chat context.
     */
    private boolean chatMode; //when promping with text, do not clear
    /**
     * Typed prompts, oldest first; promptChat removes an entry before adding it, so a repeated
     * prompt moves to the end instead of appearing twice.
     */
    private List<String> promptHistory;
    /**
     * Cursor into promptHistory for the Up and Down keys. It is set to the history size after each
     * sent prompt, meaning past the newest entry; -1 stands for the empty line before the oldest.
     */
    private int prompIndex = 0;
    private int blinkRate;
    
    /**
     * Static, so the value is shared by every instance; nothing in this class reads or writes it.
     */
    public static int selectedOptionsTab = 0;

    private int maxContextsSize = 2;
    
    /**
     * Number of completed text-to-speech calls in this session; talk() compares it with 15 when
     * AppPreferences.isTrialVersion is set.
     */
    private int speakCount;
    /**
     * Running number used to label voice-chat replies in the context as "#0", "#1" and so on.
     */
    private int voicePromptIndex = 0;


    //Chat context:
    private Context context;
    
    /**
     * Each request captures ++requestId and, when its worker ends, drops its reply if the counter
     * has moved on. Example: a translation takes id 4, the user then sends a chat with id 5; when
     * the translation ends, 4 != 5, so it only counts its agent down and shows nothing.
     */
    private volatile int requestId = 0;

    /**
     * Chooses the service and loads the prompts before any UI exists; the panes and buttons stay
     * null until setMainView.
     */
    public CTLinguist() {
        setAPI();
        context = new Context();
        promptHistory = new ArrayList();
        prompts = new String[12];
        setPrompts();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Picks one service from the preference flags. The first true flag in the fixed order wins,
     * and with no flag set the label falls back to ChatGPT. When integrateALLAIs is false, every
     * client is dropped first, so only the chosen one exists afterwards; otherwise clients made
     * earlier are kept for promptAll.
     */
    private void setAPI() {
        if (!AppPreferences.integrateALLAIs) {
            chatGPTAPI = null;
            claudeAPI = null;
            geminiAPI = null;
            mistralAPI = null;
            deepSeekAPI = null;
            grokAPI = null;
        }
        if (AppPreferences.aiServiceChatGPT) {
            name = "ChatGPT";
            if (chatGPTAPI == null) {
                chatGPTAPI = new ChatGPTAPI();
            }
        } else if (AppPreferences.aiServiceClaude) {
            name = "Claude";
            if (claudeAPI == null) {
                claudeAPI = new ClaudeAPI();
            }
        } else if (AppPreferences.aiServiceGemini) {
            name = "Gemini";
            if (geminiAPI == null) {
                geminiAPI = new GeminiAPI();
            }
        } else if (AppPreferences.aiServiceMistral) {
            name = "Mistral";
            if (mistralAPI == null) {
                mistralAPI = new MistralAPI();
            }
        } else if (AppPreferences.aiServiceDeepSeek) {
            name = "DeepSeek";
            if (deepSeekAPI == null) {
                deepSeekAPI = new DeepSeekAPI();
            }
        } else if (AppPreferences.aiServiceGrok) {
            name = "Grok";
            if (grokAPI == null) {
                grokAPI = new GrokAPI();
            }
        } else {
            name = "ChatGPT";
            if (chatGPTAPI == null) {
                chatGPTAPI = new ChatGPTAPI();
            }
        }
    }

    /**
     * True only when the ChatGPT client exists and its key is non-empty. The speech features
     * (talk, sendVoicePrompt) go through that client, so this decides whether the source view gets
     * a speak button.
     */
    private boolean isAITalkReady() {
        if (chatGPTAPI != null && AppPreferences.chatGPTAPIKey.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Copies the current preference strings into the array. Later edits to the preferences reach
     * message() only after this is called again.
     */
    void setPrompts() {
        prompts[0] = AppPreferences.chatGPTPromptTranslate;
        prompts[1] = AppPreferences.chatGPTPromptCheck;
        prompts[2] = AppPreferences.chatGPTPromptM1;
        prompts[3] = AppPreferences.chatGPTPromptM2;
        prompts[4] = AppPreferences.chatGPTPromptM3;
        prompts[5] = AppPreferences.chatGPTPromptM4;
        prompts[6] = AppPreferences.chatGPTPromptM5;
        prompts[7] = AppPreferences.chatGPTPromptM6;
        prompts[8] = AppPreferences.chatGPTPromptM7;
        prompts[9] = AppPreferences.chatGPTPromptM8;
        prompts[10] = AppPreferences.chatGPTPromptM9;
        prompts[11] = AppPreferences.chatGPTPromptM10;
    }

    /**
     * Returns at once while the prompt panel has not been built, since mButton1 stays null until
     * setPromptsPanel. It then refreshes every title and tooltip from the preferences, so edited
     * prompts show without rebuilding the tab.
     */
    void setButtonsText() {
        if (mButton1 == null) {
            return;
        }
        //Buttons: title from the prompt's *-marked text or its first word
        String title = getButtonTitle(AppPreferences.chatGPTPromptTranslate
                , ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE"));
        translateButton.setText(title);
        translateButton.setToolTipText(AppPreferences.chatGPTPromptTranslate);
        title = getButtonTitle(AppPreferences.chatGPTPromptCheck
                , ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK"));
        correctButton.setText(title);
        correctButton.setToolTipText(AppPreferences.chatGPTPromptCheck);
        title = getButtonTitle(AppPreferences.chatGPTPromptM1, "M1");
        mButton1.setText(title);
        mButton1.setToolTipText(AppPreferences.chatGPTPromptM1);
        title = getButtonTitle(AppPreferences.chatGPTPromptM2, "M2");
        mButton2.setText(title);
        mButton2.setToolTipText(AppPreferences.chatGPTPromptM2);
        title = getButtonTitle(AppPreferences.chatGPTPromptM3, "M3");
        mButton3.setText(title);
        mButton3.setToolTipText(AppPreferences.chatGPTPromptM3);
        title = getButtonTitle(AppPreferences.chatGPTPromptM4, "M4");
        mButton4.setText(title);
        mButton4.setToolTipText(AppPreferences.chatGPTPromptM4);
        title = getButtonTitle(AppPreferences.chatGPTPromptM5, "M5");
        mButton5.setText(title);
        mButton5.setToolTipText(AppPreferences.chatGPTPromptM5);
        // A third grid row is needed only when at least one of the M6 to M10 prompts is non-empty;
        // if all five are empty the panel keeps two rows of five.
        int rows = 2;
        if (AppPreferences.chatGPTPromptM6.length() > 0
                || AppPreferences.chatGPTPromptM7.length() > 0
                || AppPreferences.chatGPTPromptM8.length() > 0
                || AppPreferences.chatGPTPromptM9.length() > 0
                || AppPreferences.chatGPTPromptM10.length() > 0) {
            rows = 3;
        }
        title = getButtonTitle(AppPreferences.chatGPTPromptM6, "M6");
        mButton6.setText(title);
        mButton6.setToolTipText(AppPreferences.chatGPTPromptM6);
        title = getButtonTitle(AppPreferences.chatGPTPromptM7, "M7");
        mButton7.setText(title);
        mButton7.setToolTipText(AppPreferences.chatGPTPromptM7);
        title = getButtonTitle(AppPreferences.chatGPTPromptM8, "M8");
        mButton8.setText(title);
        mButton8.setToolTipText(AppPreferences.chatGPTPromptM8);
        title = getButtonTitle(AppPreferences.chatGPTPromptM9, "M9");
        mButton9.setText(title);
        mButton9.setToolTipText(AppPreferences.chatGPTPromptM9);
        title = getButtonTitle(AppPreferences.chatGPTPromptM10, "M10");
        mButton10.setText(title);
        mButton10.setToolTipText(AppPreferences.chatGPTPromptM10);
        // The five extra buttons are removed first so that re-adding them neither duplicates them
        // nor leaves them in a hidden row; removing a component that is not in the panel changes
        // nothing.
        panelPrompts.remove(mButton6);
        panelPrompts.remove(mButton7);
        panelPrompts.remove(mButton8);
        panelPrompts.remove(mButton9);
        panelPrompts.remove(mButton10);
        panelPrompts.setLayout(new GridLayout(rows, 5, 1, 1)); //rows are recalculated
        if (rows == 3) {
            panelPrompts.add(mButton6);
            panelPrompts.add(mButton7);
            panelPrompts.add(mButton8);
            panelPrompts.add(mButton9);
            panelPrompts.add(mButton10);
        }
        panelPrompts.revalidate();
        panelPrompts.repaint();
    }

    public String getName() {
        return name;
    }

    /**
     * Builds the chat pane's context menu with three entries: Clear, Hide buttons and Pause. The
     * two check items write straight into the AppPreferences statics, so their state persists
     * across every place that reads those flags.
     */
    private void setPopup() {
        pop = new JPopupMenu();
        JCheckBoxMenuItem item1 = new JCheckBoxMenuItem(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HIDE BUTTONS"));
        item1.setSelected(AppPreferences.chatGPTHideButtons);
        item1.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Hiding removes the prompt panel from the SOUTH slot and showing adds it back
                // there; revalidate and repaint then redo the layout.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.chatGPTHideButtons = true;
                    mainPanel.remove(panelPrompts);
                } else {
                    AppPreferences.chatGPTHideButtons = false;
                    mainPanel.add(panelPrompts, BorderLayout.SOUTH);
                }
                mainPanel.revalidate();
                mainPanel.repaint();
            }
        });
        JCheckBoxMenuItem item2 = new JCheckBoxMenuItem(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PAUSE AI SERVICE"));
        item2.setSelected(AppPreferences.chatGPTPause);
        item2.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // The pause flag is checked at the start of translate, chat and voicePrompt,
                    // which then return without a message.
                    AppPreferences.chatGPTPause = true;
                } else {
                    AppPreferences.chatGPTPause = false;
                }
            }
        });

        JMenuItem item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLEAR"));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clears only the pane text; the Context and the prompt history are kept.
                newChat();
            }
        });
        pop.add(item);
        pop.add(item1);
        pop.add(item2);
    }

    private void showPopUp(Component comp, int x, int y) {
        pop.show(comp, x, y);
    }

    //Interface:
    @Override
    public void setMainView(MainView topui) {
        // Builds the whole tab in a fixed order: the main panel must exist before the popup, the
        // NORTH service bar and the SOUTH prompt bar are added to it, then the chat scroll pane
        // goes in the CENTER and the panel is registered as a tab.
        this.topui = topui;
        tview = topui.getTabView();
        sourceview = topui.getSourceView();

        mainPanel = new GridPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setOpaque(false);
        // The panel is made opaque only when AppPreferences.alpha is -1 and a background image
        // path is set.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
            mainPanel.setOpaque(true);
            mainPanel.setBackground(topui.getMainPanelBackgroundColor());
        }
        setPopup();
        setServicesPanel(); //top panel
        setPromptsPanel(); //bottom panel
        // The speak button in the source view is offered only when the ChatGPT client and its key
        // are available, since the speech calls use that client.
        if (isAITalkReady()) {
            sourceview.addSpeakButton();
        }
        mainPanel.add(createScrollPane(), BorderLayout.CENTER);
        
        tview.addTab(this, resourceName, mainPanel);
    }

    /**
     * Builds the bottom bar: a five-column grid with Translate, Check, Transfer, New chat and
     * Options in the first row and the M1 to M5 prompt buttons in the second. Each prompt button
     * reads its preference at click time, so edited prompts apply without rebuilding.
     */
    void setPromptsPanel() {
        panelPrompts = new JPanel();

        if (AppPreferences.alpha != -1) {
            panelPrompts.setOpaque(false);
        } else {
            panelPrompts.setOpaque(false);
        }
        if (AppPreferences.tbackground2 != 0) {
            if (!AppPreferences.backGrid) {
                panelPrompts.setBackground(topui.getMainPanelBackgroundColor());
            } else {
                panelPrompts.setBackground(topui.getMainPanelBackgroundColor());
            }
        }
        panelPrompts.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        boolean nimbuslaf = false;
        if (AppPreferences.laf.equals("Nimbus")) {
            nimbuslaf = true;
        }

        //Buttons: title from the prompt's *-marked text or its first word
        //Translate
        String title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE");
        // This button starts with the plain bundle text as its title; setButtonsText later sets it
        // from getButtonTitle like the others.
        translateButton = new KodoButton(title);
        translateButton.setToolTipText(AppPreferences.chatGPTPromptTranslate);
        translateButton.setBackground(topui.getMainPanelBackgroundColor());
        translateButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        translateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                //get instructions
                String s = getPrompt(true, false);
                if (s != null) {
                    chatPane.requestFocusInWindow();
                    translate(s, true, false); //true - use this prompt for context (in connection with workflow)
                }
            }
        });
        //Check
        title = getButtonTitle(AppPreferences.chatGPTPromptCheck
                , ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK"));
        correctButton = new KodoButton(title);
        correctButton.setToolTipText(AppPreferences.chatGPTPromptCheck);
        correctButton.setBackground(topui.getMainPanelBackgroundColor());
        correctButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        correctButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The placeholders in the prompt decide which pane text goes with it. Example:
                // "Check {target} grammar" gives sourceLang false and targetLang true, so the
                // target selection, or the whole target text, is appended. An empty prompt does
                // nothing.
                String startPrompt = AppPreferences.chatGPTPromptCheck;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        // Chat mode true, so the reply is appended to the pane and recorded in the
                        // context instead of clearing the conversation.
                        chat(startPrompt, s, true);
                    }
                }
            }
        });
        //M1
        title = getButtonTitle(AppPreferences.chatGPTPromptM1, "M1");
        // M1 to M10 follow the Check button's pattern, each bound to its own preference string and
        // with a fallback title "M1" to "M10" when the prompt has no space and no asterisk pair.
        mButton1 = new KodoButton(title);
        mButton1.setToolTipText(AppPreferences.chatGPTPromptM1);
        mButton1.setBackground(topui.getMainPanelBackgroundColor());
        mButton1.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM1;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    //get instructions
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true);
                    }
                }
            }
        });
        //M2
        title = getButtonTitle(AppPreferences.chatGPTPromptM2, "M2");
        mButton2 = new KodoButton(title);
        mButton2.setToolTipText(AppPreferences.chatGPTPromptM2);
        mButton2.setBackground(topui.getMainPanelBackgroundColor());
        mButton2.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM2;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true);
                    }
                }
            }
        });
        //M3
        title = getButtonTitle(AppPreferences.chatGPTPromptM3, "M3");
        mButton3 = new KodoButton(title);
        mButton3.setToolTipText(AppPreferences.chatGPTPromptM3);
        mButton3.setBackground(topui.getMainPanelBackgroundColor());
        mButton3.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM3;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true);
                    }
                }
            }
        });
        //M4
        title = getButtonTitle(AppPreferences.chatGPTPromptM4, "M4");
        mButton4 = new KodoButton(title);
        mButton4.setToolTipText(AppPreferences.chatGPTPromptM4);
        mButton4.setBackground(topui.getMainPanelBackgroundColor());
        mButton4.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM4;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true);
                    }
                }
            }
        });
        //M5
        title = getButtonTitle(AppPreferences.chatGPTPromptM5, "M5");
        mButton5 = new KodoButton(title);
        mButton5.setToolTipText(AppPreferences.chatGPTPromptM5);
        mButton5.setBackground(topui.getMainPanelBackgroundColor());
        mButton5.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton5.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM5;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true);
                    }
                }
            }
        });
        // rows is never raised in this method, so the M6 to M10 buttons are created here but only
        // setButtonsText puts them into the panel.
        int rows = 2;
        //M6
        title = getButtonTitle(AppPreferences.chatGPTPromptM6, "M6");
        mButton6 = new KodoButton(title);
        mButton6.setToolTipText(AppPreferences.chatGPTPromptM6);
        mButton6.setBackground(topui.getMainPanelBackgroundColor());
        mButton6.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton6.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM6;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true);
                    }
                }
            }
        });
        //M7
        title = getButtonTitle(AppPreferences.chatGPTPromptM7, "M7");
        mButton7 = new KodoButton(title);
        mButton7.setToolTipText(AppPreferences.chatGPTPromptM7);
        mButton7.setBackground(topui.getMainPanelBackgroundColor());
        mButton7.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton7.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM7;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true);
                    }
                }
            }
        });
        //M8
        title = getButtonTitle(AppPreferences.chatGPTPromptM8, "M8");
        mButton8 = new KodoButton(title);
        mButton8.setToolTipText(AppPreferences.chatGPTPromptM8);
        mButton8.setBackground(topui.getMainPanelBackgroundColor());
        mButton8.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton8.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM8;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true);
                    }
                }
            }
        });
        //M9
        title = getButtonTitle(AppPreferences.chatGPTPromptM9, "M9");
        mButton9 = new KodoButton(title);
        mButton9.setToolTipText(AppPreferences.chatGPTPromptM9);
        mButton9.setBackground(topui.getMainPanelBackgroundColor());
        mButton9.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton9.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM9;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true);
                    }
                }
            }
        });
        //M10
        title = getButtonTitle(AppPreferences.chatGPTPromptM10, "M10");
        mButton10 = new KodoButton(title);
        mButton10.setToolTipText(AppPreferences.chatGPTPromptM10);
        mButton10.setBackground(topui.getMainPanelBackgroundColor());
        mButton10.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton10.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM10;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true);
                    }
                }
            }
        });

        //Transfer
        title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER");
        // Sends the selected service's last reply to the workflow manager with auto false, so the
        // transfer counts as a manual one.
        JButton transferButton = new KodoButton(title);
        transferButton.setBackground(topui.getMainPanelBackgroundColor());
        transferButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        transferButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyResult(result, false);
            }
        });
        //ResetChat
        title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW CHAT");
        // Also serves as a busy marker: each request calls setActive(true) on it and the newest
        // request's completion sets it back to false.
        newChatButton = new KodoButton(title);
        newChatButton.setBackground(topui.getMainPanelBackgroundColor());
        newChatButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        newChatButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                newChat();
            }
        });
        //Options
        title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPTIONS");
        // Opens the options dialog centred over the main window through setOptions(MainView).
        JButton optionsButton = new KodoButton(title);
        optionsButton.setBackground(topui.getMainPanelBackgroundColor());
        optionsButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        optionsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setOptions(topui);
            }
        });

        // Five columns; rows is 2 here, so the ten added buttons fill two full rows.
        panelPrompts.setLayout(new GridLayout(rows, 5, 1, 1));

        panelPrompts.add(translateButton);
        panelPrompts.add(correctButton);
        panelPrompts.add(transferButton);
        panelPrompts.add(newChatButton);
        panelPrompts.add(optionsButton);
        panelPrompts.add(mButton1);
        panelPrompts.add(mButton2);
        panelPrompts.add(mButton3);
        panelPrompts.add(mButton4);
        panelPrompts.add(mButton5);
        if (rows == 3) {
            panelPrompts.add(mButton6);
            panelPrompts.add(mButton7);
            panelPrompts.add(mButton8);
            panelPrompts.add(mButton9);
            panelPrompts.add(mButton10);
        }
        // The panel is built even when hidden, so the popup's Hide buttons item can add it back
        // later.
        if (!AppPreferences.chatGPTHideButtons) {
            mainPanel.add(panelPrompts, BorderLayout.SOUTH);
        }
    }

    /**
     * Builds the top bar: a leading glue, the service radio buttons inserted by
     * addAIServiceCheckBoxes, then the Context button, the voice button and the voice-mode combo,
     * laid out left to right.
     */
    void setServicesPanel() {
        //APIS
        panelAPIs = new JPanel();
        panelAPIs.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        panelAPIs.setLayout(new BoxLayout(panelAPIs, BoxLayout.X_AXIS));
        if (AppPreferences.alpha != -1) {
            panelAPIs.setOpaque(false);
        } else {
            panelAPIs.setOpaque(true);
        }
        panelAPIs.setBackground(topui.getMainPanelBackgroundColor());

        //Context button
        buttonContext = new KodoButton(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("CONTEXT"));
        buttonContext.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CREATE PROJECT CONTEXT FOR AI"));
        // When AppPreferences.operatingSystem is 0 the button is not focusable, so clicking it
        // leaves keyboard focus in the editor.
        if (AppPreferences.operatingSystem == 0) {
            buttonContext.setFocusable(false);
        }
        buttonContext.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonContext.setBackground(topui.getMainPanelBackgroundColor());
        buttonContext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                createProjectContext();
            }
        });
        buttonVoice = new KodoButton(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TALK TO AI"));
        buttonVoice.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TALK TO AI"));
        if (AppPreferences.operatingSystem == 0) {
            buttonVoice.setFocusable(false);
        }
        buttonVoice.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonVoice.setBackground(topui.getMainPanelBackgroundColor());
        buttonVoice.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Voice capture is started through the resource view rather than called here
                // directly.
                topui.getResourceView().speakToAI();
            }
        });
        // The order of these labels fixes the voice-mode numbers used by sendVoicePrompt and its
        // done(): 0 translate, 1 voice edit, 2 transcribe, 3 voice chat.
        String[] voiceOptions = new String[]{"Translate", "Voice edit", "Transcribe", "Voice chat"};
        comboVoice = new JComboBox<>(voiceOptions);
        // Preferred and maximum width are pinned to 150 so BoxLayout does not stretch the combo
        // across the bar.
        comboVoice.setPreferredSize(new Dimension(150, comboVoice.getPreferredSize().height));
        comboVoice.setMaximumSize(new Dimension(150, comboVoice.getPreferredSize().height + 2));

        //Check boxes
        serviceAIButton1 = new JRadioButton("ChatGPT");
        serviceAIButton1.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        serviceAIButton1.setOpaque(false);
        serviceAIButton1.setForeground(new Color(AppPreferences.toolBarsForeground));
        // The initial selection is set before the listener is attached, so building the bar
        // triggers neither setAPI nor a resend.
        if (AppPreferences.aiServiceChatGPT) {
            serviceAIButton1.setSelected(true);
        }
        serviceAIButton1.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED events act; the DESELECTED event that the group fires for the
                // previous button is ignored. Setting this flag and clearing the other five lets
                // setAPI resolve to this service, after which the last request is resent to it.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.aiServiceChatGPT = true;
                    AppPreferences.aiServiceClaude = false;
                    AppPreferences.aiServiceGemini = false;
                    AppPreferences.aiServiceMistral = false;
                    AppPreferences.aiServiceDeepSeek = false;
                    AppPreferences.aiServiceGrok = false;
                    setAPI();
                    // Only this listener re-checks the speak button, since speech depends on the
                    // ChatGPT client that setAPI has just created.
                    if (isAITalkReady()) {
                        sourceview.addSpeakButton();
                    }
                    // prompt is null before the first request and during a project-context
                    // request, so in those cases the switch sends nothing.
                    if (prompt != null) {
                        chat(prompt, input, chatMode);
                    }
                }
            }
        });

        serviceAIButton2 = new JRadioButton("Claude");
        serviceAIButton2.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        serviceAIButton2.setOpaque(false);
        serviceAIButton2.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.aiServiceClaude) {
            serviceAIButton2.setSelected(true);
        }
        serviceAIButton2.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.aiServiceClaude = true;
                    AppPreferences.aiServiceChatGPT = false;
                    AppPreferences.aiServiceGemini = false;
                    AppPreferences.aiServiceMistral = false;
                    AppPreferences.aiServiceDeepSeek = false;
                    AppPreferences.aiServiceGrok = false;
                    setAPI();
                    if (prompt != null) {
                        chat(prompt, input, chatMode);
                    }
                }
            }
        });

        serviceAIButton3 = new JRadioButton("Gemini");
        serviceAIButton3.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        serviceAIButton3.setOpaque(false);
        serviceAIButton3.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.aiServiceGemini) {
            serviceAIButton3.setSelected(true);
        }
        serviceAIButton3.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.aiServiceGemini = true;
                    AppPreferences.aiServiceClaude = false;
                    AppPreferences.aiServiceChatGPT = false;
                    AppPreferences.aiServiceMistral = false;
                    AppPreferences.aiServiceDeepSeek = false;
                    AppPreferences.aiServiceGrok = false;
                    setAPI();
                    if (prompt != null) {
                        chat(prompt, input, chatMode);
                    }
                }
            }
        });
        serviceAIButton4 = new JRadioButton("Mistral");
        serviceAIButton4.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        serviceAIButton4.setOpaque(false);
        serviceAIButton4.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.aiServiceMistral) {
            serviceAIButton4.setSelected(true);
        }
        serviceAIButton4.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.aiServiceMistral = true;
                    AppPreferences.aiServiceClaude = false;
                    AppPreferences.aiServiceChatGPT = false;
                    AppPreferences.aiServiceGemini = false;
                    AppPreferences.aiServiceDeepSeek = false;
                    AppPreferences.aiServiceGrok = false;
                    setAPI();
                    if (prompt != null) {
                        chat(prompt, input, chatMode);
                    }
                }
            }
        });

        serviceAIButton5 = new JRadioButton("DeepSeek");
        serviceAIButton5.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        serviceAIButton5.setOpaque(false);
        serviceAIButton5.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.aiServiceDeepSeek) {
            serviceAIButton5.setSelected(true);
        }
        serviceAIButton5.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.aiServiceDeepSeek = true;
                    AppPreferences.aiServiceMistral = false;
                    AppPreferences.aiServiceClaude = false;
                    AppPreferences.aiServiceChatGPT = false;
                    AppPreferences.aiServiceGemini = false;
                    AppPreferences.aiServiceGrok = false;
                    setAPI();
                    if (prompt != null) {
                        chat(prompt, input, chatMode);
                    }
                }
            }
        });
        
        serviceAIButton6 = new JRadioButton("Grok");
        serviceAIButton6.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        serviceAIButton6.setOpaque(false);
        serviceAIButton6.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.aiServiceGrok) {
            serviceAIButton6.setSelected(true);
        }
        serviceAIButton6.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.aiServiceGrok = true;
                    AppPreferences.aiServiceDeepSeek = false;
                    AppPreferences.aiServiceMistral = false;
                    AppPreferences.aiServiceClaude = false;
                    AppPreferences.aiServiceChatGPT = false;
                    AppPreferences.aiServiceGemini = false;
                    setAPI();
                    if (prompt != null) {
                        chat(prompt, input, chatMode);
                    }
                }
            }
        });

        // The group makes the six buttons mutually exclusive, including those that
        // addAIServiceCheckBoxes leaves out of the panel.
        ButtonGroup bgr = new ButtonGroup();
        bgr.add(serviceAIButton1);
        bgr.add(serviceAIButton2);
        bgr.add(serviceAIButton3);
        bgr.add(serviceAIButton4);
        bgr.add(serviceAIButton5);
        bgr.add(serviceAIButton6);

        // The glue sits at index 0, so addAIServiceCheckBoxes inserts the radio buttons from index
        // 1, between the glue and the strut that follows.
        panelAPIs.add(Box.createHorizontalGlue());

        addAIServiceCheckBoxes();
        
        panelAPIs.add(Box.createHorizontalStrut(25));
        panelAPIs.add(buttonContext);
        panelAPIs.add(Box.createHorizontalStrut(5));
        panelAPIs.add(buttonVoice);
        panelAPIs.add(Box.createHorizontalStrut(5));
        panelAPIs.add(comboVoice);

        mainPanel.add(panelAPIs, BorderLayout.NORTH);

    }

    /**
     * Shows only services with a non-empty key. On the first call the panel holds just the glue;
     * on a later call it holds more, so all six are removed first and the keyed ones reinserted.
     * Example: keys for ChatGPT and Gemini only gives glue, ChatGPT at 1, Gemini at 2, then the
     * strut and buttons.
     */
    public void addAIServiceCheckBoxes() {
        if (panelAPIs != null) {
            int componentCount = panelAPIs.getComponentCount();
            if (componentCount > 1) {
                panelAPIs.remove(serviceAIButton1);
                panelAPIs.remove(serviceAIButton2);
                panelAPIs.remove(serviceAIButton3);
                panelAPIs.remove(serviceAIButton4);
                panelAPIs.remove(serviceAIButton5);
                panelAPIs.remove(serviceAIButton6);
            }
            int count = 1;
            if (AppPreferences.chatGPTAPIKey.length() > 0) {
                panelAPIs.add(serviceAIButton1, count);
                count++;
            }
            if (AppPreferences.claudeGPTAPIKey.length() > 0) {
                panelAPIs.add(serviceAIButton2, count);
                count++;
            }
            if (AppPreferences.geminiGPTAPIKey.length() > 0) {
                panelAPIs.add(serviceAIButton3, count);
                count++;
            }
            if (AppPreferences.mistralGPTAPIKey.length() > 0) {
                panelAPIs.add(serviceAIButton4, count);
                count++;
            }
            if (AppPreferences.deepSeekGPTAPIKey.length() > 0) {
                panelAPIs.add(serviceAIButton5, count);
                count++;
            }
            if (AppPreferences.grokGPTAPIKey.length() > 0) {
                panelAPIs.add(serviceAIButton6, count);
                count++;
            }
            // Layout is redone only on a refresh; during the first build the panel is not shown
            // yet.
            if (componentCount > 1) {
                panelAPIs.revalidate();
                panelAPIs.repaint();
            }
        }
    }

    /**
     * Creates the chat pane with its listeners and styles and wraps it in a scroll pane, swapping
     * in a watermark viewport when a background image applies.
     */
    private JScrollPane createScrollPane() {
        chatPane = new JTextPane();
        chatPane.putClientProperty("type", "memory");
        Graphics g = chatPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }
        Color background = null;
        // Colours are applied only when a background colour or image is configured; with a grid or
        // target image background, the selection colour gets alpha 127 so the background shows
        // through.
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
            background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            Color selection = new Color(AppPreferences.selection);
            if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
                selection = topui.toAlphaColor(selection, 127);
            }
            chatPane.setCaretColor(foreground);
            chatPane.setBackground(background);
            chatPane.setForeground(foreground);
            chatPane.setSelectionColor(selection);
            chatPane.setSelectedTextColor(foreground);
        }
        if (AppPreferences.laf != null && AppPreferences.laf.equals("Mac OS")) {
            chatPane.setCaret(new HighlightCaret());
        }
        // The pane's base font is bold, so typed prompts appear bold while replies inserted with
        // the non-bold "chat" style stand apart.
        chatPane.setFont(new Font(AppPreferences.tfontname, Font.BOLD, AppPreferences.tfontsize));
        chatPane.setMargin(new Insets(8, 32, 16, 32));
        chatPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });
        chatPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                // The popup trigger is checked on both press and release because platforms differ
                // in which mouse event reports it.
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                // On a plain left-button release, a drag selection is widened to whole words when
                // smart selection is on and the target language uses word separators. getWordEnd
                // uses selectionEnd - 1 so a selection ending just after a word does not reach
                // into the next word.
                boolean ctrl = UITools.isShortcutDown(evt);
                if (!ctrl && evt.getButton() == MouseEvent.BUTTON1) {
                    int cc = evt.getClickCount();
                    if (cc < 2) {
                        String sel = chatPane.getSelectedText();
                        if (sel != null && AppPreferences.smartSelection && !AppPreferences.noWordSeparatorTargetLanguage) {
                            try {
                                int spos = Utilities.getWordStart(chatPane, chatPane.getSelectionStart());
                                int epos = Utilities.getWordEnd(chatPane, chatPane.getSelectionEnd() - 1);
                                chatPane.setSelectionStart(spos);
                                chatPane.setSelectionEnd(epos);
                            } catch (BadLocationException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Any selection, widened or not, is passed to the target view; ttsSpeak 2 also
                    // reads it aloud, and with both recording options on it is recorded as a
                    // selected word.
                    String sel = chatPane.getSelectedText();
                    if (sel != null) {
                        TargetView pview = topui.getTargetView();
                        pview.grabSelection(sel);
                        if (AppPreferences.ttsSpeak == 2) {
                            topui.getResourceView().speak(sel);
                        }
                        if (AppPreferences.selectionRecording && AppPreferences.autoSelectionRecording) {
                            topui.getSourceView().addSelectedWord(sel, true);
                        }
                    }

                }
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
        });
        chatPane.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int keycode = e.getKeyCode();
                if (keycode == KeyEvent.VK_ENTER) {
                    // Enter is consumed so no newline is typed; the last line is sent instead.
                    e.consume();
                    promptChat();
                } else if (keycode == KeyEvent.VK_BACK_SPACE) {
                    // Backspace is swallowed when the character before the caret is a newline, so
                    // the prompt line cannot be joined to the conversation above it.
                    String t = chatPane.getText();
                    int p = chatPane.getCaretPosition();
                    if (p > 0) {
                        char c = t.charAt(p - 1);
                        if (c == '\n') {
                            e.consume();
                        }
                    }
                } else if (keycode == KeyEvent.VK_UP && promptHistory.size() > 0) {
                    // History is browsed only with the caret at the end of the text, so arrow keys
                    // still move the caret elsewhere. Example: history ["a","b"] with prompIndex
                    // 2; Up shows "b" (index 1), Up again "a" (0), once more an empty line (-1).
                    String t = chatPane.getText();
                    int p = chatPane.getCaretPosition();
                    if (p == t.length()) {
                        prompIndex--;
                        String s;
                        if (prompIndex < 0) {
                            prompIndex = -1;
                            s = "";
                        } else if (prompIndex >= promptHistory.size()) {
                            prompIndex = promptHistory.size();
                            s = promptHistory.get(prompIndex);
                        } else {
                            s = promptHistory.get(prompIndex);
                        }
                        StyledDocument doc = chatPane.getStyledDocument();
                        // With an empty pane the entry is inserted at position 0 with no newline
                        // to restore.
                        if (t.length() == 0) {
                            try {
                                doc.insertString(0, s, null);
                            } catch (BadLocationException ex) {
                                Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        } else {
                            // Removing from the last newline also removes that newline, so it is
                            // put back in front of the entry; with no newline the whole text is
                            // replaced.
                            int index = t.lastIndexOf("\n");
                            if (index == -1) {
                                index = 0;
                            } else {
                                s = "\n" + s;
                            }
                            if (index < t.length()) {
                                try {
                                    doc.remove(index, t.length() - index);
                                    doc.insertString(index, s, null);
                                } catch (BadLocationException ex) {
                                    Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }
                        e.consume();
                    }
                } else if (keycode == KeyEvent.VK_DOWN && promptHistory.size() > 0) {
                    String t = chatPane.getText();
                    int p = chatPane.getCaretPosition();
                    if (p == t.length()) {
                        prompIndex++;
                        String s;
                        if (prompIndex < 0) {
                            prompIndex = 0;
                            s = promptHistory.get(prompIndex);
                        } else if (prompIndex >= promptHistory.size()) {
                            prompIndex = promptHistory.size();
                            s = "";
                        } else {
                            s = promptHistory.get(prompIndex);
                        }
                        StyledDocument doc = chatPane.getStyledDocument();
                        if (t.length() == 0) {
                            try {
                                doc.insertString(0, s, null);
                            } catch (BadLocationException ex) {
                                Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        } else {
                            int index = t.lastIndexOf("\n");
                            if (index == -1) {
                                index = 0;
                            } else {
                                s = "\n" + s;
                            }
                            if (index < t.length()) {
                                try {
                                    doc.remove(index, t.length() - index);
                                    doc.insertString(index, s, null);
                                } catch (BadLocationException ex) {
                                    Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }
                        e.consume();
                    }
                }
            }

        });
        chatPane.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                // The scroll check is deferred with invokeLater so it runs after the pane has laid
                // out the caret's new position.
                final int dot = e.getDot();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Rectangle r = chatPane.getVisibleRect();
                            Rectangle2D r0 = chatPane.modelToView2D(dot);
                            int w = (int) r.getWidth();
                            int h = (int) r.getHeight();
                            int x = (int) r.getX();
                            int y = (int) r.getY();
                            int y0 = (int) r0.getY();
                            // Scrolls when the caret row comes within 40 pixels of the visible
                            // bottom. Example: visible y 0, height 300, caret at y0 270 gives 270
                            // - 0 + 40 = 310 >= 300, so the view moves to start at 270. A caret
                            // above y 40 scrolls back to the top.
                            if (y0 - y + 40 >= h) { //scroll to the caret row
                                r = new Rectangle(x, y0, w, h);
                                chatPane.scrollRectToVisible(r);
                            } else if (y0 < 40) {
                                r = new Rectangle(0, 0, w, h);
                                chatPane.scrollRectToVisible(r);
                            }
                        } catch (BadLocationException ex) {
                        }
                    }
                });
            }

        });
        // "chat" (not bold) is used for replies and inserted separators, "default" (bold) is put
        // on the end of the text by showMessage so new typing is bold, and "Tags" is registered
        // with no attributes.
        StyledDocument document = chatPane.getStyledDocument();
        Style style = document.addStyle("chat", null);
        StyleConstants.setBold(style, false);
        style = document.addStyle("default", null);
        StyleConstants.setBold(style, true);
        document.addStyle("Tags", null);
        JScrollPane jScrollPane = new JScrollPane();
        if (background != null) {
            jScrollPane.setBackground(background);
        }
        jScrollPane.setOpaque(false);
        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        // With the grid background the viewport and pane are made fully transparent so the grid
        // behind shows through.
        if (AppPreferences.backGrid) {
            jScrollPane.getViewport().setOpaque(false);
            chatPane.setOpaque(false);
            chatPane.setBackground(new Color(0, 0, 0, 0)); //transparent background
        }
        jScrollPane.getViewport().add(chatPane, null);
        // Runs after the pane is in the viewport, so chatPane.getParent() and its parent resolve
        // to the viewport and scroll pane that are then replaced by the watermark viewport.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
            File file = new File(AppPreferences.pBackgroundIm);
            if (file.exists()) {
                JViewport vp = (JViewport) chatPane.getParent();
                JScrollPane scroll = (JScrollPane) vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try {
                    URL url = file.toURI().toURL();
                    viewport.setView(chatPane);
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport);
                    topui.setBackgroudImage(url, viewport);
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        blinkRate = chatPane.getCaret().getBlinkRate();

        return jScrollPane;
    }

    /**
     * Moves the caret to the selection end, which collapses the selection.
     */
    public void clearSelection() {
        int i = chatPane.getSelectionEnd();
        if (i != -1) {
            chatPane.setCaretPosition(i);
        }
    }

    public JTextComponent getChatPane() {
        return chatPane;
    }

    /**
     * Both overloads centre the dialog over the given frame: x = (frame width - dialog width) / 2
     * + frame x. Example: a 1000-wide frame at x 100 and a 400-wide dialog give x 400.
     */
    public void setOptions(Options frame, int tab) {
        CTLinguistOptions dlg = new CTLinguistOptions(frame, this, tab);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    public void setOptions(MainView frame) {
        CTLinguistOptions dlg = new CTLinguistOptions(frame, this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    public void newChat() {
        showMessage("", false);
    }

    /**
     * Replaces the pane text (append false) or adds to it (append true), always followed by two
     * newlines. Appended text is trimmed first; replacing with an empty or null message just
     * clears. Failures of any kind are printed and the pane stays as it was.
     */
    private void showMessage(String mes, boolean append) {
        if (chatPane != null) {
            StyledDocument doc = chatPane.getStyledDocument();
            int len = doc.getLength();
            try {
                Style chatStyle = doc.getStyle("chat");
                Style defaultSyte = doc.getStyle("default");

                if (!append) {
                    if (len > 0) {
                        doc.remove(0, len);
                        len = 0;
                    }
                    if (mes != null && mes.length() > 0) {
                        doc.insertString(len, mes + "\n\n", chatStyle);
                        // Applies the bold "default" style at the end position so text typed after
                        // the reply is bold.
                        doc.setCharacterAttributes(doc.getLength(), 1, defaultSyte, true);
                    }
                } else if (mes != null) {
                    doc.insertString(len, mes.trim() + "\n\n", chatStyle);
                    doc.setCharacterAttributes(doc.getLength(), 1, defaultSyte, true);
                }
                // An editable pane gets its caret at the end, ready for the next prompt; a
                // read-only one is shown from the top.
                if (chatPane.isEditable()) {
                    chatPane.setCaretPosition(doc.getLength());
                } else {
                    chatPane.setCaretPosition(0);
                }
                // Markup tags are restyled with a bold font at the tag size whenever the text
                // holds more than one character.
                if (doc.getLength() > 1) {
                    Font font = chatPane.getFont();
                    font = font.deriveFont(Font.BOLD, AppPreferences.tagsfontsize);
                    XMLHelper.markTags(doc, font);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public route for the workflow to transfer the selected service's last reply, with auto
     * saying whether it counts as automatic.
     */
    public void apply(boolean auto) {
        applyResult(result, auto);
    }

    /**
     * Hands the text to the workflow manager as an AI translation with the fixed index 0.
     */
    private void applyResult(String target, boolean auto) {
        WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
        manager.setAITranslation(target, auto, 0);
    }

    /**
     * Entry point that starts the default action for a source text. Index 0 translates the given
     * text with context; any other index uses that prompt with text gathered by getPrompt from the
     * panes, so the source argument is not what gets sent.
     */
    public void message(String source) {
        if (AppPreferences.chatGPTDefaultPrompt == 0) { //translate
            translate(source, true, false); //true: use this prompt for context (in connection with workflow)
        } else {
            String startPrompt = prompts[AppPreferences.chatGPTDefaultPrompt];
            if (startPrompt != null && startPrompt.length() > 0) {
                boolean sourceLang = false;
                if (startPrompt.indexOf("{source}") != -1) {
                    sourceLang = true;
                }
                boolean targetLang = false;
                if (startPrompt.indexOf("{target}") != -1) {
                    targetLang = true;
                }
                String s = getPrompt(sourceLang, targetLang);
                if (s != null) {
                    // Chat mode false, so the pane is replaced and, with integrateALLAIs, every
                    // keyed service is asked.
                    chat(startPrompt, s, false); //not for editing
                }
            }
        }
    }

    /**
     * Sends the translation prompt with the source text and, when contextForAI is true, segment,
     * fuzzy, assembled, user and glossary context. Guards come first: the session limit when
     * AppPreferences.isTrialVersion is set (shown as an appended notice), then the pause flag
     * (silent).
     */
    private void translate(String source, boolean contextForAI, boolean chatMode) {
        if (AppPreferences.isTrialVersion && ResourceView.AICount >= ResourceView.AILimit) {
            String s = "The trial version limit in one session has been reached.";
            showMessage(s, true);
            return;
        }
        if (AppPreferences.chatGPTPause) {
            return;
        }
        if (!chatMode) {
            newChat();
        }
        TranslateEvent tevent = topui.getMemoryView().getTranslateEvent();
        // In an automatic flow the agent count is raised here; every path of finished lowers it
        // again, superseded or not.
        if (tevent != null && tevent.isAutoFlow()) {
            tevent.countAgentsUp();
        }
        final int myId = ++requestId;
        // Remembered so a service switch can resend this translation with the original,
        // uncollapsed input.
        prompt = AppPreferences.chatGPTPromptTranslate;
        this.input = source;
        this.chatMode = chatMode;
	// Whitespace runs become single spaces before sending. Example: "a \n\tb" is sent as "a b".
	source = source.replaceAll("\\s+", " ");
        final String key = source;
        newChatButton.setActive(true);

        worker = new MySwingWorker() {

            @Override
            public Object construct() {
                if (LanguageCodes.sourceLanguage == null) {
                    LanguageCodes.setSourceLanguage();
                }
                if (LanguageCodes.targetLanguage == null) {
                    LanguageCodes.setTargetLanguage();
                }
                // Language names are resolved on the worker thread and the asterisks, which only
                // mark button titles, are dropped. Example: "Translate *this* from {source} to
                // {target}:" becomes "Translate this from English to German:" followed by a
                // newline and the text.
                String myPrompt = AppPreferences.chatGPTPromptTranslate.replace("{source}", LanguageCodes.sourceLanguage);
                myPrompt = myPrompt.replace("{target}", LanguageCodes.targetLanguage);
                myPrompt = myPrompt.replace("*", "");
                myPrompt = myPrompt + "\n" + key;

                //set context:
                context.clearCurrentTranslationContext();
                //Get preceding and following
                XLIFFUnit tu = topui.getProjectView().getProject().getCurrentTransUnitXLIFF();
                if (tu != null) {
                    XLIFFUnit tup = tu.getPreviousTranslationUnit();
                    XLIFFUnit tun = tu.getNextTranslationUnit();
                    if (tup != null) {
                        String s = tup.getSourceText();
                        if (s != null && s.length() > 0) {
                            context.addTranslationContext(Context.SEGMENT_PROMPT_PRECEDING, s, false);
                        }
                    }
                    if (tun != null) {
                        String s = tun.getSourceText();
                        if (s != null && s.length() > 0) {
                            context.addTranslationContext(Context.SEGMENT_PROMPT_FOLLOWING, s, false);
                        }
                    }
                }
                // Buttons and message() pass true; search() passes false, so lookups carry only
                // the neighbouring segments.
                if (contextForAI) {
                    context.setSourceSegment(input);
                    if (tu != null) {
                        String t = tu.getTargetText();
                        if (t != null && t.length() > 0) {
                            context.setTargetSegment(t);
                        }
                    }
                    if (AppPreferences.fuzzyMatchCorrectionAI) {
                        String[] arr = topui.getMemoryView().getFuzzyMatchForAI(75);
                        if (arr != null) {
                            context.setHighFuzzyMatch(arr[0], arr[1]);
                        }
                    }
                    // An assembled translation is added only when no high fuzzy match was placed
                    // in the context.
                    if (AppPreferences.assembledTransCorrectionAI && !context.isFuzzyMatchCorrection()) {
                        String aa = topui.getMemoryView().getAssembledTranslationForAI(75);
                        if (aa != null && aa.length() > 0) {
                            context.setAssembledTranslation(aa);
                        }
                    }
                    String userContext = topui.getResourceView().getContext();
                    if (userContext != null && userContext.length() > 0) {
                        context.setUserContext(userContext);
                    }
                    String terms = getGlossaryMatches();
                    if (terms.length() > 0) {
                        context.addTranslationContext(Context.TERMS_PROMPT, terms, false);
                    }
                }

                //end of context
                result = "";
                resultChatGTP = "";
                resultClaude = "";
                resultGemini = "";
                resultMistral = "";
                resultDeepSeek = "";
                resultGrok = ""; 
                // Outside chat mode with integrateALLAIs every keyed service is queried; otherwise
                // only the selected one.
                if (!chatMode && AppPreferences.integrateALLAIs) {
                    promptAll(myPrompt, chatMode); //get all
                } else { //only one (current) service
                    prompt(myPrompt, chatMode);
                }
                // The session counter rises even when the call failed.
                ResourceView.AICount++;
                return null;
            };

            //Runs on the event-dispatching thread.
            @Override
            public void finished() {
                if (myId != requestId) {
                    if (tevent != null && tevent.isAutoFlow()) {
                        tevent.countAgentsDown();
                    }
                    return; //ignore superseded worker
                }
                newChatButton.setActive(false);
                MatchBoard mb = topui.getMatchBoard();

                // The selected service's reply is shown, spoken when ttsSpeak is 3, posted under
                // the service label, passed to the prompter and transferred when that label equals
                // autoTransferMT.
                if (result != null && result.length() > 0) {
                    showMessage(result, chatMode);
                    if (AppPreferences.ttsSpeak == 3) {
                        topui.getResourceView().speak(result);
                    }
                    if (mb != null) {
                        mb.setMTMatch(result, name, "AI");
                    }
                    setAutotext(result);
                    if (AppPreferences.autoTransferMT.equals(name)) {
                        applyResult(result, true);
                    }
                }
                // Replies gathered by promptAll are posted per service; after a single-service
                // call these are all empty and nothing extra is posted.
                if (mb != null) {
                    if (resultChatGTP != null && resultChatGTP.length() > 0) {
                        mb.setMTMatch(resultChatGTP, "ChatGPT", "AI");
                    }
                    if (resultClaude != null && resultClaude.length() > 0) {
                        mb.setMTMatch(resultClaude, "Claude", "AI");
                    }
                    if (resultGemini != null && resultGemini.length() > 0) {
                        mb.setMTMatch(resultGemini, "Gemini", "AI");
                    }
                    if (resultMistral != null && resultMistral.length() > 0) {
                        mb.setMTMatch(resultMistral, "Mistral", "AI");
                    }
                    if (resultDeepSeek != null && resultDeepSeek.length() > 0) {
                        mb.setMTMatch(resultDeepSeek, "DeepSeek", "AI");
                    }
                    if (resultGrok != null && resultGrok.length() > 0) {
                        mb.setMTMatch(resultGrok, "Grok", "AI");
                    }

                }
                if (tevent != null && tevent.isAutoFlow()) {
                        tevent.countAgentsDown();
                }
            }
        };

        worker.start();
    }

    //return result for one service
    private void prompt(String prompt, boolean chatMode) {
        try {
            String response = null;
            if (AppPreferences.aiServiceChatGPT && chatGPTAPI != null) {
                response = chatGPTAPI.chat(prompt, context, chatMode);
            } else if (AppPreferences.aiServiceClaude && claudeAPI != null) {
                response = claudeAPI.chat(prompt, context, chatMode);
            } else if (AppPreferences.aiServiceGemini && geminiAPI != null) {
                response = geminiAPI.chat(prompt, context, chatMode);
            } else if (AppPreferences.aiServiceMistral && mistralAPI != null) {
                response = mistralAPI.chat(prompt, context, chatMode);
            } else if (AppPreferences.aiServiceDeepSeek && deepSeekAPI != null) {
                response = deepSeekAPI.chat(prompt, context, chatMode);
            }  else if (AppPreferences.aiServiceGrok && grokAPI != null) {
                response = grokAPI.chat(prompt, context, chatMode);
            } 
            if (response != null && response.length() > 0) {
                result = response;
                // In chat mode the exchange is kept in the context so the next chat call carries
                // the history.
                if (chatMode) {
                    context.addChatContext(prompt, response, false); //not for editing
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
            String e = getErrorDescription();
            if (e == null) {
                e = ex.getMessage();
            }
            final String m = e;
            SwingUtilities.invokeLater(() -> showMessage(m, false));
        } finally {
            if (chatGPTAPI != null) {
                chatGPTAPI.closeConnection();
            }
            if (claudeAPI != null) {
                claudeAPI.closeConnection();
            }
            if (geminiAPI != null) {
                geminiAPI.closeConnection();
            }
            if (mistralAPI != null) {
                mistralAPI.closeConnection();
            }
            if (deepSeekAPI != null) {
                deepSeekAPI.closeConnection();
            }
            if (grokAPI != null) {
                grokAPI.closeConnection();
            }
        }
    }

    /**
     * Queries each service with a non-empty key in turn on this one thread, creating clients on
     * demand. Each failure is caught on its own so later services still run, and error keeps the
     * last one. Example: keys for two services, the second selected; the first throws and the
     * second replies, so result gets the reply and the error is not shown.
     */
    private void promptAll(String prompt, boolean chatMode) {
        String response = null;
        String error = null;

        if (AppPreferences.chatGPTAPIKey.length() > 0) {
            if (chatGPTAPI == null) {
                chatGPTAPI = new ChatGPTAPI();
            }
            try {
                resultChatGTP = chatGPTAPI.chat(prompt, context, chatMode);
            } catch (Exception ex) {
                Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                error = getErrorDescription();
                if (error == null) {
                    error = ex.getMessage();
                }
            }
            if (AppPreferences.aiServiceChatGPT) {
                response = resultChatGTP;
            }
        }
        if (AppPreferences.claudeGPTAPIKey.length() > 0) {
            if (claudeAPI == null) {
                claudeAPI = new ClaudeAPI();
            }
            try {
                resultClaude = claudeAPI.chat(prompt, context, chatMode);
            } catch (Exception ex) {
                Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                error = getErrorDescription();
                if (error == null) {
                    error = ex.getMessage();
                }
            }
            if (AppPreferences.aiServiceClaude) {
                response = resultClaude;
            }
        }
        if (AppPreferences.geminiGPTAPIKey.length() > 0) {
            if (geminiAPI == null) {
                geminiAPI = new GeminiAPI();
            }
            try {
                resultGemini = geminiAPI.chat(prompt, context, chatMode);
            } catch (Exception ex) {
                Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                error = getErrorDescription();
                if (error == null) {
                    error = ex.getMessage();
                }
            }
            if (AppPreferences.aiServiceGemini) {
                response = resultGemini;
            }
        }
        if (AppPreferences.mistralGPTAPIKey.length() > 0) {
            if (mistralAPI == null) {
                mistralAPI = new MistralAPI();
            }
            try {
                resultMistral = mistralAPI.chat(prompt, context, chatMode);
            } catch (Exception ex) {
                Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                error = getErrorDescription();
                if (error == null) {
                    error = ex.getMessage();
                }
            }
            if (AppPreferences.aiServiceMistral) {
                response = resultMistral;
            }
        }
        if (AppPreferences.deepSeekGPTAPIKey.length() > 0) {
            if (deepSeekAPI == null) {
                deepSeekAPI = new DeepSeekAPI();
            }
            try {
                resultDeepSeek = deepSeekAPI.chat(prompt, context, chatMode);
            } catch (Exception ex) {
                Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                error = getErrorDescription();
                if (error == null) {
                    error = ex.getMessage();
                }
            }
            if (AppPreferences.aiServiceDeepSeek) {
                response = resultDeepSeek;
            }
        }
        if (AppPreferences.grokGPTAPIKey.length() > 0) {
            if (grokAPI == null) {
                grokAPI = new GrokAPI();
            }
            try {
                resultGrok = grokAPI.chat(prompt, context, chatMode);
            } catch (Exception ex) {
                Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                error = getErrorDescription();
                if (error == null) {
                    error = ex.getMessage();
                }
            }
            if (AppPreferences.aiServiceGrok) {
                response = resultGrok;
            }
        }

        if (response != null && response.length() > 0) {
            result = response;
            if (chatMode) {
                context.addChatContext(prompt, response, false); //not for editing
            }
        } else if (error != null) {
            final String m = error;
            SwingUtilities.invokeLater(() -> showMessage(m, false));
        }
        //close all
        if (chatGPTAPI != null) {
            chatGPTAPI.closeConnection();
        }
        if (claudeAPI != null) {
            claudeAPI.closeConnection();
        }
        if (geminiAPI != null) {
            geminiAPI.closeConnection();
        }
        if (mistralAPI != null) {
            mistralAPI.closeConnection();
        }
        if (deepSeekAPI != null) {
            deepSeekAPI.closeConnection();
        }
        if (grokAPI != null) {
            grokAPI.closeConnection();
        }
    }

    /**
     * Sends every source segment of the project, after Context.CONTEXT_PROMPT, as one chat
     * request. The project-context flag makes chat skip the resend bookkeeping and makes its
     * done() put the reply into the resource view's context field instead of the pane.
     */
    private void createProjectContext() {
        Project project = topui.getProjectView().getProject();
        if (context.getProject() == null) {
            context.setProject(project);
        }
        String source = project.getProjectSourceSegments();
        if (source != null) {
            context.setProjectContext(true);
            String prompt = Context.CONTEXT_PROMPT + source;
            chat(prompt, null, true);
        }
    }

    /**
     * Sends the text after the last newline. Example: "Reply\n\nfix this" has its last newline at
     * 6, so "\nfix this" is trimmed to "fix this". Blank input sends nothing. Two newlines are
     * inserted first so the appended reply starts on its own paragraph.
     */
    private void promptChat() {
        StyledDocument doc = chatPane.getStyledDocument();
        try {
            int len = doc.getLength();
	    chatPane.setCaretPosition(len);
            String s = doc.getText(0, len);
            int index = s.lastIndexOf('\n');
            if (index != -1) {
                s = s.substring(index).trim();
            }
            if (s.length() > 0) {
                Style chatStyle = doc.getStyle("chat");
                doc.insertString(len, "\n\n", chatStyle); //doc.getLength = len+2
                chat(s, null, true);
                promptHistory.remove(s);
                promptHistory.add(s);
                prompIndex = promptHistory.size();
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sends a prompt given by another component and records it in the history as if typed, without
     * touching the pane text.
     */
    public void promptChat(String s) {
        chat(s, null, true);
	//add to history:
	promptHistory.remove(s);
	promptHistory.add(s);
	prompIndex = promptHistory.size();
    }

    /**
     * Sends a start prompt with an optional phrase. The guards match translate's, but the pane is
     * never cleared here; chatMode only decides appending versus replacing when the reply is
     * shown, and whether all services are asked.
     */
    private void chat(String myPrompt, String phrase, boolean chatMode) {
        if (AppPreferences.isTrialVersion && ResourceView.AICount >= ResourceView.AILimit) {
            String s = "The trial version limit in one session has been reached.";
            showMessage(s, true);
            return;
        }
        if (AppPreferences.chatGPTPause) {
            return;
        }
        final int myId = ++requestId;
        TranslateEvent tevent = topui.getMemoryView().getTranslateEvent();
        if (tevent != null && tevent.isAutoFlow()) {
            tevent.countAgentsUp();
        }        
        // While a project context is being built, prompt is cleared so a service switch cannot
        // resend the large request, and the user context is left as it is.
        if (!context.isProjectContext()) {
            prompt = myPrompt;
            if (chatMode) {
                String userContext = topui.getResourceView().getContext();
                if (userContext != null && userContext.length() > 0) {
                    context.setUserContext(userContext);
                }
            }
        } else { //do not disturb
            prompt = null;
        }
        this.input = phrase; //phrase from text panels
        this.chatMode = chatMode;
        
        if (LanguageCodes.sourceLanguage == null) {
            LanguageCodes.setSourceLanguage();
        }
        if (LanguageCodes.targetLanguage == null) {
            LanguageCodes.setTargetLanguage();
        }
        // This local prompt shadows the field; the field keeps the raw start prompt with
        // placeholders for a possible resend.
        String prompt = myPrompt.replace("{source}", LanguageCodes.sourceLanguage);
        prompt = prompt.replace("{target}", LanguageCodes.targetLanguage);
        prompt = prompt.replace("*", "");
        final String text;
        // The phrase goes on its own line after the instruction; with no phrase only the
        // instruction is sent.
        if (phrase != null) {
            text = prompt + "\n" + phrase; //Prompt contains source or target or both
        } else {
            text = prompt;
        }
        result = "";
        resultChatGTP = "";
        resultClaude = "";
        resultGemini = "";
        resultMistral = "";
        resultDeepSeek = "";
        resultGrok = "";
        newChatButton.setActive(true);
        //Background worker
        SwingWorker worker = new SwingWorker() {
            @Override
            //background thread
            public String doInBackground() {
                // Runs on a worker thread, so the blocking service calls never hold the event
                // thread.
                if (!chatMode && AppPreferences.integrateALLAIs) {
                    promptAll(text, chatMode); //get all
                } else { //only one (current) service
                    prompt(text, chatMode);
                }
                ResourceView.AICount++;
                return null; //Return value not used by this program.
            };

            //Runs on the event-dispatching thread.
            @Override
            protected void done() {
                // A superseded request only balances the agent count; its reply, even if present,
                // is dropped.
                if (myId != requestId) {
                    if (tevent != null && tevent.isAutoFlow()) {
                        tevent.countAgentsDown();
                    }
                    return; //ignore superseded worker
                }
                newChatButton.setActive(false);
                MatchBoard mb = topui.getMatchBoard();
                // A project-context request that brought no reply ends here too.
                if (context.isProjectContext() && (result == null || result.length() == 0)) {
                    context.setProjectContext(false);
                }
                if (result != null && result.length() > 0) {
                    // A project-context reply goes into the resource view's context field instead
                    // of the pane. The flag is cleared, the agent is counted down and the
                    // per-service posting below is skipped.
                    if (context.isProjectContext()) {
                        topui.getResourceView().setContext(result);
                        context.setProjectContext(false);
                        if (tevent != null && tevent.isAutoFlow()) {
                            tevent.countAgentsDown();
                        }
                        return;
                    }
                    // Outside chat mode the reply is treated as a translation: posted as an AI
                    // match, given to the prompter and possibly auto-transferred before it is
                    // shown.
                    if (!chatMode) { //translate(add as AI match)
                        if (mb != null) {
                            mb.setMTMatch(result, name, "AI");
                        }
                        setAutotext(result);
                        if (AppPreferences.autoTransferMT.equals(name)) {
                            applyResult(result, true);
                        }
                    }
                    // In chat mode the reply is appended; otherwise it replaces the pane.
                    showMessage(result, chatMode);
                    if (AppPreferences.ttsSpeak == 3) {
                        topui.getResourceView().speak(result);
                    }
                }
                if (mb != null) {
                    if (resultChatGTP != null && resultChatGTP.length() > 0) {
                        mb.setMTMatch(resultChatGTP, "ChatGPT", "AI");
                    }
                    if (resultClaude != null && resultClaude.length() > 0) {
                        mb.setMTMatch(resultClaude, "Claude", "AI");
                    }
                    if (resultGemini != null && resultGemini.length() > 0) {
                        mb.setMTMatch(resultGemini, "Gemini", "AI");
                    }
                    if (resultMistral != null && resultMistral.length() > 0) {
                        mb.setMTMatch(resultMistral, "Mistral", "AI");
                    }
                    if (resultDeepSeek != null && resultDeepSeek.length() > 0) {
                        mb.setMTMatch(resultDeepSeek, "DeepSeek", "AI");
                    }
                    if (resultGrok != null && resultGrok.length() > 0) {
                        mb.setMTMatch(resultGrok, "Grok", "AI");
                    }
                }
                if (tevent != null && tevent.isAutoFlow()) {
                        tevent.countAgentsDown();
                }
            }
        };
        worker.execute();
    }

    //play text to speech (Audio)
    public void talk(final String text) {
        // With AppPreferences.isTrialVersion set, at most 15 spoken segments per session are
        // allowed; the notice replaces the pane text.
        if (AppPreferences.isTrialVersion && speakCount >= 15) {
            String s = "CafeTran trial version limit of 15 spoken segments has been reached.";
            showMessage(s, false);
            return;
        }
        if (chatGPTAPI == null) {
            return;
        }
        final int myId = ++requestId;
        newChatButton.setActive(true);

        SwingWorker worker = new SwingWorker() {
            String exception = null;
            @Override
            //background thread
            public String doInBackground() {
                try {
                    String model = AppPreferences.chatGPTModelAudio;
                    String voice = AppPreferences.chatGPTVoiceAudio;
                    chatGPTAPI.speak(text, voice, model);
                    speakCount++;
                } catch (Exception ex) {
                    // Only the message text is kept; done appends it to the pane.
                    exception = ex.getMessage();
                } finally {
                    if (chatGPTAPI != null) {
                        chatGPTAPI.closeAudioConnection();
                    }
                }
                return null; //Return value not used by this program.
            };

            //Runs on the event-dispatching thread.
            @Override
            protected void done() {
                if (myId != requestId) {
                    return; //ignore superseded worker
                }
                newChatButton.setActive(false);
                if (exception != null) {
                    showMessage(exception, true);
                }
            }
        };

        worker.execute();
    }

    //Speech input
    public void voicePrompt() {
        if (AppPreferences.isTrialVersion && ResourceView.AICount >= ResourceView.AILimit) {
            String s = "The trial version limit in one session has been reached.";
            showMessage(s, true);
            return;
        }
        if (AppPreferences.chatGPTPause) {
            return;
        }
        if (LanguageCodes.sourceLanguage == null) {
            LanguageCodes.setSourceLanguage();
        }
        if (LanguageCodes.targetLanguage == null) {
            LanguageCodes.setTargetLanguage();
        }
        try {
            // Waits half a second on the calling thread before starting or stopping the capture.
            Thread.currentThread().sleep(500); //milliseconds
        } catch (InterruptedException ex) {
            Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
        }
        SwingWorker worker = new SwingWorker() {
            String audio = null;

            @Override
            public String doInBackground() {
                if (!VoiceCapture.isRunning()) { //sound capture
                    buttonVoice.setActive(true);
                    audio = VoiceCapture.captureMic();
                } else {
                    VoiceCapture.stopCapture();
                }
                return null; //Return value not used by this program.
            };

            @Override
            protected void done() {
                // The voice button returns to its normal look, and only captured audio is sent on.
                buttonVoice.setActive(false);
                if (audio != null) {
                    sendVoicePrompt(audio);
                }
            }
        };
        worker.execute();
    }

    /**
     * Sends recorded audio to the ChatGPT client, created here if needed, with an instruction
     * chosen by the voice mode. Mode 1 uses the target pane text, or the source text when the
     * target is empty, as the instruction; mode 3 sends none. The reply is read aloud when
     * ttsSpeak is 3.
     */
    public void sendVoicePrompt(final String audio) {
        final int myId = ++requestId;
        if (chatGPTAPI == null) {
            chatGPTAPI = new ChatGPTAPI();
        }
        result = "";
        newChatButton.setActive(true);
        //Background worker
        SwingWorker worker = new SwingWorker() {
            @Override
            //background thread
            public String doInBackground() {
                try {
                    int vmode = getVoiceOption();
                    String vp = null;
                    if (vmode == 0) {
                        vp = TRANSLATE_VOICE_PROMPT;
                    } else if (vmode == 2) {
                        vp = DICTATE_VOICE_PROMPT;
                    } else if (vmode == 1) { //Voice edit
                        vp = topui.getTargetPane().getText();
                        if (vp == null || vp.length() == 0) {
                            vp = topui.getSourcePane().getText();
                        }
                    }
                    if (vp != null) {
                        vp = vp.replace("{source}", LanguageCodes.sourceLanguage);
                        vp = vp.replace("{target}", LanguageCodes.targetLanguage);
                        vp = vp.replace("*", "");
                    }
                    boolean audioOut = false;
                    if (AppPreferences.ttsSpeak == 3) {
                        audioOut = true;
                    }
                    result = chatGPTAPI.speak(audio, vp, vmode, context, audioOut);
                    if (result != null && result.length() > 0) {
                        // Voice-chat replies are stored in the context under running labels, so
                        // the first is "#0" and the next "#1".
                        if (vmode == 3) { //Voice chat
                            String no = "#" + Integer.toString(voicePromptIndex);
                            voicePromptIndex++;
                            context.addChatContext(no, result, false); //not for editing
                        }
                    }
                } catch (Exception ex) {
                    Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                    String e = getErrorDescription();
                    if (e == null) {
                        e = ex.getMessage();
                    }
                    final String m = e;
                    SwingUtilities.invokeLater(() -> showMessage(m, false));
                } finally {
                    if (chatGPTAPI != null) {
                        chatGPTAPI.closeConnection();
                    }
                }
                ResourceView.AICount++;
                return null; //Return value not used by this program.
            };

            //Runs on the event-dispatching thread.
            @Override
            protected void done() {
                if (myId != requestId) {
                    return; //ignore superseded worker
                }
                newChatButton.setActive(false);
                if (result != null && result.length() > 0) {
                    // The mode is read again here; modes 0 to 2 replace the pane and act as a
                    // ChatGPT translation match, while mode 3 only appends to the conversation.
                    int vmode = getVoiceOption();
                    if (vmode < 3) {
                        showMessage(result, false);
                    } else {
                        showMessage(result, true);
                    }
                    MatchBoard mb = topui.getMatchBoard();
                    if (vmode < 3) {
                        if (mb != null) {
                            mb.setMTMatch(result, "ChatGPT", "AI");
                        }
                        setAutotext(result);
                        if (AppPreferences.autoTransferMT.equals("ChatGPT")) {
                            applyResult(result, true); //auto
                        }
                    }
                    // The reply's audio is played on its own worker so playback does not block the
                    // event thread.
                    if (AppPreferences.ttsSpeak == 3) {
                        String audio = chatGPTAPI.getAudioData();
                        if (audio != null) {
                            playAIResponse(audio);
                        }
                    }
                }
            }
        };

        worker.execute();
    }

    /**
     * Gives the reply to the source view's prompter for phrase suggestions; without a prompter
     * nothing happens.
     */
    private void setAutotext(String entry) {
        Prompter auto = sourceview.getPrompter();
        if (auto != null) {
            auto.getMTPhrases(entry);
        }

    }

    /**
     * Returns the target terms of the glossary named in the preferences, one per line, in the
     * set's iteration order. Example: terms "Haus" and "Baum" give "Haus\nBaum". It returns ""
     * when no glossary is set, the name is "None" or the glossary is not found.
     */
    private String getGlossaryMatches() {
        StringBuffer sb = new StringBuffer();
        if (AppPreferences.chatGPTGlossary.length() > 0 && !AppPreferences.chatGPTGlossary.equals("None")) {
            GlossaryResource gr = topui.getResourceView().getGlossary(AppPreferences.chatGPTGlossary);
            if (gr != null) {
                Set targetSet = gr.getTargetSet();
                Iterator iterator = targetSet.iterator();
                while (iterator.hasNext()) {
                    String next = (String) iterator.next();
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(next);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Uses the target pane text when the prompt contains {target} and that text is not blank,
     * otherwise the source pane text; tags are parsed by XMLHelper and the result is prefixed with
     * a context line. Returns null when the chosen text is empty.
     */
    private String getContextForPrompt(String prompt) {
        String s = null;
        if (prompt.indexOf("{target}") != -1) {
            JTextPane targetPane = topui.getTargetPane();
            s = targetPane.getText();
            if (s.trim().length()==0) {
                JTextPane sourcePane = topui.getSourcePane();
                s = sourcePane.getText();
            } 
        } else {
            JTextPane sourcePane = topui.getSourcePane();
            s = sourcePane.getText();
        }
        if (s != null && s.length() > 0) {
            s = XMLHelper.parseTags(s);
            s = "In the following context:\n" + s;
            return s;
        }
        return null;
    }

    /**
     * Returns the recorded selection context prefixed with a context line, or null when recording
     * context is off or nothing was recorded.
     */
    private String getSelectionContext() {
        String s = null;
        if (AppPreferences.selectionRecordingContext) {
            s = topui.getSourceView().getRecordedSelectionContext();
        }
        if (s != null && s.length() > 0) {
            s = "In the following context:\n" + s;
            return s;
        }
        return null;
    }

    //source and target could be both appended to the prompt:
    private String getPrompt(boolean source, boolean target) {
        // A chat-pane selection wins and is returned as-is, without language labels or pane text.
        String c = chatPane.getSelectedText();
        if (c != null) {
            return c;
        }
        if (LanguageCodes.sourceLanguage == null) {
            LanguageCodes.setSourceLanguage();
        }
        if (LanguageCodes.targetLanguage == null) {
            LanguageCodes.setTargetLanguage();
        }
        JTextPane sourcePane = topui.getSourcePane();
        JTextPane targetPane = topui.getTargetPane();
        String s = sourcePane.getSelectedText();
        String t = targetPane.getSelectedText();
        StringBuffer sb = new StringBuffer();
        // With both flags each non-blank part gets a labelled section. Example: source "Hello",
        // target "Hallo", English and German give "\nEnglish text:\nHello\nGerman text:\nHallo". A
        // pane selection replaces that pane's full text.
        if (source && target) {
            if (s == null) {
                s = sourcePane.getText();
            }
            if (s.trim().length() > 0) {
                sb.append("\n" + LanguageCodes.sourceLanguage + " text:\n");
                sb.append(s);
            }
            if (t == null) {
                t = targetPane.getText();
            }
            if (t.trim().length() > 0) {
                sb.append("\n" + LanguageCodes.targetLanguage + " text:\n");
                sb.append(t);
            }
        } else if (source) {
            if (s == null) {
                s = sourcePane.getText();
            }
            if (s.trim().length() > 0) {
                sb.append(s);
            }
        } else if (target) {
            if (t == null) {
                t = targetPane.getText();
            }
            if (t.trim().length() > 0) {
                sb.append(t);
            }
        } else {
            // With neither placeholder the whole source text is used, even if part of it is
            // selected.
            s = sourcePane.getText();
            if (s.trim().length() > 0) {
                sb.append(s);
            }
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }

    //Return the text between asterisks in the prompt (capitalized) or its first word
    private String getButtonTitle(String s, String def) {
        // j holds the start of an open asterisk pair, -1 when none is open. Example: "Fix
        // *grammar* in {target}" opens at 4 (j = 5), closes at 12 and collects "grammar", returned
        // as "Grammar". Several pairs are joined without spaces, an unclosed asterisk is ignored,
        // and with no pair the first word is returned unchanged, or def when there is no space.
        int j = -1;
        int k = s.indexOf("*");
        StringBuilder sb = new StringBuilder();
        while (k != -1) { //collect all *-marked parts
            if (k > 0 && j != -1) {
                String t = s.substring(j, k);
                sb.append(t);
                j = -1;
            } else {
                j = k + 1; //next
            }
            k = s.indexOf("*", k + 1);
        }
        if (sb.length() == 0) {
            int i = s.indexOf(" ");
            String t;
            if (i != -1) {
                t = s.substring(0, i);
            } else {
                t = def;
            }
            return t;
        } else {
            char lower = sb.charAt(0);
            if (Character.isLowerCase(lower)) {
                char upper = Character.toUpperCase(lower);
                sb.setCharAt(0, upper);
            }
            return sb.toString();
        }
    }

    @Override
    public void search(String key, String rep) {
        translate(key, false, false); //no context for translation
    }

    //Interface:
    public void close() {
        // Clearing the language names makes the next request resolve them again through
        // LanguageCodes; the pane text is emptied, while the context and history are kept.
        LanguageCodes.sourceLanguage = null;
        LanguageCodes.targetLanguage = null;
        if (chatPane != null) {
            chatPane.setText("");
        }
    }

    @Override
    public void closeResource() {
        topui.getResourceView().setCTLinguist(-1);
        tview.removeTab(resourceName);
    }

    //Interface:
    @Override
    public void minusResource() {
        // Shrinks the font by one point and writes the new family and size onto all existing text
        // without replacing other attributes, so bold and tag styling stay. Example: 14 becomes 13
        // pt.
        Font font = chatPane.getFont();
        float size = font.getSize() - 1;
        font = font.deriveFont(size);
        chatPane.setFont(font);
        MutableAttributeSet attr = chatPane.getInputAttributes();
        StyleConstants.setFontFamily(attr, font.getFamily());
        StyleConstants.setFontSize(attr, font.getSize());
        StyledDocument doc = chatPane.getStyledDocument();
        doc.setCharacterAttributes(0, doc.getLength(), attr, false);
    }

    //Interface:
    @Override
    public void plusResource() {
        // Same as minusResource with one point added, for example 13 to 14 pt.
        Font font = chatPane.getFont();
        float size = font.getSize() + 1;
        font = font.deriveFont(size);
        chatPane.setFont(font);
        MutableAttributeSet attr = chatPane.getInputAttributes();
        StyleConstants.setFontFamily(attr, font.getFamily());
        StyleConstants.setFontSize(attr, font.getSize());
        StyledDocument doc = chatPane.getStyledDocument();
        doc.setCharacterAttributes(0, doc.getLength(), attr, false);
    }

    /**
     * Returns the first error reported by an existing client, checked in a fixed order from
     * ChatGPT to Grok, or null when none reports one; callers fall back to the exception message.
     */
    private String getErrorDescription() {
        String e = null;
        if (chatGPTAPI != null) {
            e = chatGPTAPI.getError();
            if (e != null) {
                return e;
            }
        }
        if (claudeAPI != null) {
            e = claudeAPI.getError();
            if (e != null) {
                return e;
            }
        }
        if (geminiAPI != null) {
            e = geminiAPI.getError();
            if (e != null) {
                return e;
            }
        }
        if (mistralAPI != null) {
            e = mistralAPI.getError();
            if (e != null) {
                return e;
            }
        }
        if (deepSeekAPI != null) {
            e = deepSeekAPI.getError();
            if (e != null) {
                return e;
            }
        }
        if (grokAPI != null) {
            e = grokAPI.getError();
            if (e != null) {
                return e;
            }
        }
        return e;
    }

    private int getVoiceOption() {
        return comboVoice.getSelectedIndex();
    }

    /**
     * Plays the audio on a worker thread; playback errors are only logged.
     */
    private void playAIResponse(final String audio) {
        SwingWorker worker = new SwingWorker() {
            @Override
            public String doInBackground() {
                try {
                    VoiceCapture.playAIResponse(audio);
                } catch (Exception ex) {
                    Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                }
                return null; //Return value not used by this program.
            };

            @Override
            protected void done() {
            }
        };

        worker.execute();
    }

    /**
     * Fills the caret's row across the full pane width in black on the given graphics; a caret
     * position without a view rectangle draws nothing.
     */
    private void highlightRowBackground(Graphics g, JTextPane textPane) {
        try {
            // Get the caret position and the corresponding row bounds
            int caretPos = textPane.getCaretPosition();
            Rectangle r = textPane.modelToView(caretPos);
            if (r != null) {
                g.setColor(Color.BLACK);
                g.fillRect(0, r.y, textPane.getWidth(), r.height);
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

}
