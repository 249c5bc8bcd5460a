/*
 * Builds a modal settings dialog for the AI linguist and saves what the user sets there. init
 * copies the current static AppPreferences values into Swing controls, then lays them out in eight
 * tabs: integration, prompts, and six per-service key/model tabs. Pressing OK runs
 * actionPerformed, which writes every control back into AppPreferences. It then pushes the two
 * context texts into the linguist's Context and calls the linguist's refresh methods before
 * disposing. Cancel, Escape and closing the window dispose without reading the controls. Two
 * things are saved sooner: the auto-transfer checkbox writes its preference when toggled, and the
 * tab listener records the selected tab in a shared static field. Both constructors set parent and
 * linguist before init, which reads both.
 */
package translator.ai;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import translator.AppPreferences;
import translator.GlossaryResource;
import translator.MainView;
import translator.Options;
import translator.ResourceView;
import translator.ui.UITools;
import translator.ui.kodo.KodoTabbedPaneUI;
import translator.web.AmazonTTS;

/**
 * Dialog whose fields hold the controls built in init so that actionPerformed can read them back;
 * it is also the listener for its own three buttons.
 */
final class CTLinguistOptions extends JDialog implements ActionListener {

    /**
     * Main window, used for the glossary list and the speech-service check; it can be null, and
     * init then skips both lookups.
     */
    private MainView parent;
    /**
     * The six model boxes and audioModelsBox are editable, so a name that is not in their lists
     * can be typed or shown; voiceBox and glossaryBox are not editable and accept only listed
     * entries.
     */
    private JComboBox modelsBox, modelsBox2, modelsBox3, modelsBox4, modelsBox5, modelsBox6, audioModelsBox, voiceBox, speakBox, defaultBox, glossaryBox, actionBox, activationBox;
    /**
     * pollyBox stays null unless init finds a speech service, which is why each use checks it for
     * null first.
     */
    private JCheckBox pollyBox, speechBox, secondaryAIBox, fuzzyAutoCorrectionBox, aaAutoCorrectionBox;
    /**
     * Holds six key fields, twelve prompt fields and the local server address, each filled from
     * its AppPreferences value in init and trimmed when saved.
     */
    private JTextField APIKeyField = null, APIKeyField2 = null, APIKeyField3 = null, APIKeyField4 = null, APIKeyField5 = null, APIKeyField6 = null, translateField = null, checkField = null,
            m1Field = null, m2Field = null, m3Field = null, m4Field = null, m5Field = null, m6Field = null, m7Field = null, m8Field = null, m9Field = null, m10Field = null,
            serverField = null;
    /**
     * Editors for the general and specific context; on OK their text goes both to AppPreferences
     * and to the linguist's Context.
     */
    private JTextPane systemArea, assistantArea;
    /**
     * OK, Cancel and Help, in that order; actionPerformed tells them apart by event source.
     */
    private JButton jb1, jb2, jb3;
    /**
     * init calls getName on it and OK uses its Context and refresh methods, so it must be set
     * before init runs.
     */
    private CTLinguist linguist;
    /**
     * Tab shown when the dialog opens; it keeps the default 0 when the two-argument constructor is
     * used.
     */
    private int tabIndex = 0;

