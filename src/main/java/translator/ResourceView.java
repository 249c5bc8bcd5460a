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

import javax.swing.JComboBox;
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
    public static int AILimit = 15;

    private final MainView topui;
    private TextResource contextResource;
    private CTLinguist ctLinguist;
    private final List<GlossaryResource> glossaries = new ArrayList<>();
    private String findText = "";
    private String replaceText = "";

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
        File file = chooseFile(true);
        if (file != null) {
            TextResource res = new TextResource();
            res.setMainView(topui);
            res.openFile(file, lastEncoding);
        }
    }

    private String lastEncoding = "UTF-8";

    private File chooseFile(boolean withEncoding) {
        JFileChooser chooser = new JFileChooser(AppPreferences.fileDirectory);
        JComboBox<String> encodings = new JComboBox<>(Charset.availableCharsets().keySet().toArray(new String[0]));
        encodings.setSelectedItem("UTF-8");
        if (withEncoding) {
            JPanel p = new JPanel();
            p.add(new JLabel("Encoding:"));
            p.add(encodings);
            chooser.setAccessory(p);
        }
        if (chooser.showOpenDialog(topui) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        AppPreferences.fileDirectory = file.getParent();
        lastEncoding = (String) encodings.getSelectedItem();
        return file;
    }

    public void saveResource() {
        Resource res = current();
        if (res != null) {
            res.saveResource();
        }
    }

    public void saveAsResource() {
        Resource res = current();
        if (res != null) {
            res.saveAsResource();
        }
    }

    public void printResource() {
        Resource res = current();
        if (res != null) {
            res.printResource();
        }
    }

    public void previousResource() {
        Resource res = current();
        if (res != null) {
            res.previousResource();
        }
    }

    public void nextResource() {
        Resource res = current();
        if (res != null) {
            res.nextResource();
        }
    }

    public void plusResource() {
        Resource res = current();
        if (res != null) {
            res.plusResource();
        }
    }

    public void minusResource() {
        Resource res = current();
        if (res != null) {
            res.minusResource();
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
        JPanel p = new JPanel(new java.awt.GridLayout(replace ? 4 : 2, 1));
        p.add(new JLabel("Find:"));
        p.add(findField);
        if (replace) {
            p.add(new JLabel("Replace with:"));
            p.add(replaceField);
        }
        int o = JOptionPane.showConfirmDialog(topui, p, replace ? "Replace" : "Find", JOptionPane.OK_CANCEL_OPTION);
        if (o != JOptionPane.OK_OPTION || findField.getText().length() == 0) {
            return;
        }
        findText = findField.getText();
        replaceText = replaceField.getText();
        res.search(findText, replace ? replaceText : null);
    }

    /* the documents open as tabs, the selected one first when it is a document */
    public Translatable[] getTranslatable() {
        Translatable[] t = new Translatable[2];
        Resource cur = current();
        int k = 0;
        if (cur instanceof TextDocument) {
            t[k++] = (Translatable) cur;
        }
        TabView tv = topui.getTabView();
        for (int i = 0; i < tv.getTabCount() && k < 2; i++) {
            Resource r = tv.getResourceAtIndex(i);
            if (r instanceof TextDocument && r != cur) {
                t[k++] = (Translatable) r;
            }
        }
        return t;
    }

    public void openDocument() {
    }

    public void openGlossary() {
    }

    public void editDocumentNote() {
    }

    public void editContext() {
    }

    public void editNonTranslatables() {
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

    private void messageAI(String source) {
    }

    public void openCTLinguist() {
    }

    public void showAIOptions(Options options) {
    }

    // ---- MT side ----

    private void translateMT(String source) {
    }

    public void openDeepL() {
    }

    public void openBing() {
    }

    public void showDeepLOptions(Options options) {
    }

    public void showBingOptions(Options options) {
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

    public void speakToAI() {
    }

    public void speak(String s) {
    }

    public String getContext() {
        return contextResource == null ? null : contextResource.getText();
    }

    public void setContext(String s) {
    }

    public void setMT2(String s) {
    }

    public void setMT6(String s) {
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
