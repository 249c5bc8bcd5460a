package translator;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import translator.ai.CTLinguist;
import translator.translatables.TextDocument;
import translator.web.AmazonTTS;

/**
 * Opens the resources as tabs and passes the menu actions to the resource of the selected tab.
 */
public class ResourceView {

    /* requests made to the AI and MT services in this session, and the trial allowance */
    public static int AICount = 0;
    public static int MTCount = 0;
    public static final int AILimit = 15;

    private final MainView topui;
    private TextResource contextResource;
    private CTLinguist ctLinguist;
    /* the session's one CT Linguist, kept while its tab is closed so its trial count holds */
    private CTLinguist sessionCTLinguist;
    private final List<GlossaryResource> glossaries = new ArrayList<>();
    private String findText = "";
    private String replaceText = "";

    /* the non-translatable terms, one a line */
    public static File nonTranslatables = new File(System.getProperty("user.home"), ".translator-nontranslatables.txt");

    public ResourceView(MainView topui) {
        this.topui = topui;
    }

    private Resource current() {
        return topui.getTabView().getCurrentResource();
    }

    /* closes the resource of the selected tab; a joined tab closes both of its sides */
    public void close() {
        Resource res = current();
        if (res instanceof SynchronizedResource) {
            topui.getTabView().removeCurrentTab();
            res.closeResource();
        } else if (res != null) {
            res.closeResource();
        } else {
            topui.getTabView().removeCurrentTab();
        }
    }

    public void closeContextResource() {
        contextResource = null;
    }

    /**
     * Search text is a regular expression; text that is not a valid one is searched for as it
     * is written.
     */
    public String prepareSearchString(String s) {
        try {
            Pattern.compile(s);
            return s;
        } catch (PatternSyntaxException ex) {
            return Pattern.quote(s);
        }
    }

    public void newText() {
        TextResource res = new TextResource();
        res.setMainView(topui);
        res.newResource();
    }

    /* asks for a text file and its encoding and opens it in a tab */
    public void openText() {
        open(new TextResource());
    }

    private void open(TextResource res) {
        File file = chooseFile();
        if (file != null) {
            res.setMainView(topui);
            res.openFile(file, lastEncoding);
        }
    }

    private String lastEncoding = "UTF-8";