    /**
     * Opens over the options dialog and takes the main window from it. If init throws, the
     * exception is only printed and pack() is skipped, so the dialog is left unsized.
     */
    public CTLinguistOptions(Options options, CTLinguist gpt, int tabIndex) {
        super(options, "CT Linguist", true);
        linguist = gpt;
        this.tabIndex = tabIndex;
        parent = options.getMainView();
        setResizable(true);
        setLayout(new BorderLayout());
        // Without this mask processWindowEvent would not see WINDOW_CLOSING, and closing would not
        // go through cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            init();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens over the main window; because tabIndex is left at 0, the Integration tab is shown
     * first.
     */
    public CTLinguistOptions(MainView parent, CTLinguist chatGPT) {
        super(parent, "CT Linguist", true);
        this.parent = parent;
        this.linguist = chatGPT;
        setResizable(true);
        setLayout(new BorderLayout());
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            init();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates each control from the current preferences, adds them as label/control pairs to
     * SpringLayout panels, grids and tabs them, then wires the buttons and the Enter and Escape
     * keys. Each row count passed to makeCompactGrid must equal the number of pairs added to that
     * panel.
     */
    private void init() throws Exception {
        JLabel keyLabel, modelLabel, speakLabel, contextLabel1, contextLabel2, glossaryLabel, translateLabel, voicesLabel,
                checkLabel, m1Label, m2Label, m3Label, m4Label, m5Label, m6Label, m7Label, m8Label, m9Label, m10Label,
                actionLabel, activationLabel, defaultLabel, modelAudioLabel, keyLabel2, modelLabel2,keyLabel3, modelLabel3, serverLabel,
                keyLabel4, keyLabel5, keyLabel6, modelLabel4, modelLabel5, modelLabel6;


        serverLabel = new JLabel("Local host:");
        serverField = new JTextField();
        // Width is fixed at 600 and height is taken from the field's own preferred size, giving a
        // wide single-line box; caret 0 keeps the start of a long value in view.
        serverField.setPreferredSize(new Dimension(600, serverField.getPreferredSize().height));
        serverField.setText(AppPreferences.chatGPTServer);
        serverField.setMargin(new Insets(0, 2, 0, 0));
        serverField.setCaretPosition(0);

        keyLabel = new JLabel("API key:");
        APIKeyField = new JTextField();
        APIKeyField.setPreferredSize(new Dimension(600, APIKeyField.getPreferredSize().height));
        APIKeyField.setText(AppPreferences.chatGPTAPIKey);
        APIKeyField.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField.setCaretPosition(0);
        
        keyLabel2 = new JLabel("API key:");
        APIKeyField2 = new JTextField();
        APIKeyField2.setPreferredSize(new Dimension(600, APIKeyField2.getPreferredSize().height));
        APIKeyField2.setText(AppPreferences.claudeGPTAPIKey);
        APIKeyField2.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField2.setCaretPosition(0);
        
        keyLabel3 = new JLabel("API key:");
        APIKeyField3 = new JTextField();
        APIKeyField3.setPreferredSize(new Dimension(600, APIKeyField3.getPreferredSize().height));
        APIKeyField3.setText(AppPreferences.geminiGPTAPIKey);
        APIKeyField3.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField3.setCaretPosition(0);
        
        keyLabel4 = new JLabel("API key:");
        APIKeyField4 = new JTextField();
        APIKeyField4.setPreferredSize(new Dimension(600, APIKeyField4.getPreferredSize().height));
        APIKeyField4.setText(AppPreferences.mistralGPTAPIKey);
        APIKeyField4.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField4.setCaretPosition(0);
        
        keyLabel5 = new JLabel("API key:");
        APIKeyField5 = new JTextField();
        APIKeyField5.setPreferredSize(new Dimension(600, APIKeyField5.getPreferredSize().height));
        APIKeyField5.setText(AppPreferences.deepSeekGPTAPIKey);
        APIKeyField5.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField5.setCaretPosition(0);
        
        keyLabel6 = new JLabel("API key:");
        APIKeyField6 = new JTextField();
        APIKeyField6.setPreferredSize(new Dimension(600, APIKeyField6.getPreferredSize().height));
        APIKeyField6.setText(AppPreferences.grokGPTAPIKey);
        APIKeyField6.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField6.setCaretPosition(0);
        
        // The trailing empty choice lets the user pick a blank model; OK ignores a blank, so the
        // previously stored model is kept.
        String[] modelsArr = {"gpt-5-mini", "gpt-4o-mini", "gpt-4o", ""};
        modelLabel = new JLabel("Model:");
        modelsBox = new JComboBox(modelsArr);
        modelsBox.setEditable(true);
        // Since the box is editable, setSelectedItem also shows a stored name that is not in the
        // list; when the preference is empty the first entry stays selected.
        if (AppPreferences.chatGPTModel.length() > 0) {
            modelsBox.setSelectedItem(AppPreferences.chatGPTModel);
        }
        
        String[] modelsArr2 = {"claude-haiku-4-5-20251001", "claude-sonnet-4-5-20250929", "claude-opus-4-1-20250805", ""};
        modelLabel2 = new JLabel("Model:");
        modelsBox2 = new JComboBox(modelsArr2);
        modelsBox2.setEditable(true);
        if (AppPreferences.claudeGPTModel.length() > 0) {
            modelsBox2.setSelectedItem(AppPreferences.claudeGPTModel);
        }
        
        String[] modelsArr3 = {"gemini-2.5-flash", ""};
        modelLabel3 = new JLabel("Model:");
        modelsBox3 = new JComboBox(modelsArr3);
        modelsBox3.setEditable(true);
        if (AppPreferences.geminiGPTModel.length() > 0) {
            modelsBox3.setSelectedItem(AppPreferences.geminiGPTModel);
        }
        
        String[] modelsArr4 = {"mistral-small-latest", ""};
        modelLabel4 = new JLabel("Model:");
        modelsBox4 = new JComboBox(modelsArr4);
        modelsBox4.setEditable(true);
        if (AppPreferences.mistralGPTModel.length() > 0) {
            modelsBox4.setSelectedItem(AppPreferences.mistralGPTModel);
        }
        
        String[] modelsArr5 = {"deepseek-chat", ""};
        modelLabel5 = new JLabel("Model:");
        modelsBox5 = new JComboBox(modelsArr5);
        modelsBox5.setEditable(true);
        if (AppPreferences.deepSeekGPTModel.length() > 0) {
            modelsBox5.setSelectedItem(AppPreferences.deepSeekGPTModel);
        }
        
        String[] modelsArr6 = {"grok-4-fast-reasoning", ""};
        modelLabel6 = new JLabel("Model:");
        modelsBox6 = new JComboBox(modelsArr6);
        modelsBox6.setEditable(true);
        if (AppPreferences.grokGPTModel.length() > 0) {
            modelsBox6.setSelectedItem(AppPreferences.grokGPTModel);
        }

        String[] modelsAudioArr = {"gpt-4o-mini-tts", ""};
        modelAudioLabel = new JLabel("Audio model:");
        audioModelsBox = new JComboBox(modelsAudioArr);
        audioModelsBox.setEditable(true);
        // Unlike the model boxes, this is set even when the preference is empty, and OK stores
        // whatever is selected, blank included.
        audioModelsBox.setSelectedItem(AppPreferences.chatGPTModelAudio);

        String actions[] = {"Manual", "Automatic on the next segment", "Automatic on selection"};
        actionLabel = new JLabel("Action:");
        actionBox = new JComboBox(actions);
        // The stored index must lie between 0 and 2. Any other value makes setSelectedIndex throw,
        // which ends init early and lands in the constructor's catch.
        actionBox.setSelectedIndex(AppPreferences.chatGPTAction);

        String activations[] = {"Always", "By empty segment", "Below exact match", "Below fuzzy match 90%", "Below fuzzy match 80%", "Below fuzzy match 70%"};
        activationLabel = new JLabel("Prompt activation:");
        activationBox = new JComboBox(activations);
        // The index follows the order of the six activation labels, so the same range rule applies
        // here with 0 to 5.
        activationBox.setSelectedIndex(AppPreferences.aiServiceActivation);

        String[] defaultMessages = {"Prompt 1", "Prompt 2", "Prompt 3", "Prompt 4", "Prompt 5", "Prompt 6",
            "Prompt 7", "Prompt 8", "Prompt 9", "Prompt 10", "Prompt 11", "Prompt 12"};
        defaultLabel = new JLabel("Automatic prompt:");
        defaultBox = new JComboBox(defaultMessages);
        // Zero-based index into the twelve prompts, so a stored 0 selects Prompt 1 and 11 selects
        // Prompt 12.
        defaultBox.setSelectedIndex(AppPreferences.chatGPTDefaultPrompt);

        // TTS
        speakLabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK") + ":");
        String[] sp = {"Source", "Target", "Selection", "Response"};
        speakBox = new JComboBox(sp);
        // The guard stops an index of 4 or more from throwing; the box then keeps its first entry,
        // Source.
        if (AppPreferences.ttsSpeak < sp.length) {
            speakBox.setSelectedIndex(AppPreferences.ttsSpeak);
        }
        
        // OpenAI voices
        voicesLabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("VOICE") + ":");

        String voices[] = {"alloy", "ash", "ballad", "coral", "echo", "fable", "onyx", "nova", "sage", "shimmer", "verse", "marin", "cedar"};
        voiceBox = new JComboBox(voices);
        // voiceBox is not editable, so a stored voice missing from the list is ignored and alloy
        // stays selected.
        voiceBox.setSelectedItem(AppPreferences.chatGPTVoiceAudio);


        // Available glossaries
        glossaryLabel = new JLabel("Glossary:");
        glossaryBox = new JComboBox();
        glossaryBox.addItem("None");

        // Names come from the main window's resource view; null or empty names are skipped, so
        // they cannot be picked.
        if (parent != null) {
            List glossaries = parent.getResourceView().getGlossaries();
            for (int i = 0; i < glossaries.size(); i++) {
                GlossaryResource glossary = (GlossaryResource) glossaries.get(i);
                String name = glossary.getName();
                if (name != null && name.length() > 0) {
                    glossaryBox.addItem(name);
                }
            }
        }

        // glossaryBox is not editable, so a stored glossary that is no longer listed leaves None
        // selected.
        glossaryBox.setSelectedItem(AppPreferences.chatGPTGlossary);

        systemArea = new JTextPane();
        systemArea.setText(AppPreferences.chatGPTPromptSystem);
        // Both context panes use the pfont name, style and size from the preferences.
        systemArea.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));
        systemArea.setMargin(new Insets(3, 3, 3, 3));
        JScrollPane jScrollPane1 = new JScrollPane(systemArea);
        // For right-to-left source text, the orientation is applied to the scroll pane and to the
        // text pane inside it.
        if (AppPreferences.RTLSource) {
            jScrollPane1.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        jScrollPane1.setPreferredSize(new Dimension(600, 80));

        assistantArea = new JTextPane();
        assistantArea.setText(AppPreferences.chatGPTPromptAssistant);
        assistantArea.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));
        assistantArea.setMargin(new Insets(3, 3, 3, 3));
        JScrollPane jScrollPane2 = new JScrollPane(assistantArea);
        if (AppPreferences.RTLSource) {
            jScrollPane2.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        jScrollPane2.setPreferredSize(new Dimension(600, 80));

        contextLabel1 = new JLabel("General context:");
        contextLabel1.setHorizontalAlignment(SwingConstants.CENTER);

        contextLabel2 = new JLabel("Specific context:");
        contextLabel2.setHorizontalAlignment(SwingConstants.CENTER);

        translateLabel = new JLabel("Prompt 1:");
        translateField = new JTextField(AppPreferences.chatGPTPromptTranslate);
        // Height is borrowed from the API key field so all single-line fields match; the prompt
        // fields are 800 wide, except m1Field at 600.
        translateField.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        translateField.setMargin(new Insets(0, 2, 0, 0));
        translateField.setCaretPosition(0);

        checkLabel = new JLabel("Prompt 2:");
        checkField = new JTextField(AppPreferences.chatGPTPromptCheck);
        checkField.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        checkField.setMargin(new Insets(0, 2, 0, 0));
        checkField.setCaretPosition(0);

        m1Label = new JLabel("Prompt 3:");
        m1Field = new JTextField(AppPreferences.chatGPTPromptM1);
        m1Field.setPreferredSize(new Dimension(600, APIKeyField.getPreferredSize().height));
        m1Field.setMargin(new Insets(0, 2, 0, 0));
        m1Field.setCaretPosition(0);

        m2Label = new JLabel("Prompt 4:");
        m2Field = new JTextField(AppPreferences.chatGPTPromptM2);
        m2Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m2Field.setMargin(new Insets(0, 2, 0, 0));
        m2Field.setCaretPosition(0);

        m3Label = new JLabel("Prompt 5:");
        m3Field = new JTextField(AppPreferences.chatGPTPromptM3);
        m3Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m3Field.setMargin(new Insets(0, 2, 0, 0));
        m3Field.setCaretPosition(0);

        m4Label = new JLabel("Prompt 6:");
        m4Field = new JTextField(AppPreferences.chatGPTPromptM4);
        m4Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m4Field.setMargin(new Insets(0, 2, 0, 0));
        m4Field.setCaretPosition(0);

        m5Label = new JLabel("Prompt 7:");
        m5Field = new JTextField(AppPreferences.chatGPTPromptM5);
        m5Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m5Field.setMargin(new Insets(0, 2, 0, 0));
        m5Field.setCaretPosition(0);

        m6Label = new JLabel("Prompt 8:");
        m6Field = new JTextField(AppPreferences.chatGPTPromptM6);
        m6Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m6Field.setMargin(new Insets(0, 2, 0, 0));
        m6Field.setCaretPosition(0);

        m7Label = new JLabel("Prompt 9:");
        m7Field = new JTextField(AppPreferences.chatGPTPromptM7);
        m7Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m7Field.setMargin(new Insets(0, 2, 0, 0));
        m7Field.setCaretPosition(0);

        m8Label = new JLabel("Prompt 10:");
        m8Field = new JTextField(AppPreferences.chatGPTPromptM8);
        m8Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m8Field.setMargin(new Insets(0, 2, 0, 0));
        m8Field.setCaretPosition(0);

        m9Label = new JLabel("Prompt 11:");
        m9Field = new JTextField(AppPreferences.chatGPTPromptM9);
        m9Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m9Field.setMargin(new Insets(0, 2, 0, 0));
        m9Field.setCaretPosition(0);

        m10Label = new JLabel("Prompt 12:");
        m10Field = new JTextField(AppPreferences.chatGPTPromptM10);
        m10Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m10Field.setMargin(new Insets(0, 2, 0, 0));
        m10Field.setCaretPosition(0);

        JCheckBox transferBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC TRANSFER TO TARGET SEGMENTS"));

        // The preference holds a single service name, so the box starts ticked only when that name
        // equals this linguist's name.
        if (AppPreferences.autoTransferMT.equals(linguist.getName())) {
            transferBox.setSelected(true);
        }

        // The listener is added after the initial setSelected, so opening the dialog writes
        // nothing. Toggling writes the preference at once, so Cancel does not undo it; unticking
        // clears it to empty.
        transferBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.autoTransferMT = linguist.getName();
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    AppPreferences.autoTransferMT = "";
                }
            }
        });

        String m = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AI-GENERATED VOICE");
        speechBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK") + " " + m + " (ChatGPT)");
        // chatGPTSpeak encodes the voice choice: 1 ticks this box, 0 ticks pollyBox, and any other
        // value ticks neither.
        if (AppPreferences.chatGPTSpeak == 1) {
            speechBox.setSelected(true);
        }

        secondaryAIBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INTEGRATE SECONDARY AI SERVICES WITH THE MATCHBOARD"));

        secondaryAIBox.setSelected(AppPreferences.integrateALLAIs);

        fuzzyAutoCorrectionBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FUZZY MATCH CORRECTION"));
        fuzzyAutoCorrectionBox.setSelected(AppPreferences.fuzzyMatchCorrectionAI);

        aaAutoCorrectionBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ASSEMBLED TRANSLATION CORRECTION"));
        aaAutoCorrectionBox.setSelected(AppPreferences.assembledTransCorrectionAI);

        // The integration grid has ten label/control pairs; the conditional pollyBox adds an
        // eleventh, so this count must stay in step with that add.
        int rows = 10;

        // Check if Amazon Polly is active and add a pertinent checkbox
        if (parent != null) {
            // pollyBox is made only when the resource view returns a speech service; without one,
            // the grid keeps ten rows.
            AmazonTTS polly = parent.getResourceView().getAmazonTTSService();
            if (polly != null) {
                pollyBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK THROUGH AMAZON POLLY"));
                if (AppPreferences.chatGPTSpeak == 0) {
                    pollyBox.setSelected(true);
                }
                rows++;
            }
        }
         
        // Panels
        
        JPanel integrationPanel = new JPanel();
        // Each settings panel uses SpringLayout so makeCompactGrid can align it into two columns;
        // the border leaves 10 above and 20 on the left.
        integrationPanel.setBorder(new EmptyBorder(10, 20, 0, 5));
        integrationPanel.setLayout(new SpringLayout());
        
        JPanel APIPanel1 = new JPanel();
        APIPanel1.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel1.setLayout(new SpringLayout());
        
        JPanel APIPanel2 = new JPanel();
        APIPanel2.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel2.setLayout(new SpringLayout());
        
        JPanel APIPanel3 = new JPanel();
        APIPanel3.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel3.setLayout(new SpringLayout());
        
        JPanel APIPanel4 = new JPanel();
        APIPanel4.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel4.setLayout(new SpringLayout());
        
        JPanel APIPanel5 = new JPanel();
        APIPanel5.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel5.setLayout(new SpringLayout());
        
        JPanel APIPanel6 = new JPanel();
        APIPanel6.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel6.setLayout(new SpringLayout());
        
        JPanel promptsPanel = new JPanel();
        promptsPanel.setBorder(new EmptyBorder(10, 20, 0, 5));
        promptsPanel.setLayout(new SpringLayout());
        
        // Each grid sits at NORTH of a BorderLayout wrapper, so extra dialog height collects below
        // it instead of stretching the rows; the prompts panel is added to its tab without such a
        // wrapper.
        JPanel topPanel1 = new JPanel();
        topPanel1.setLayout(new BorderLayout());
        topPanel1.add(integrationPanel, BorderLayout.NORTH);
        JPanel topPanel2 = new JPanel();
        topPanel2.setLayout(new BorderLayout());
        topPanel2.add(APIPanel1, BorderLayout.NORTH);
        JPanel topPanel3 = new JPanel();
        topPanel3.setLayout(new BorderLayout());
        topPanel3.add(APIPanel2, BorderLayout.NORTH);
        JPanel topPanel4 = new JPanel();
        topPanel4.setLayout(new BorderLayout());
        topPanel4.add(APIPanel3, BorderLayout.NORTH);
        JPanel topPanel5 = new JPanel();
        topPanel5.setLayout(new BorderLayout());
        topPanel5.add(APIPanel4, BorderLayout.NORTH);
        JPanel topPanel6 = new JPanel();
        topPanel6.setLayout(new BorderLayout());
        topPanel6.add(APIPanel5, BorderLayout.NORTH);
        JPanel topPanel7 = new JPanel();
        topPanel7.setLayout(new BorderLayout());
        topPanel7.add(APIPanel6, BorderLayout.NORTH);

        // Five pairs here (key, model, audio model, voice, server) match the 5-row grid; each
        // other service panel holds two pairs.
        APIPanel1.add(keyLabel);
        APIPanel1.add(APIKeyField);
        APIPanel1.add(modelLabel);
        APIPanel1.add(modelsBox);
        APIPanel1.add(modelAudioLabel);
        APIPanel1.add(audioModelsBox);
        APIPanel1.add(voicesLabel);
        APIPanel1.add(voiceBox);
        APIPanel1.add(serverLabel);
        APIPanel1.add(serverField);
        
        APIPanel2.add(keyLabel2);
        APIPanel2.add(APIKeyField2);
        APIPanel2.add(modelLabel2);
        APIPanel2.add(modelsBox2);
        
        APIPanel3.add(keyLabel3);
        APIPanel3.add(APIKeyField3);
        APIPanel3.add(modelLabel3);
        APIPanel3.add(modelsBox3);
        
        APIPanel4.add(keyLabel4);
        APIPanel4.add(APIKeyField4);
        APIPanel4.add(modelLabel4);
        APIPanel4.add(modelsBox4);
        
        APIPanel5.add(keyLabel5);
        APIPanel5.add(APIKeyField5);
        APIPanel5.add(modelLabel5);
        APIPanel5.add(modelsBox5);
        
        APIPanel6.add(keyLabel6);
        APIPanel6.add(APIKeyField6);
        APIPanel6.add(modelLabel6);
        APIPanel6.add(modelsBox6);
        
        
        integrationPanel.add(actionLabel);
        integrationPanel.add(actionBox);
        integrationPanel.add(activationLabel);
        integrationPanel.add(activationBox);
        integrationPanel.add(defaultLabel);
        integrationPanel.add(defaultBox);
        
        promptsPanel.add(contextLabel1);
        promptsPanel.add(jScrollPane1);
        promptsPanel.add(contextLabel2);
        promptsPanel.add(jScrollPane2);
        promptsPanel.add(translateLabel);
        promptsPanel.add(translateField);
        promptsPanel.add(checkLabel);
        promptsPanel.add(checkField);
        promptsPanel.add(m1Label);
        promptsPanel.add(m1Field);
        promptsPanel.add(m2Label);
        promptsPanel.add(m2Field);
        promptsPanel.add(m3Label);
        promptsPanel.add(m3Field);
        promptsPanel.add(m4Label);
        promptsPanel.add(m4Field);
        promptsPanel.add(m5Label);
        promptsPanel.add(m5Field);
        promptsPanel.add(m6Label);
        promptsPanel.add(m6Field);
        promptsPanel.add(m7Label);
        promptsPanel.add(m7Field);
        promptsPanel.add(m8Label);
        promptsPanel.add(m8Field);
        promptsPanel.add(m9Label);
        promptsPanel.add(m9Field);
        promptsPanel.add(m10Label);
        promptsPanel.add(m10Field);
         
        // Integration rows continue after action, activation and default. An empty label fills the
        // left column of each checkbox row, so the box lands in the right column.
        integrationPanel.add(glossaryLabel);
        integrationPanel.add(glossaryBox);
        integrationPanel.add(speakLabel);
        integrationPanel.add(speakBox);
        integrationPanel.add(new JLabel(""));
        integrationPanel.add(speechBox);
        integrationPanel.add(new JLabel(""));
        integrationPanel.add(secondaryAIBox);

        if (pollyBox != null) {
            integrationPanel.add(new JLabel(""));
            integrationPanel.add(pollyBox);
        }

        integrationPanel.add(new JLabel(""));
        integrationPanel.add(transferBox);
        integrationPanel.add(new JLabel(""));
        integrationPanel.add(fuzzyAutoCorrectionBox);
        integrationPanel.add(new JLabel(""));
        integrationPanel.add(aaAutoCorrectionBox);

        //Lay out the panel.
        UITools.makeCompactGrid(integrationPanel, rows, 2, 0, 0, 10, 5);
        
        // Prompts hold 14 rows, the two context panes plus twelve prompt fields; the first API
        // panel holds 5 rows and the others 2 each.
        UITools.makeCompactGrid(promptsPanel, 14, 2, 0, 0, 10, 5);
        
        UITools.makeCompactGrid(APIPanel1, 5, 2, 0, 0, 10, 5);
        
        UITools.makeCompactGrid(APIPanel2, 2, 2, 0, 0, 10, 5);
        
        UITools.makeCompactGrid(APIPanel3, 2, 2, 0, 0, 10, 5);
        
        UITools.makeCompactGrid(APIPanel4, 2, 2, 0, 0, 10, 5);
        
        UITools.makeCompactGrid(APIPanel5, 2, 2, 0, 0, 10, 5);
        
        UITools.makeCompactGrid(APIPanel6, 2, 2, 0, 0, 10, 5);
        
        JTabbedPane jTab = new JTabbedPane();
        // Every look and feel except Nimbus gets the custom tab UI, and with it the tabs stop
        // taking focus.
        if (!AppPreferences.laf.equals("Nimbus")) {
            KodoTabbedPaneUI ui = new KodoTabbedPaneUI();
            jTab.setUI(ui);
            jTab.setFocusable(false);
        }
        jTab.addTab("Integration", topPanel1);
        jTab.addTab("Prompts", promptsPanel);
        jTab.addTab("ChatGPT API", topPanel2);
        jTab.addTab("Claude API", topPanel3);
        jTab.addTab("Gemini API", topPanel4);
        jTab.addTab("Mistral API", topPanel5);
        jTab.addTab("DeepSeek API", topPanel6);
        jTab.addTab("Grok API", topPanel7);
        // Restores the tab remembered from an earlier opening, but the setSelectedIndex(tabIndex)
        // call further down replaces this choice.
        jTab.setSelectedIndex(CTLinguist.selectedOptionsTab);
        // Registered before the final tab selection, so every later change is copied into the
        // shared static field, including the one made by setSelectedIndex(tabIndex).
        jTab.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (e.getSource() instanceof JTabbedPane) {
                    CTLinguist.selectedOptionsTab = jTab.getSelectedIndex();
                }
            }
        });

        // Buttons
        JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        southPanel.setBorder(new EmptyBorder(5, 20, 5, 5));
        jb1 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jb2 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jb3 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HELP"));

        // All three buttons go to this dialog's actionPerformed.
        jb1.addActionListener(this);
        jb2.addActionListener(this);
        jb3.addActionListener(this);

        southPanel.add(jb1);
        southPanel.add(jb2);
        southPanel.add(jb3);

        add(jTab, BorderLayout.CENTER);
        add(southPanel, BorderLayout.SOUTH);
        // The dialog opens on tabIndex; when it differs from the restored tab, the listener
        // records it. For example, tabIndex 0 after a remembered 3 stores 0.
        jTab.setSelectedIndex(tabIndex);

        // Enter and Escape are routed through doClick, so they take the same actionPerformed
        // branches as clicking OK and Cancel.
        jTab.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            public void actionPerformed(ActionEvent evt) {
                jb1.doClick();
            }
        });

        jTab.getActionMap().put("ESC", new AbstractAction("ESC") {
            public void actionPerformed(ActionEvent evt) {
                jb2.doClick();
            }
        });

        // The bindings act only while focus is inside the tabbed pane. A focused text pane keeps
        // Enter for itself, so Enter inserts a line break there rather than pressing OK.
        jTab.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        jTab.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
    }
    
    /**
     * Closing the window goes through cancel, so no control is saved; super still runs so the
     * normal close handling follows.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }
        super.processWindowEvent(e);
    }
    
    /**
     * Disposes without reading any control; only the auto-transfer box and the remembered tab have
     * written their values by this point.
     */
    private void cancel() {
        dispose();
    }
    
    /**
     * Dispatches on the event source. Help opens the help page, Cancel disposes, and OK copies
     * every control into AppPreferences, updates the linguist and then disposes.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jb3) {
            try {
                String s = "https://help.example/support/solutions/folders/6000242645";
                URI uri = new URI(s);
                if (parent != null) {
                    parent.getResourceView();
                }
                // A malformed URI is logged at SEVERE, and the dialog stays open.
                ResourceView.browse(uri);
            } catch (URISyntaxException ex) {
                Logger.getLogger(CTLinguistOptions.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (e.getSource() == jb2) {
            cancel();
        } else if (e.getSource() == jb1) {
            
            // Keys are trimmed of surrounding spaces before storing; an empty field stores an
            // empty key.
            AppPreferences.grokGPTAPIKey = APIKeyField6.getText().trim();
            String mod = modelsBox6.getSelectedItem().toString();
            // A blank model, such as the empty list entry, leaves the stored model unchanged. The
            // same rule applies to each of the six services below.
            if (mod != null && mod.length() > 0) {
                AppPreferences.grokGPTModel = mod;
            }
            AppPreferences.deepSeekGPTAPIKey = APIKeyField5.getText().trim();
            mod = modelsBox5.getSelectedItem().toString();
            if (mod != null && mod.length() > 0) {
                AppPreferences.deepSeekGPTModel = mod;
            }
            AppPreferences.mistralGPTAPIKey = APIKeyField4.getText().trim();
            mod = modelsBox4.getSelectedItem().toString();
            if (mod != null && mod.length() > 0) {
                AppPreferences.mistralGPTModel = mod;
            }
            AppPreferences.geminiGPTAPIKey = APIKeyField3.getText().trim();
            mod = modelsBox3.getSelectedItem().toString();
            if (mod != null && mod.length() > 0) {
                AppPreferences.geminiGPTModel = mod;
            }
            AppPreferences.claudeGPTAPIKey = APIKeyField2.getText().trim();
            mod = modelsBox2.getSelectedItem().toString();
            if (mod != null && mod.length() > 0) {
                AppPreferences.claudeGPTModel = mod;
            }
            AppPreferences.chatGPTAPIKey = APIKeyField.getText().trim();
            mod = modelsBox.getSelectedItem().toString();
            if (mod != null && mod.length() > 0) {
                AppPreferences.chatGPTModel = mod;
            }
            
            // Stored without a blank check, so picking the empty entry clears the audio model.
            AppPreferences.chatGPTModelAudio = (String) audioModelsBox.getSelectedItem();
            
            AppPreferences.chatGPTPromptTranslate = translateField.getText().trim();
            AppPreferences.chatGPTPromptCheck = checkField.getText().trim();
            AppPreferences.chatGPTPromptM1 = m1Field.getText().trim();
            AppPreferences.chatGPTPromptM2 = m2Field.getText().trim();
            AppPreferences.chatGPTPromptM3 = m3Field.getText().trim();
            AppPreferences.chatGPTPromptM4 = m4Field.getText().trim();
            AppPreferences.chatGPTPromptM5 = m5Field.getText().trim();
            AppPreferences.chatGPTPromptM6 = m6Field.getText().trim();
            AppPreferences.chatGPTPromptM7 = m7Field.getText().trim();
            AppPreferences.chatGPTPromptM8 = m8Field.getText().trim();
            AppPreferences.chatGPTPromptM9 = m9Field.getText().trim();
            AppPreferences.chatGPTPromptM10 = m10Field.getText().trim();
            
            // The context texts are saved to preferences and also set on the Context object the
            // linguist returns.
            Context context = linguist.getContext();
            AppPreferences.chatGPTPromptSystem = systemArea.getText().trim();
            AppPreferences.chatGPTPromptAssistant = assistantArea.getText().trim();
            context.setGeneralContext(AppPreferences.chatGPTPromptSystem);
            context.setIntruction(AppPreferences.chatGPTPromptAssistant);
            AppPreferences.chatGPTDefaultPrompt = defaultBox.getSelectedIndex();
            // Stores the chosen glossary name, or the literal text None when no glossary is
            // chosen.
            AppPreferences.chatGPTGlossary = glossaryBox.getSelectedItem().toString();
            AppPreferences.chatGPTAction = actionBox.getSelectedIndex();
            AppPreferences.aiServiceActivation = activationBox.getSelectedIndex();
            AppPreferences.ttsSpeak = speakBox.getSelectedIndex();
            AppPreferences.chatGPTVoiceAudio = (String) voiceBox.getSelectedItem();

            // A non-empty address gets a trailing slash: abc becomes abc/, while abc/ is kept as
            // it is; an empty field stores an empty value.
            String s = serverField.getText().trim();
            if (s.length() > 0) {
                if (! s.endsWith("/")) {
                    s = s + "/";
                }
                AppPreferences.chatGPTServer = s;
            } else {
                AppPreferences.chatGPTServer = s;
            }

            AppPreferences.integrateALLAIs = secondaryAIBox.isSelected();
            AppPreferences.fuzzyMatchCorrectionAI = fuzzyAutoCorrectionBox.isSelected();
            AppPreferences.assembledTransCorrectionAI = aaAutoCorrectionBox.isSelected();
            // Reset to 0 on every OK, whatever value it held before.
            AppPreferences.chatGPTDefaultContext = 0;

            // A ticked speechBox gives 1 and an unticked one gives -1. A ticked pollyBox then
            // overrides this to 0, so with both ticked the stored value is 0 and only pollyBox
            // shows ticked next time.
            if (speechBox.isSelected()) {
                AppPreferences.chatGPTSpeak = 1;
            } else {
                AppPreferences.chatGPTSpeak = -1;
            }
            if (pollyBox != null && pollyBox.isSelected()) {
                AppPreferences.chatGPTSpeak = 0;
            }

            // These linguist calls run only after every preference above has been written; the
            // dialog closes afterwards.
            linguist.setPrompts();
            linguist.setButtonsText();
            linguist.addAIServiceCheckBoxes();
            cancel();
        }
    }
}