    /* a file to open, and its encoding, asked of the translator */
    private File chooseFile() {
        JFileChooser chooser = new JFileChooser(AppPreferences.fileDirectory);
        JComboBox<String> encodings = new JComboBox<>(Charset.availableCharsets().keySet().toArray(new String[0]));
        encodings.setSelectedItem("UTF-8");
        JPanel p = new JPanel();
        p.add(new JLabel("Encoding:"));
        p.add(encodings);
        chooser.setAccessory(p);
        if (chooser.showOpenDialog(topui) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        AppPreferences.fileDirectory = file.getParent();
        lastEncoding = (String) encodings.getSelectedItem();
        return file;
    }

    /* the menu action on the resource of the selected tab, when there is one */
    public void onCurrent(java.util.function.Consumer<Resource> action) {
        Resource res = current();
        if (res != null) {
            action.accept(res);
        }
    }

    /* asks for the text to find, and the replacement when replacing, and searches the selected
       tab */
    public void find(boolean replace) {
        Resource res = current();
        if (res == null) {
            return;
        }
        JTextField findField = new JTextField(findText, 24);
        JTextField replaceField = new JTextField(replaceText, 24);
        JCheckBox matchCase = new JCheckBox("Match case", AppPreferences.searchCase);
        JPanel p = new JPanel(new java.awt.GridLayout(replace ? 5 : 3, 1));
        p.add(new JLabel("Find:"));
        p.add(findField);
        if (replace) {
            p.add(new JLabel("Replace with:"));
            p.add(replaceField);
        }
        p.add(matchCase);
        /* the find field takes the focus; OK stays the button that Enter presses */
        JOptionPane pane = new JOptionPane(p, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
            @Override
            public void selectInitialValue() {
                super.selectInitialValue();
                findField.requestFocusInWindow();
            }
        };
        JDialog dialog = pane.createDialog(topui, replace ? "Replace" : "Find");
        dialog.setVisible(true);
        dialog.dispose();
        if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) || findField.getText().length() == 0) {
            return;
        }
        AppPreferences.searchCase = matchCase.isSelected();
        findText = findField.getText();
        replaceText = replaceField.getText();
        res.search(findText, replace ? replaceText : null);
    }

    /**
     * The documents open as tabs: the project's documents when they are open, else the selected
     * document and the next document tab.
     */
    public Translatable[] getTranslatable() {
        Translatable[] t = new Translatable[2];
        Project p = topui.getProjectView().getProject();
        int k = 0;
        if (p != null) {
            for (Translatable d : new Translatable[]{p.getTranslatable(), p.getAlignedTranslatable()}) {
                if (d != null && topui.getTabView().tabExists(d.getName())) {
                    t[k++] = d;
                }
            }
        }
        Resource cur = current();
        if (k == 0 && cur instanceof TextDocument) {
            t[k++] = (Translatable) cur;
        }
        TabView tv = topui.getTabView();
        for (int i = 0; i < tv.getTabCount() && k < 2; i++) {
            Resource r = tv.getResourceAtIndex(i);
            if (r instanceof TextDocument && r != t[0]) {
                t[k++] = (Translatable) r;
            }
        }
        return t;
    }

    /* opens a plain-text document to translate as a document tab */
    public void openDocument() {
        open(new TextDocument());
    }

    /* asks for a glossary file and its encoding and opens it in a tab */
    public void openGlossary() {
        File file = chooseFile();
        if (file != null) {
            GlossaryResource g = new GlossaryResource();
            g.setMainView(topui);
            if (g.openFile(file, lastEncoding)) {
                glossaries.add(g);
            }
        }
    }

    /* the note of the project's XLIFF file in a text tab; saving it saves the project */
    public void editDocumentNote() {
        Project p = topui.getProjectView().getProject();
        if (p == null || p.getXLIFF().getFile(0) == null) {
            return;
        }
        TextResource res = new TextResource();
        res.setMainView(topui);
        res.editDocumentNote(p.getXLIFF().getFile(0).getHeaderNote());
    }

    /**
     * Opens the AI context document in a tab, or selects its tab: the file saved last time, or a
     * new document. CT Linguist sends its text along with its prompts while the tab is open.
     */
    public void editContext() {
        if (contextResource != null) {
            topui.getTabView().selectResourceTab(contextResource);
            return;
        }
        TextResource res = new TextResource();
        res.setMainView(topui);
        res.editContext();
        File file = new File(AppPreferences.contextPath);
        if (AppPreferences.contextPath.length() > 0 && file.isFile()) {
            res.openFile(file, "UTF-8");
        } else {
            res.newDocument(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONTEXT"));
        }
        contextResource = res;
    }

    /* the list of non-translatable terms in a text tab */
    public void editNonTranslatables() {
        try {
            if (!nonTranslatables.exists()) {
                nonTranslatables.createNewFile();
            }
        } catch (java.io.IOException ex) {
            Logger.getLogger(ResourceView.class.getName()).log(Level.WARNING, null, ex);
            return;
        }
        TextResource res = new TextResource();
        res.setMainView(topui);
        res.editNonTranslatables();
        res.openFile(nonTranslatables, "UTF-8");
    }

    public static List<String> getNonTranslatables() {
        List<String> terms = new ArrayList<>();
        String s = nonTranslatables.exists() ? TextResource.loadAsText(nonTranslatables, "UTF-8") : null;
        if (s != null) {
            for (String line : s.split("\\R")) {
                if (line.trim().length() > 0) {
                    terms.add(line.trim());
                }
            }
        }
        return terms;
    }

    /**
     * Called for every segment shown in the source editor, in translation and in review: the
     * open machine translation tabs translate it and CT Linguist answers as its settings say.
     */
    public void translate(String source) {
        if (source == null || source.length() == 0) {
            return;
        }
        translateMT(source);
        messageAI(source);
    }

    // ---- AI side ----

    /* CT Linguist's automatic prompt on each new segment, when the options ask for it */
    private void messageAI(String source) {
        if (ctLinguist != null && AppPreferences.chatGPTAction == 1 && isAIActivated()) {
            ctLinguist.message(source);
        }
    }

    /**
     * Options > Prompt activation: "Always", "By empty segment" (the target is empty), "Below
     * exact match" and "Below fuzzy match 90%, 80%, 70%" (the best memory match scores less).
     */
    private boolean isAIActivated() {
        switch (AppPreferences.aiServiceActivation) {
            case 1:
                return topui.getTargetPane().getText().trim().length() == 0;
            case 2:
                return topui.getMemoryView().getBestScore() < 100;
            case 3:
                return topui.getMemoryView().getBestScore() < 90;
            case 4:
                return topui.getMemoryView().getBestScore() < 80;
            case 5:
                return topui.getMemoryView().getBestScore() < 70;
            default:
                return true;
        }
    }

    /* opens the CT Linguist tab, or selects it when it is open */
    public void openCTLinguist() {
        if (ctLinguist != null) {
            topui.getTabView().selectResourceTab(ctLinguist);
            return;
        }
        if (sessionCTLinguist == null) {
            sessionCTLinguist = new CTLinguist();
        }
        ctLinguist = sessionCTLinguist;
        ctLinguist.setMainView(topui);
        if (!selectionListened) {
            selectionListened = true;
            topui.getSourcePane().addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mouseReleased(java.awt.event.MouseEvent e) {
                    messageAISelection();
                }
            });
        }
    }

    private boolean selectionListened;

    /* Options > Action "Automatic on selection": the automatic prompt on text selected in the
       source editor */
    private void messageAISelection() {
        String sel = topui.getSourcePane().getSelectedText();
        if (ctLinguist != null && AppPreferences.chatGPTAction == 2 && sel != null && sel.trim().length() > 0
                && topui.getProjectView().getProject() != null && isAIActivated()) {
            ctLinguist.message(sel);
        }
    }

    /* the options of the open CT Linguist, or of a new one that is not shown */
    public void showAIOptions(Options options) {
        (ctLinguist != null ? ctLinguist : new CTLinguist()).setOptions(options, 0);
    }

    // ---- MT side ----

    /* the open machine translation tabs; null when closed */
    private translator.mt.DeepL deepL;
    private translator.mt.Bing bing;

    /* the project whose language pair the open MT tabs were last given */
    private Project mtProject;

    /**
     * Each open MT tab translates the segment, its tags left out as the tabs' own Translate does.
     * The first segment of another project gives the tabs that project's language pair, and their
     * cached translations, made for the other pair, go.
     */
    private void translateMT(String source) {
        Project project = topui.getProjectView().getProject();
        if (project != null && project != mtProject) {
            mtProject = project;
            for (MT mt : new MT[]{deepL, bing}) {
                if (mt != null) {
                    setProjectLanguages(mt);
                    mt.clearCache();
                }
            }
        }
        String text = XMLHelper.parseTags(source);
        if (deepL != null) {
            deepL.translate(text);
        }
        if (bing != null) {
            bing.translate(text);
        }
    }

    /* opens the DeepL tab, or selects it when it is open */
    public void openDeepL() {
        if (deepL != null) {
            topui.getTabView().selectResourceTab(deepL);
            return;
        }
        deepL = newDeepL();
        deepL.setMainView(topui);
        setProjectLanguages(deepL);
        /* the glossary chosen in an earlier session is looked up on the server again */
        if (AppPreferences.deeplAPIGlossary.length() > 0 && AppPreferences.deeplAPIKey.length() > 0) {
            deepL.setGlossaryLanguagePairs();
            deepL.setAPIGlossaries();
            deepL.setAPIGlossary();
        }
    }

    /* opens the Microsoft Translator tab, or selects it when it is open */
    public void openBing() {
        if (bing != null) {
            topui.getTabView().selectResourceTab(bing);
            return;
        }
        bing = newBing();
        bing.setMainView(topui);
    }

    /* an engine with the saved key and domain and, with a project open, the project's languages */
    private translator.mt.DeepL newDeepL() {
        translator.mt.DeepL mt = new translator.mt.DeepL();
        mt.setAPIKey(AppPreferences.deeplAPIKey);
        mt.setAPIDomain(AppPreferences.deeplAPIDomain);
        setProjectLanguages(mt);
        return mt;
    }

    private translator.mt.Bing newBing() {
        translator.mt.Bing mt = new translator.mt.Bing();
        mt.setAPIKey(AppPreferences.bingAPIKey);
        setProjectLanguages(mt);
        return mt;
    }

    private void setProjectLanguages(MT mt) {
        Project project = topui.getProjectView().getProject();
        if (project != null) {
            mt.setLanguageCodesPair(project.getSourceLanguage(), project.getTargetLanguage());
        }
    }

    /* the options of the open engine, or of a new one that is not shown */
    public void showDeepLOptions(Options options) {
        (deepL != null ? deepL : newDeepL()).setOptions(options);
    }

    public void showBingOptions(Options options) {
        (bing != null ? bing : newBing()).setOptions(options);
    }

    public CTLinguist getCTLinguist() {
        return ctLinguist;
    }

    public void setCTLinguist(int i) {
        if (i < 0) {
            ctLinguist = null;
        }
    }

    public List getGlossaries() {
        return glossaries;
    }

    public GlossaryResource getGlossary(String name) {
        for (GlossaryResource g : glossaries) {
            if (name != null && name.equals(g.getName())) {
                return g;
            }
        }
        return null;
    }

    /* no Amazon Polly account is set up in this copy of the program */
    public AmazonTTS getAmazonTTSService() {
        return null;
    }

    /* CT Linguist's voice prompt: the first call records the microphone, the next one sends it */
    public void speakToAI() {
        if (ctLinguist != null) {
            ctLinguist.voicePrompt();
        }
    }

    /**
     * Speaks the text with the AI-generated voice of CT Linguist's ChatGPT engine when the options
     * chose it (1); no Amazon Polly account (0) is set up here.
     */
    public void speak(String s) {
        if (ctLinguist != null && AppPreferences.chatGPTSpeak == 1 && s != null && s.trim().length() > 0) {
            ctLinguist.talk(s);
        }
    }

    /* the AI context document's text; null while it is not open */
    public String getContext() {
        return contextResource == null ? null : contextResource.getText();
    }

    /* the project context made by CT Linguist becomes the AI context document's text */
    public void setContext(String s) {
        editContext();
        final TextResource res = contextResource;
        // after the text of a context file being opened has been put in
        javax.swing.SwingUtilities.invokeLater(() -> res.setText(s));
    }

    /* the services open as tabs, kept for the next start */
    public String getOpenServices() {
        return (ctLinguist != null ? "AI " : "") + (deepL != null ? "DL " : "") + (bing != null ? "MS" : "");
    }

    public void openServices(String services) {
        if (services.contains("AI")) {
            openCTLinguist();
        }
        if (services.contains("DL")) {
            openDeepL();
        }
        if (services.contains("MS")) {
            openBing();
        }
    }

    /* Bing's (2) and DeepL's (6) slot: an empty name means the engine's tab was closed */
    public void setMT2(String s) {
        if (s == null || s.length() == 0) {
            bing = null;
        }
    }

    public void setMT6(String s) {
        if (s == null || s.length() == 0) {
            deepL = null;
        }
    }

    public static void browse(URI uri) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
            }
        } catch (Exception ex) {
            Logger.getLogger(ResourceView.class.getName()).log(Level.WARNING, null, ex);
        }
    }
}
