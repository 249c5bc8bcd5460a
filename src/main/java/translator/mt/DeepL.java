/*
 * Connects the translation editor to the DeepL REST service and shows its output in a tab of the
 * main view. Language display names map to service codes through four maps built in the
 * constructor, and setLanguagePair or setLanguageCodesPair fill sourceLangCode and targetLangCode,
 * which every request reads. search sends the whitespace-collapsed segment on a MySwingWorker,
 * renders each returned translation as an HTML link, and keeps the first in result and result2 for
 * apply and link clicks. Raw JSON replies are cached by request text. Glossary requests fill
 * supportedGlossaryLangs and glossaries, and a glossary id is attached only when both hold the
 * current pair. setMainView must run before search, because search reads topui immediately.
 */
package translator.mt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.Utilities;
import javax.swing.text.html.HTMLDocument;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.MT;
import translator.MainView;
import translator.MatchBoard;
import translator.MySwingWorker;
import translator.Options;
import translator.Placeables;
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
import translator.html.CTHTMLEditorKit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.tmx.TMX;
import translator.ui.Colors;
import translator.ui.GridPanel;
import translator.ui.HTMLFormat;
import translator.ui.UITools;
import translator.ui.kodo.KodoButton;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * This class represents the user interface of the DeepL engine.
 * <p>
 * Users must have a DeepL API key in order to use this service.
 * </p>
 *
 */
public class DeepL extends DefaultResource implements MT {

    /**
     * Main view passed to setMainView. Search, transfer, TMX creation and the tab all reach the
     * rest of the application through it.
     */
    private MainView topui;
    /**
     * Tab content panel. The scroll pane with the HTML view sits in its center and the options bar
     * panelAPIs in its south.
     */
    private GridPanel mainPanel;
    /**
     * Options bar. Its close button removes it from mainPanel, and the popup Options item adds it
     * back.
     */
    private JPanel panelAPIs;
    private TabView tview;
    private SourceView sourceview;
    /**
     * Context menu for the HTML view, built once by setPopup and shown on the platform's popup
     * trigger.
     */
    private JPopupMenu pop;
    /**
     * Checkbox that is ticked when AppPreferences.autoTransferMT holds this engine's shortName.
     */
    private JCheckBoxMenuItem menuItemAA;
    /**
     * Shows the current pair as "source:target" display names. It stays null until setServicePanel
     * runs, which is why the language setters check it.
     */
    private JButton optionsButton;

    /**
     * Endpoint shared by all request methods. Each method rebuilds it from
     * AppPreferences.deeplAPIDomain when that is non-empty, so its value depends on whichever
     * request ran last.
     */
    private String startURL = "";
    /**
     * Key sent as "DeepL-Auth-Key <key>". While it is null, search and the glossary and language
     * methods show a prompt and send nothing.
     */
    private String apiKey;
    private String resourceName = "DeepL MT";
    private String name = "DeepL";
    /**
     * Value written to AppPreferences.autoTransferMT to mark this engine as the one whose results
     * are transferred automatically.
     */
    private String shortName = "DL";
    private String[] sourceLanguages;
    private String[] targetLanguages;
    /**
     * Last HTML built by showErrorMessage or setLanguagePairInfo. setMainView shows it, so a
     * message produced before the pane existed appears once the tab is created.
     */
    private String info = "";

    private JTextPane mtHTMLPane;
    /**
     * Most recent search worker. stopSearch and closeResource interrupt it, and each search
     * replaces it.
     */
    private MySwingWorker worker;
    /**
     * Service code for the source language, for example "DE". It stays null until a valid pair is
     * set.
     */
    private String sourceLangCode;
    /**
     * Service code for the target language, which may carry a region, for example "EN-GB" or
     * "PT-BR".
     */
    private String targetLangCode;

    /**
     * Glossary pairs reported by the service, stored as upper-case "SRC-TGT" strings such as
     * "DE-EN". It is filled once by setGlossaryLanguagePairs.
     */
    private HashSet supportedGlossaryLangs;
    /**
     * Target codes for which custom_instructions is sent. Membership is an exact string match
     * against targetLangCode.
     */
    private HashSet supportedInstructionsLangs;

    /**
     * Glossaries by name, in the order the service listed them. getGlossaries returns names in
     * that order.
     */
    private LinkedHashMap<String, DeepLGlossary> glossaries;
    private HashMap<String, String> nameLangSourceMap;
    private HashMap<String, String> langNameSourceMap;
    private HashMap<String, String> nameLangTargetMap;
    private HashMap<String, String> langNameTargetMap;
    /**
     * Counter that ties a reply to the search that started it. Each search increments it, and
     * finished compares its captured id against the current value.
     */
    private volatile int requestId = 0;
    /**
     * Glossary chosen by setAPIGlossary. It is used only when the current pair passes the
     * supportedGlossaryLangs and containsLangPair checks.
     */
    private DeepLGlossary deepLGlossary;
    /**
     * Flag set by blockNewEntries and read back by newEntriesBlocked.
     */
    private boolean entriesBlocked;
    /**
     * Maps request text to the raw JSON reply. It is synchronized because the TMX SwingWorker
     * writes it from a background thread while searches also read and write it.
     */
    private Map<String, String> cache;
    /**
     * First refined and later unmasked translation of the latest search. apply and the "transfer"
     * link send it to the workflow.
     */
    String result;
    /**
     * Unrefined first translation, set only when the refined text differs and both correctAA and
     * fragmentAdjustmentMT are on. The "transfer2" link sends it.
     */
    String result2;
    /**
     * Error text left by translateSegment for handleException to show. search resets it to an
     * empty string before each request.
     */
    private String exception;
    /**
     * When true, translate() does nothing. The popup Translate item still searches.
     */
    private boolean pause;

    public DeepL() {

        // Display names of source languages. Index i must match index i of langCodesSource, for
        // example index 18 "English" pairs with "EN".
        String sourceLangs[] = {
            "Afrikaans", "Aragonese", "Arabic", "Assamese", "Aymara", "Azerbaijani",
            "Bashkir", "Belarusian", "Bulgarian", "Bengali", "Breton", "Bosnian",
            "Catalan", "Czech", "Welsh", "Danish", "German", "Greek", "English",
            "Esperanto", "Spanish", "Estonian", "Basque", "Persian", "Finnish", "French",
            "Irish", "Galician", "Guarani", "Gujarati", "Hausa", "Hebrew", "Hindi",
            "Croatian", "Haitian Creole", "Hungarian", "Armenian", "Indonesian", "Igbo",
            "Icelandic", "Italian", "Japanese", "Javanese", "Georgian", "Kazakh",
            "Korean", "Kyrgyz", "Latin", "Luxembourgish", "Lingala", "Lithuanian",
            "Latvian", "Malagasy", "Maori", "Macedonian", "Malayalam", "Mongolian",
            "Marathi", "Malay", "Maltese", "Burmese", "Norwegian (Bokm?l)",
            "Nepali", "Dutch", "Occitan", "Oromo", "Punjabi", "Polish", "Pashto", "Portuguese",
            "Quechua", "Romanian", "Russian", "Sanskrit",
            "Slovak", "Slovenian", "Albanian", "Serbian",
            "Sesotho", "Sundanese", "Swedish", "Swahili", "Tamil", "Telugu", "Tajik", "Thai", "Turkmen", "Tagalog",
            "Tswana", "Turkish", "Tsonga", "Tatar",
            "Ukrainian", "Urdu", "Uzbek", "Vietnamese", "Wolof", "Xhosa", "Yiddish", "Chinese", "Zulu"
        };

        // Target names include regional variants, each with its own code, for example "English
        // (British)" at index 18 pairs with "EN-GB" and "English (American)" at 19 with "EN-US".
        String targetLangs[] = {
            "Afrikaans", "Aragonese", "Arabic", "Assamese", "Aymara", "Azerbaijani",
            "Bashkir", "Belarusian", "Bulgarian", "Bengali", "Breton", "Bosnian",
            "Catalan", "Czech", "Welsh", "Danish", "German", "Greek", "English (British)", "English (American)",
            "Esperanto", "Spanish", "Spanish (Latin American)", "Estonian", "Basque", "Persian", "Finnish", "French",
            "Irish", "Galician", "Guarani", "Gujarati", "Hausa", "Hebrew", "Hindi",
            "Croatian", "Haitian Creole", "Hungarian", "Armenian", "Indonesian", "Igbo",
            "Icelandic", "Italian", "Japanese", "Javanese", "Georgian", "Kazakh",
            "Korean", "Kyrgyz", "Latin", "Luxembourgish", "Lingala", "Lithuanian",
            "Latvian", "Malagasy", "Maori", "Macedonian", "Malayalam", "Mongolian",
            "Marathi", "Malay", "Maltese", "Burmese", "Norwegian (Bokm?l)",
            "Nepali", "Dutch", "Occitan", "Oromo", "Punjabi", "Polish", "Pashto", "Portuguese (Brazilian)",
            "Portuguese (European)", "Quechua", "Romanian", "Russian", "Sanskrit",
            "Slovak", "Slovenian", "Albanian", "Serbian",
            "Sesotho", "Sundanese", "Swedish", "Swahili", "Tamil", "Telugu", "Tajik", "Thai", "Turkmen", "Tagalog",
            "Tswana", "Turkish", "Tsonga", "Tatar",
            "Ukrainian", "Urdu", "Uzbek", "Vietnamese", "Wolof", "Xhosa", "Yiddish",
            "Chinese (simplified ZH)", "Chinese (simplified ZH-HANS)", "Chinese (traditional)", "Zulu"
        };


        // The arrays are stored as they are, and the getters return them without copying.
        sourceLanguages = sourceLangs;
        targetLanguages = targetLangs;

        // Parallel to sourceLangs. The loops below index this array by the name array's length, so
        // a shorter code array throws ArrayIndexOutOfBoundsException during construction.
        final String[] langCodesSource = {
            "AF", "AN", "AR", "AS", "AY", "AZ", "BA", "BE", "BG", "BN",
            "BR", "BS", "CA", "CS", "CY", "DA", "DE", "EL", "EN", "EO",
            "ES", "ET", "EU", "FA", "FI", "FR", "GA", "GL", "GN", "GU",
            "HA", "HE", "HI", "HR", "HT", "HU", "HY", "ID", "IG", "IS",
            "IT", "JA", "JV", "KA", "KK", "KO", "KY", "LA", "LB", "LN",
            "LT", "LV", "MG", "MI", "MK", "ML", "MN", "MR", "MS", "MT",
            "MY", "NB", "NE", "NL", "OC", "OM", "PA", "PL", "PS", "PT",
            "QU", "RO", "RU", "SA", "SK", "SL", "SQ", "SR",
            "ST", "SU", "SV", "SW", "TA", "TE", "TG", "TH", "TK", "TL",
            "TN", "TR", "TS", "TT",
            "UK", "UR", "UZ", "VI", "WO", "XH", "YI", "ZH", "ZU"
        };

        // Parallel to targetLangs. For example "Spanish (Latin American)" at index 22 maps to
        // "ES-419", and "Chinese (traditional)" maps to "ZH-HANT".
        final String[] langCodesTarget = {
            "AF", "AN", "AR", "AS", "AY", "AZ", "BA", "BE", "BG", "BN",
            "BR", "BS", "CA", "CS", "CY", "DA", "DE", "EL", "EN-GB", "EN-US",
            "EO", "ES", "ES-419", "ET", "EU", "FA", "FI", "FR", "GA", "GL", "GN", "GU",
            "HA", "HE", "HI", "HR", "HT", "HU", "HY", "ID", "IG", "IS",
            "IT", "JA", "JV", "KA", "KK", "KO", "KY", "LA", "LB", "LN",
            "LT", "LV", "MG", "MI", "MK", "ML", "MN", "MR", "MS", "MT",
            "MY", "NB", "NE", "NL", "OC", "OM", "PA", "PL", "PS", "PT-BR",
            "PT-PT", "QU", "RO", "RU", "SA", "SK", "SL", "SQ", "SR",
            "ST", "SU", "SV", "SW", "TA", "TE", "TG", "TH", "TK", "TL",
            "TN", "TR", "TS", "TT",
            "UK", "UR", "UZ", "VI", "WO", "XH", "YI", "ZH", "ZH-HANS", "ZH-HANT", "ZU"
        };

        // Target codes that may receive custom instructions. Regional codes such as "EN-GB" are
        // not listed, so they do not match.
        final String[] langInstructionsCodes = {
            "DE", "EN", "ES", "FR", "IT", "JA", "KO", "ZH"
        };

        nameLangSourceMap = new HashMap();
        langNameSourceMap = new HashMap();
        nameLangTargetMap = new HashMap();
        langNameTargetMap = new HashMap();
        glossaries = new LinkedHashMap();
        supportedGlossaryLangs = new HashSet();
        supportedInstructionsLangs = new HashSet();

        for (int i = 0; i < langInstructionsCodes.length; i++) {
            String code = langInstructionsCodes[i];
            supportedInstructionsLangs.add(code);
        }

        // Builds both directions for source languages. Name to code serves setLanguagePair and
        // code to name serves setLanguageCodesPair. A repeated name or code would overwrite the
        // earlier entry.
        for (int i = 0; i < sourceLangs.length; i++) {
            String lang = sourceLangs[i];
            String code = langCodesSource[i];
            nameLangSourceMap.put(lang, code);
            langNameSourceMap.put(code, lang);
        }

        // Same mapping for targets, for example "Portuguese (Brazilian)" to "PT-BR" and "PT-BR"
        // back to that name.
        for (int i = 0; i < targetLangs.length; i++) {
            String lang = targetLangs[i];
            String code = langCodesTarget[i];
            nameLangTargetMap.put(lang, code);
            langNameTargetMap.put(code, lang);
        }

        // Restores the pair saved in preferences. Null or unknown names leave both codes null.
        // optionsButton does not exist yet, so no label is updated here.
        setLanguagePair(AppPreferences.mtSource6, AppPreferences.mtTarget6);
        cache = Collections.synchronizedMap(new HashMap<>());

        // The pause state carries over from the saved preference, and the stop menu item is ticked
        // from it.
        pause = AppPreferences.stopMT;
    }

    /**
     * Builds the options bar with an Options button and a close button and docks it at the bottom
     * of mainPanel. It needs topui and mainPanel set, so setMainView calls it after creating
     * mainPanel.
     */
    void setServicePanel() {
        panelAPIs = new JPanel();
        panelAPIs.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        panelAPIs.setLayout(new BoxLayout(panelAPIs, BoxLayout.X_AXIS));

        panelAPIs.setOpaque(false);
        panelAPIs.setBackground(topui.getMainPanelBackgroundColor());
        String title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPTIONS");
        optionsButton = new KodoButton(title);
        optionsButton.setBackground(topui.getMainPanelBackgroundColor());
        optionsButton.setForeground(new Color(AppPreferences.toolBarsForeground));

        // Opens the options dialog centered over the main view.
        optionsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setOptions(topui);

            }
        });

        JButton buttonClose = new JButton();

        buttonClose.setOpaque(false);
        buttonClose.setContentAreaFilled(false);
        buttonClose.setBorderPainted(false);
        buttonClose.setIcon(topui.getIcon("close.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
        buttonClose.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        // Removes only the bar. Validate and repaint make the layout close the gap, and the popup
        // Options item can dock it again.
        buttonClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mainPanel.remove(panelAPIs);
                mainPanel.validate();
                mainPanel.repaint();
            }
        });
        
        panelAPIs.add(Box.createHorizontalGlue());
        panelAPIs.add(optionsButton);
        panelAPIs.add(buttonClose);

        mainPanel.add(panelAPIs, BorderLayout.SOUTH);
    }

    @Override
    public void setAPIKey(String k) {
        apiKey = k;
    }

    /**
     * Selects the glossary named in AppPreferences.deeplAPIGlossary. It does something only after
     * setAPIGlossaries has loaded names. An empty preference keeps the current choice, and a name
     * not in the map sets the choice to null.
     */
    public void setAPIGlossary() {
        if (AppPreferences.deeplAPIGlossary != null
            && !AppPreferences.deeplAPIGlossary.isEmpty()
            && !glossaries.isEmpty()) {
            deepLGlossary = glossaries.get(AppPreferences.deeplAPIGlossary);
        }
    }

    /**
     * Points startURL at the /v2/translate endpoint of the given domain. A null domain leaves it
     * unchanged.
     */
    public void setAPIDomain(String d) {
        if (d != null) {
            if (d.equals("api-free.deepl.com")) {
                startURL = " https://" + d + "/v2/translate";
            } else {
                startURL = " https://" + d + "/v2/translate";
            }
        }
    }

    /**
     * Empties the reply cache, so the next search for any text goes to the server and counts
     * toward MTCount.
     */
    @Override
    public void clearCache() {
        cache.clear();
    }

    /**
     * Centers the dialog on the frame: x = (frameWidth - dialogWidth) / 2 + frameX. For example a
     * 1200-wide frame at x 100 with a 400-wide dialog puts the dialog at x 500.
     */
    public void setOptions(Options frame) {
        DeepLOptions dlg = new DeepLOptions(frame, this, resourceName);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
            (frmSize.height - dlgSize.height) / 2 + loc.y);

        dlg.setVisible(true);
    }

    /**
     * Same centering as the Options overload, relative to the main view.
     */
    public void setOptions(MainView frame) {
        DeepLOptions dlg = new DeepLOptions(frame, this, resourceName);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
            (frmSize.height - dlgSize.height) / 2 + loc.y);

        dlg.setVisible(true);
    }

    /**
     * Creates the DeepL tab in the tab view
     *
     * @param topui main view
     */
    @Override
    public void setMainView(MainView topui) {
        // The steps run in a fixed order: mainPanel must exist before setServicePanel adds the
        // bar, and createMTTab builds the pane that showMessage needs and then registers the tab.
        // showMessage(info) at the end shows any message stored before the pane existed.
        this.topui = topui;
        tview = topui.getTabView();
        sourceview = topui.getSourceView();
        mainPanel = new GridPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setOpaque(false);
        // With alpha -1 and a background image set, the panel becomes opaque with the main
        // background color.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
            mainPanel.setOpaque(true);
            mainPanel.setBackground(topui.getMainPanelBackgroundColor());
        }
        setServicePanel();

        setPopup();
        createMTTab();
        showMessage(info);
    }

    /**
     * Builds the context menu: Translate, stop automatic MT, team auto-assembling, automatic
     * transfer, Create TMX memory, and Options. The check items write their state straight into
     * AppPreferences.
     */
    private void setPopup() {
        pop = new JPopupMenu();
        // Translates the selected source text, or the whole source pane when nothing is selected.
        // Tags are parsed first, and empty text is skipped. The pause flag is not checked here.
        JMenuItem item = new JMenuItem(new AbstractAction(
            ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("TRANSLATE")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JTextPane pane = topui.getSourcePane();
                        String query = pane.getSelectedText();
                        if (query == null) {
                            query = pane.getText();
                        }
                        if (query.length() > 0) {
                            query = XMLHelper.parseTags(query);
                            search(query, null);
                        }
                    }
                });
        pop.add(item);

        // Selecting it pauses translate() and replaces the pane with an empty table. Either state
        // is saved in AppPreferences.stopMT.
        JCheckBoxMenuItem item3 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("STOP AUTOMATIC MT SERVICE"));
        item3.setSelected(pause);
        item3.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    pause = true;
                    StringBuilder sb = new StringBuilder();
                    sb.append("<html>");
                    sb.append(HTMLFormat.styles);
                    sb.append("<body>");
                    sb.append("<table align=center WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td>");
                    sb.append("</tr></td></table></body></html>");
                    String info = sb.toString();
                    showMessage(info);
                } else {
                    pause = false;
                }
                AppPreferences.stopMT = pause;
            }
        });

        pop.add(item3);

        // Toggles AppPreferences.correctAA. Together with fragmentAdjustmentMT it decides whether
        // finished also lists the unrefined translation.
        JCheckBoxMenuItem item4 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TEAM AUTO-ASSEMBLING WITH MT"));
        item4.setSelected(AppPreferences.correctAA);
        item4.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.correctAA = true;
                } else {
                    AppPreferences.correctAA = false;
                }
            }
        });
        pop.add(item4);

        menuItemAA = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle",
            AppPreferences.getUserLocale()).getString("AUTOMATIC TRANSFER TO TARGET SEGMENTS"));
        if (AppPreferences.autoTransferMT.equals(shortName)) {
            menuItemAA.setSelected(true);
        }

        // Selecting it stores shortName as the engine for automatic transfer. Deselecting it sets
        // the preference to an empty string.
        menuItemAA.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.autoTransferMT = shortName;
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    AppPreferences.autoTransferMT = "";
                }
            }
        });
        pop.add(menuItemAA);

        pop.addSeparator();

        // Starts the background pass that fills a new TMX memory from the project's segments.
        JMenuItem toTMXItem = new JMenuItem(new AbstractAction(
            ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("CREATE TMX MEMORY")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        toTMX();
                    }
                });
        pop.add(toTMXItem);

        // When the options bar is hidden this item docks it again. When the bar is showing it
        // opens the options dialog.
        item = new JMenuItem(new AbstractAction(
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPTIONS")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!panelAPIs.isShowing()) {
                        mainPanel.add(panelAPIs, BorderLayout.SOUTH);
                        mainPanel.validate();
                        mainPanel.repaint();
                    }else{
                        setOptions(topui);
                    }
                }
            });
        pop.add(item);

    }

    private void showPopUp(Component comp, int x, int y) {
        pop.show(comp, x, y);
    }

    @Override
    public JTextComponent getMTPane() {
        return mtHTMLPane;
    }

    /**
     * Gets supported source languages
     *
     * @return Sring array of language names
     */
    @Override
    public String[] getSourceLanguages() {
        return sourceLanguages;
    }

    /**
     * Gets supported target languages
     *
     * @return Sring array of language names
     */
    @Override
    public String[] getTargetLanguages() {
        return targetLanguages;
    }

    /**
     * Gets AI glossary's names
     *
     * @return glossaries
     */
    public String[] getGlossaries() {
        if (!glossaries.isEmpty()) {
                        return glossaries.keySet().toArray(new String[0]);
        }
        return null;
    }

    /**
     * Gets the current name of the glossary, if exists
     *
     * @return glossary's name
     */
    public String getGlossaryName() {

        // The pair key joins the source code with the target code cut at its first dash, for
        // example EN with PT-BR gives "EN-PT". It returns null when no glossary is chosen, when
        // the pair list is not loaded or lacks the pair, or when the glossary lacks it.
        if (deepLGlossary != null
            && supportedGlossaryLangs.contains(sourceLangCode + "-" + targetLangCode.split("-")[0])
            && deepLGlossary.containsLangPair(sourceLangCode + "-" + targetLangCode.split("-")[0])) {
            return deepLGlossary.getName();
        }

        return null;
    }

    /**
     * Sets DeepL language pair
     *
     * @param source source language name
     * @param target target language name
     */
    @Override
    public void setLanguagePair(String source, String target) {
        // Takes display names. A null or unknown name returns early and keeps the previous codes.
        // Unlike setLanguageCodesPair, it does not write AppPreferences.
        if (source == null || target == null) {
            return;
        }

        String sourceLang = nameLangSourceMap.get(source);
        String targetLang = nameLangTargetMap.get(target);

        if (sourceLang == null || targetLang == null) {
            return;
        }

        sourceLangCode = sourceLang;
        targetLangCode = targetLang;

        if (optionsButton != null) {
            optionsButton.setText(source + ":" + target);
        }
    }

    /**
     * Sets servicve language codes
     *
     * @param sourceLang servicve source language code
     * @param targetLang servicve target language code
     */
    @Override
    public void setLanguageCodesPair(String sourceLang, String targetLang) {
        // Region suffixes are cut from source codes. For targets they are kept only for pt-BR,
        // pt-PT, en-GB, en-US and zh-Hant, and then everything is upper-cased. For example
        // ("pt-BR", "en-GB") becomes PT and EN-GB, and target "es-419" becomes ES.
        if (sourceLang == null || targetLang == null) {
            return;
        }

        // pt-BR and pt-PT get past this first cut, and everything else loses its region here.
        if (!sourceLang.equals("pt-BR") && !sourceLang.equals("pt-PT")) {
            int sdash = sourceLang.indexOf("-");
            if (sdash != -1) {
                sourceLang = sourceLang.substring(0, sdash);
            }
        }

        // target codes keep the region for the regional variants DeepL offers
        if (!targetLang.equals("pt-BR") && !targetLang.equals("pt-PT")
            && !targetLang.equals("en-GB") && !targetLang.equals("en-US") && !targetLang.equals("zh-Hant")) {
            int tdash = targetLang.indexOf("-");
            if (tdash != -1) {
                targetLang = targetLang.substring(0, tdash);
            }
        }

        // This second cut is where pt-BR and pt-PT sources lose their region.
        if (!sourceLang.equals("en-GB") && !sourceLang.equals("en-US")) {
            int sdash = sourceLang.indexOf("-");
            if (sdash != -1) {
                sourceLang = sourceLang.substring(0, sdash);
            }
        }

        // Upper-casing matches the map keys. For example "zh-Hant" becomes "ZH-HANT", which maps
        // to "Chinese (traditional)".
        sourceLang = sourceLang.toUpperCase();
        targetLang = targetLang.toUpperCase();
        String source = langNameSourceMap.get(sourceLang);
        String target = langNameTargetMap.get(targetLang);

        // A code missing from either map leaves the pair unchanged, for example a source code not
        // in langCodesSource.
        if (source == null || target == null) {
            return;
        }

        sourceLangCode = sourceLang;
        targetLangCode = targetLang;

        // Saving the display names lets the constructor restore this pair through setLanguagePair
        // next time.
        AppPreferences.mtSource6 = source;
        AppPreferences.mtTarget6 = target;

        if (optionsButton != null) {
            optionsButton.setText(source + ":" + target);
        }

    }

    /**
     * Builds a two-column table with the source and target headings and names, stores it in info,
     * and shows it.
     */
    private void setLanguagePairInfo(String source, String target) {

        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append(HTMLFormat.styles);
        sb.append("<body>");
        sb.append("<table align=center WIDTH=50% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=2><tr>");
        sb.append("<th style=\"color:#FFFFFF; background-color:#006896\">");
        sb.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SOURCE LANGUAGE"));
        sb.append("</th>");
        sb.append("<th style=\"color:#FFFFFF; background-color:#006896\">");
        sb.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET LANGUAGE"));
        sb.append("</th>");
        sb.append("</tr>");
        sb.append("<tr>");
        sb.append(HTMLFormat.defaultRowLeftAlign2);
        sb.append(source);
        sb.append("</td>");
        sb.append(HTMLFormat.defaultRowLeftAlign2);
        sb.append(target);
        sb.append("</td>");
        sb.append("</tr></table></body></html>");

        info = sb.toString();
        showMessage(info);
    }

    /**
     * Applies the latest result. During a pending search it is an empty string, because search
     * clears it before starting the worker.
     */
    @Override
    public void apply(boolean auto) {
        applyResult(result, auto);
    }

    private void applyResult(String target, boolean auto) {
        WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
        manager.setAITranslation(target, auto, 4);
    }

    /**
     * @param source An input segment used for search
     */
    @Override
    public void translate(String source) {
        if (!pause) {
            search(source, null);
        }
    }

    @Override
    public void search(final String okey, String rep) {

        // Without a key it shows a prompt and returns before any agent is counted or any worker is
        // created.
        if (apiKey == null) {
            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append(HTMLFormat.styles);
            html.append("<body>");
            html.append("<table WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td><p>");
            html.append("Please set the DeepL API key!");
            html.append("</p></td></tr></table></body></html>");
            String r = html.toString();
            showMessage(r);
            return;
        }
        // Every whitespace run becomes one space, for example "a\n  b" becomes "a b". The
        // collapsed text is both sent and used as the cache key, so inputs that differ only in
        // spacing share one entry.
        final String key = okey.replaceAll("\\s+", " ");
        final int myId = ++requestId;

        TranslateEvent tevent = topui.getMemoryView().getTranslateEvent();
        // In auto flow each search raises the agent count. The matching countAgentsDown runs at
        // the end of finished(), or when a dropped reply returns early.
        if (tevent != null && tevent.isAutoFlow()) {
            tevent.countAgentsUp();
        }

        // Results are cleared before the worker starts, so apply() or a link click during the
        // request transfers an empty string rather than the previous segment's text.
        result = "";
        result2 = "";
        exception = "";

        worker = new MySwingWorker() {

            // Written by construct and read by finished. null means translateSegment failed or
            // stopped at the trial limit.
            String jsonResponse = null;

            @Override
            public Object construct() {

                jsonResponse = translateSegment(key);

                return null;
            }

            @Override
            public void finished() {

                // A newer search has started since this one. Its reply is dropped without being
                // shown, applied or cached, but its agent is counted down.
                if (myId != requestId) {
                    if (tevent != null && tevent.isAutoFlow()) {
                        tevent.countAgentsDown();
                    }
                    return;
                }

                // A null or empty reply goes to handleException, which shows the stored error
                // text. An empty error text leaves the pane as it is.
                if (jsonResponse != null && jsonResponse.length() > 0) {
                    try {

                        // The reply is expected as {"translations":[{"text":...}, ...]}. Entries
                        // whose text is null leave a null slot in transArray.
                        JSONObject myjson = new JSONObject(jsonResponse);
                        JSONArray jarray1 = myjson.getJSONArray("translations");
                        String[] transArray = new String[jarray1.length()];

                        for (int i = 0; i < jarray1.length(); i++) {
                            JSONObject jo = jarray1.getJSONObject(i);

                            if (!jo.isNull("text")) {
                                String trans = jo.getString("text");
                                transArray[i] = trans;
                            }
                        }

                        // An empty translations array produces no HTML, no result and no cache
                        // entry.
                        if (transArray != null && transArray.length > 0) {
                            StringBuilder html = new StringBuilder();
                            html.append("<html>");
                            html.append(HTMLFormat.glossaryStyles);
                            html.append("<body>");
                            html.append("<table width=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=10>");

                            for (int i = 0; i < transArray.length; i++) {
                                String tr = transArray[i];
                                // Refinement is applied to each translation, and only the first
                                // refined text becomes result.
                                String trRef = MTRefinement.refineMT(tr);

                                if (i == 0) {
                                    result = trRef;
                                }

                                // When refinement changed the text and both preferences are on,
                                // the raw text is listed above the refined one. For the first
                                // entry, raw "X" refined to "Y" shows "X" linked as transfer2 and
                                // "Y" linked as transfer.
                                if (AppPreferences.correctAA && AppPreferences.fragmentAdjustmentMT && !trRef.equals(tr)) {
                                    html.append("<tr><td colspan=\"2\"><p>");

                                    if (i == 0) {
                                        html.append("<a class=\"altHref\" href=\"transfer2\">");
                                        result2 = tr;
                                    }

                                    html.append(tr);
                                    html.append("</p></td></tr>");

                                }

                                html.append("<tr><td colspan=\"2\"><p>");

                                if (i == 0) {
                                    html.append("<a class=\"altHref\" href=\"transfer\">");
                                }

                                html.append(trRef);
                                html.append("</p></td></tr>");

                            }

                            html.append("</table>");
                            html.append("</body></html>");
                            String r = html.toString();
                            showMessage(r);

                            // Unmasking happens after the HTML is built. The pane shows the text
                            // as returned, while transfers and the match board get the unmasked
                            // form.
                            result = Placeables.unmaskTarget(result);
                            if (result2 != null && result2.length() > 0) {
                                result2 = Placeables.unmaskTarget(result2);
                            }

                            MatchBoard mb = topui.getMatchBoard();
                            if (mb != null) {
                                if (AppPreferences.matchBoardShortMatchInfo) {
                                    mb.setMTMatch(result, "DeepL", "MT");
                                } else {
                                    mb.setMTMatch(result, "DeepL", "MT");
                                }
                            }

                            // Passes the translation to the source view's prompter when one
                            // exists.
                            setAutotext(result);

                            // Automatic transfer happens only when this engine's shortName is the
                            // selected one, and it passes auto as true.
                            if (AppPreferences.autoTransferMT.equals(shortName)) {
                                applyResult(result, true);
                            }

                            // Only replies that parsed without error are cached, under the
                            // collapsed key. A cached reply is stored again on each hit.
                            if (jsonResponse.length() > 0) {
                                cache.put(key, jsonResponse);
                            }

                        }

                    } catch (JSONException ex) {
                        // A malformed reply is logged and shown as an error. Control then falls
                        // through to the agent countdown below, so auto flow is not left waiting.
                        System.getLogger(DeepL.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
                        showErrorMessage(ex.toString());
                    }
                } else {
                    handleException();
                }

                if (tevent != null && tevent.isAutoFlow()) {
                    tevent.countAgentsDown();
                }
            }
        };

        worker.start();

    }

    /**
     * Shows the message translateSegment left in exception. An empty message changes nothing.
     */
    private void handleException() {

        if (exception != null && exception.length() > 0) {
            showErrorMessage(exception);
        }

    }

    /**
     * Connects to DeepL server to get translation response for a text string
     *
     * @param request request text
     * @return JSON response text
     */
    private String translateSegment(String request) {

        // In the trial version, once ResourceView.MTCount reaches ResourceView.AILimit, no request
        // is sent, cached or not.
        if (AppPreferences.isTrialVersion && ResourceView.MTCount >= ResourceView.AILimit) {
            exception = "Trial version limit has been reached.";
            return null;
        }

        if (AppPreferences.deeplAPIDomain.length() > 0) {
            startURL = " https://" + AppPreferences.deeplAPIDomain + "/v2/translate";
        }

        String json = null;

        BufferedReader in = null;

        try {

            // A cache hit returns the stored JSON without a network call and without incrementing
            // MTCount.
            String cs = cache.get(request);
            if (cs == null) {
                // JSONObject.quote escapes the text and wraps it in quotes, for example He said
                // "hi" becomes "He said \"hi\"", so it can be placed straight into the array.
                request = JSONObject.quote(request);
                String formality = "";
                // Formality 1 sends prefer_more and 2 sends prefer_less. Any other value leaves
                // the field out.
                if (AppPreferences.deeplAPIFormality == 1) {
                    formality = "prefer_more";
                } else if (AppPreferences.deeplAPIFormality == 2) {
                    formality = "prefer_less";
                }

                // With source DE, target EN-GB and no options the body is {"text":
                // ["Hallo"],\n"source_lang": "DE",\n"target_lang": "EN-GB"}.
                StringBuilder sb = new StringBuilder("{\"text\": [");

                sb.append(request);
                sb.append("],\n");
                sb.append("\"source_lang\": \"" + sourceLangCode + "\",");
                sb.append("\n\"target_lang\": \"" + targetLangCode + "\"");

                // The glossary id is sent only when the service lists the pair and the chosen
                // glossary holds it. Glossary pairs are plain languages, so a regional target
                // such as EN-GB looks up "DE-EN".
                if (deepLGlossary != null && supportedGlossaryLangs.contains(sourceLangCode + "-" + targetLangCode.split("-")[0])
                    && deepLGlossary.containsLangPair(sourceLangCode + "-" + targetLangCode.split("-")[0])) {
                    String glossaryID = deepLGlossary.getID();
                    sb.append(",\n\"glossary_id\": \"" + glossaryID + "\"");
                }

                // Instructions are added only when the preference is non-empty and the target code
                // is in supportedInstructionsLangs, for example DE but not EN-GB.
                if (!AppPreferences.deeplAPIInstructions.isEmpty() && supportedInstructionsLangs.contains(targetLangCode)) {
                    String instr = JSONObject.quote(AppPreferences.deeplAPIInstructions);
                    sb.append(",\n\"custom_instructions\": [ " + instr + " ]");
                }

                if (formality.length() > 0) {
                    sb.append(",\n\"formality\": \"" + formality + "\"");
                }

                sb.append("}");

                String s = sb.toString();

                // Connecting may take up to 10 seconds and reading up to 30 seconds. A timeout
                // throws and is handled by the catch below.
                URL url = new URL(startURL);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(10000); //set timeout to 10 seconds 
                con.setReadTimeout(30000);

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");

                con.setRequestProperty("Authorization", "DeepL-Auth-Key " + apiKey);

                con.setDoOutput(true);
                // The body is sent as UTF-8 to match the JSON content type.
                con.getOutputStream().write(s.getBytes("UTF-8"));

                // 400 is shown at once and returns null. Because search reset exception to an
                // empty string, handleException then leaves that message in place. The other
                // listed codes only set exception.
                int responseCode = con.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {

                    if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        showErrorMessage("Wrong request, please check your parameters.");
                        return null;
                    } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        exception = "Authorization failed. Please supply a valid auth_key parameter.";
                        return null;
                    } else if (responseCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                        exception = "Request Entity Too Large. The request size exceeds the current limit.";
                        return null;
                    } else if (responseCode == 429) {
                        exception = "Too many requests. Please wait and send your request once again.";
                        return null;
                    } else if (responseCode == 456) {
                        exception = "Quota exceeded. The character limit has been reached.";
                        return null;
                    } else if (responseCode > 499) {
                        exception = "The server error. Please try again later.";
                        return null;
                    }

                    // Statuses not listed above, such as 404, get the generic server message.
                    exception = "The server error. Please try again later.";
                    return null;
                }

                // Counted only after a 200 from the network, so cache hits and failures do not use
                // up the trial allowance.
                ResourceView.MTCount++;

                // The Content-Encoding header is used as the charset name, with UTF-8 when the
                // header is absent.
                String enc = con.getContentEncoding();
                if (enc == null) {
                    enc = "UTF-8";
                }

                InputStream is = con.getInputStream();
                in = new BufferedReader(new InputStreamReader(is, enc));
                // Lines are joined with no separator. An empty body makes reduce return an empty
                // Optional, so get throws NoSuchElementException, which the catch records as the
                // error.
                json = in.lines().reduce((left, right) -> left + right).get();
            } else {
                json = cs;
            }
        } catch (Exception er) {
            er.printStackTrace();
            exception = er.toString();
        } finally {
            closeConnection(in);
        }
        return json;

    }

    /**
     * Blocks new entries adding to DeepL glossary if this is true.
     *
     * @param b boolean
     */
    public void blockNewEntries(boolean b) {
        this.entriesBlocked = b;
    }

    /**
     * Checks if to block new entries adding to glossary.
     *
     * @return boolean
     */
    public boolean newEntriesBlocked() {
        return entriesBlocked;
    }

    /**
     * Uploads a term entry to the current glossary on the server
     *
     * @param source source term
     * @param target target term
     */
    public void updateGlossary(String source, String target) {

        if (apiKey == null) {
            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append(HTMLFormat.styles);
            html.append("<body>");
            html.append("<table WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td><p>");
            html.append("Please set the DeepL API key!");
            html.append("</p></td></tr></table></body></html>");
            String r = html.toString();
            showMessage(r);
            return;
        }

        // The same pair check as translation. If the glossary is missing or lacks the pair, the
        // method returns silently.
        String glossaryID = null;
        if (deepLGlossary != null && supportedGlossaryLangs.contains(sourceLangCode + "-" + targetLangCode.split("-")[0])
            && deepLGlossary.containsLangPair(sourceLangCode + "-" + targetLangCode.split("-")[0])) {
            glossaryID = deepLGlossary.getID();
        }
        if (glossaryID == null) {
            return;
        }

        if (AppPreferences.deeplAPIDomain.length() > 0) {
            startURL = "https://" + AppPreferences.deeplAPIDomain + "/v3/glossaries/" + glossaryID;
        }

        BufferedReader in = null;

        try {

            // The pair becomes one TSV line. For "Haus" and "house" the JSON value is
            // "Haus\thouse", with the tab escaped by quote.
            String entry = JSONObject.quote(source + "\t" + target);

            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\n\"dictionaries\": [{");
            sb.append("\"source_lang\": \"" + sourceLangCode + "\",");
            // The dictionary target is the base code, for example EN-GB is sent as EN, matching
            // the plain pairs that glossaries use.
            sb.append("\n\"target_lang\": \"" + targetLangCode.split("-")[0] + "\",");
            sb.append("\n\"entries\": " + entry + ",");
            sb.append("\n\"entries_format\": \"tsv\"");
            sb.append("}]\n");
            sb.append("}");

            String s = sb.toString();

            // The java.net.http client sends PATCH, a method that
            // HttpURLConnection.setRequestMethod does not accept.
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(startURL))
                .method("PATCH", HttpRequest.BodyPublishers.ofString(s))
                .header("Content-Type", "application/json")
                .header("Authorization", "DeepL-Auth-Key " + apiKey)
                .build();
            // send blocks until the whole response arrives. Interruption or I/O failure lands in
            // the catch.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            int responseCode = response.statusCode();
            // A 200 changes nothing in the pane. Statuses that are not listed, such as 404, also
            // leave it unchanged.
            if (responseCode == HttpURLConnection.HTTP_OK) {

            } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                showErrorMessage("Wrong request, please check your parameters.");
            } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                showErrorMessage("Authorization failed. Please supply a valid auth_key parameter.");
            } else if (responseCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                showErrorMessage("Request Entity Too Large. The request size exceeds the current limit.");
            } else if (responseCode == 429) {
                showErrorMessage("Too many requests. Please wait and send your request once again.");
            } else if (responseCode == 456) {
                showErrorMessage("Quota exceeded. The character limit has been reached.");
            } else if (responseCode > 499) {
                showErrorMessage("The server error. Please try again later.");
            }

        } catch (Exception er) {
            er.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append("DeepL MT web service is not available!");
            sb.append("<br><br>");
            sb.append(er.toString());
            showErrorMessage(sb.toString());
        } finally {
            closeConnection(in);
        }
    }

    /**
     * Sets service languages
     *
     */
    public void setAPILanguages() {

        if (apiKey == null) {
            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append(HTMLFormat.styles);
            html.append("<body>");
            html.append("<table WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td><p>");
            html.append("Please set the DeepL API key!");
            html.append("</p></td></tr></table></body></html>");
            String r = html.toString();
            showMessage(r);
            return;
        }

        if (AppPreferences.deeplAPIDomain.length() > 0) {
            startURL = " https://" + AppPreferences.deeplAPIDomain + "/v2/languages?type=target";
        }

        BufferedReader in = null;
        try {

            URL url = new URL(startURL);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000); //set timeout to 10 seconds
            con.setReadTimeout(20000);

            con.setRequestMethod("GET");
            con.setRequestProperty("Authorization", "DeepL-Auth-Key " + apiKey);

            con.setDoOutput(true);

            int responseCode = con.getResponseCode();
            // A status that is not listed, such as 404, falls through. getInputStream then throws,
            // and the catch shows the "not available" message.
            if (responseCode != HttpURLConnection.HTTP_OK) {

                if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    showErrorMessage("Wrong request, please check your parameters.");
                    return;
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    showErrorMessage("Authorization failed. Please supply a valid auth_key parameter.");
                    return;
                } else if (responseCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                    showErrorMessage("Request Entity Too Large. The request size exceeds the current limit.");
                    return;
                } else if (responseCode == 429) {
                    showErrorMessage("Too many requests. Please wait and send your request once again.");
                    return;
                } else if (responseCode == 456) {
                    showErrorMessage("Quota exceeded. The character limit has been reached.");
                    return;
                } else if (responseCode > 499) {
                    showErrorMessage("The server error. Please try again later.");
                    return;
                }
            }

            String enc = con.getContentEncoding();
            if (enc == null) {
                enc = "UTF-8";
            }

            InputStream is = con.getInputStream();
            in = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = in.lines().reduce((left, right) -> left + right).get();

            // The reply is a JSON array of objects with a "language" field, for example
            // [{"language":"DE"}] yields "DE".
            JSONArray jarray1 = new JSONArray(outputString);
            String[] langArray = new String[jarray1.length()];
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < jarray1.length(); i++) {
                JSONObject jo = jarray1.getJSONObject(i);
                String lang = jo.getString("language");

                langArray[i] = lang;
                sb.append("\"");
                sb.append(lang);
                sb.append("\", ");

            }

        } catch (Exception er) {
            er.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append("DeepL MT web service is not available!");
            sb.append("<br><br>");
            sb.append(er.toString());
            showErrorMessage(sb.toString());
        } finally {
            closeConnection(in);
        }
    }

    /**
     * Sets service glossaries
     *
     */
    public void setAPIGlossaries() {

        if (!glossaries.isEmpty()) {
            return;
        }

        if (apiKey == null) {
            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append(HTMLFormat.styles);
            html.append("<body>");
            html.append("<table WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td><p>");
            html.append("Please set the DeepL API key!");
            html.append("</p></td></tr></table></body></html>");
            String r = html.toString();
            showMessage(r);
            return;
        }

        if (AppPreferences.deeplAPIDomain.length() > 0) {
            startURL = " https://" + AppPreferences.deeplAPIDomain + "/v3/glossaries";
        }

        BufferedReader in = null;
        try {

            URL url = new URL(startURL);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000); //set timeout to 10 seconds
            con.setReadTimeout(20000);

            con.setRequestMethod("GET");

            con.setRequestProperty("Authorization", "DeepL-Auth-Key " + apiKey);

            con.setDoOutput(true);

            int responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {

                if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    showErrorMessage("Wrong request, please check your parameters.");
                    return;
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    showErrorMessage("Authorization failed. Please supply a valid auth_key parameter.");
                    return;
                } else if (responseCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                    showErrorMessage("Request Entity Too Large. The request size exceeds the current limit.");
                    return;
                } else if (responseCode == 429) {
                    showErrorMessage("Too many requests. Please wait and send your request once again.");
                    return;
                } else if (responseCode == 456) {
                    showErrorMessage("Quota exceeded. The character limit has been reached.");
                    return;
                } else if (responseCode > 499) {
                    showErrorMessage("The server error. Please try again later.");
                    return;
                }
            }

            String enc = con.getContentEncoding();
            if (enc == null) {
                enc = "UTF-8";
            }

            InputStream is = con.getInputStream();
            in = new BufferedReader(new InputStreamReader(is, enc));

            String outputString = in.lines().reduce((left, right) -> left + right).get();

            JSONObject myjson = new JSONObject(outputString);

            // The expected shape is
            // {"glossaries":[{"name","glossary_id","dictionaries":[{"source_lang","target_lang"}]}]}.
            // Each pair is upper-cased, for example "de" and "en" become "DE-EN", to match the
            // keys built from the current codes.
            if (myjson.has("glossaries")) {
                JSONArray jarray1 = myjson.getJSONArray("glossaries");

                for (int i = 0; i < jarray1.length(); i++) {
                    JSONObject jo = jarray1.getJSONObject(i);

                    String name = jo.getString("name");
                    String id = jo.getString("glossary_id");

                    DeepLGlossary dlg = new DeepLGlossary(name, id);

                    JSONArray jarray2 = jo.getJSONArray("dictionaries");

                    for (int j = 0; j < jarray2.length(); j++) {
                        JSONObject jo2 = jarray2.getJSONObject(j);
                        String sl = jo2.getString("source_lang");
                        String tl = jo2.getString("target_lang");
                        dlg.addLanguaPair(sl.toUpperCase() + "-" + tl.toUpperCase());
                    }

                    // Glossaries are keyed by name. A repeated name replaces the earlier glossary
                    // but keeps its place in the iteration order of the LinkedHashMap.
                    glossaries.put(name, dlg);

                }

            }

        } catch (Exception er) {
            er.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append("DeepL MT web service is not available!");
            sb.append("<br><br>");
            sb.append(er.toString());
            showErrorMessage(sb.toString());
        } finally {
            closeConnection(in);
        }
    }

    /**
     * Sets service glossary language pairs
     *
     */
    public void setGlossaryLanguagePairs() {

        if (!supportedGlossaryLangs.isEmpty()) {
            return;
        }

        if (apiKey == null) {
            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append(HTMLFormat.styles);
            html.append("<body>");
            html.append("<table WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td><p>");
            html.append("Please set the DeepL API key!");
            html.append("</p></td></tr></table></body></html>");
            String r = html.toString();
            showMessage(r);
            return;
        }

        if (AppPreferences.deeplAPIDomain.length() > 0) {
            startURL = " https://" + AppPreferences.deeplAPIDomain + "/v2/glossary-language-pairs";
        }

        BufferedReader in = null;
        try {

            URL url = new URL(startURL);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000); //set timeout to 10 seconds
            con.setReadTimeout(20000);

            con.setRequestMethod("GET");

            con.setRequestProperty("Authorization", "DeepL-Auth-Key " + apiKey);

            con.setDoOutput(true);

            int responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {

                if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    showErrorMessage("Wrong request, please check your parameters.");
                    return;
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    showErrorMessage("Authorization failed. Please supply a valid auth_key parameter.");
                    return;
                } else if (responseCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                    showErrorMessage("Request Entity Too Large. The request size exceeds the current limit.");
                    return;
                } else if (responseCode == 429) {
                    showErrorMessage("Too many requests. Please wait and send your request once again.");
                    return;
                } else if (responseCode == 456) {
                    showErrorMessage("Quota exceeded. The character limit has been reached.");
                    return;
                } else if (responseCode > 499) {
                    showErrorMessage("The server error. Please try again later.");
                    return;
                }
            }

            String enc = con.getContentEncoding();
            if (enc == null) {
                enc = "UTF-8";
            }

            InputStream is = con.getInputStream();
            in = new BufferedReader(new InputStreamReader(is, enc));

            String outputString = in.lines().reduce((left, right) -> left + right).get();

            JSONObject myjson = new JSONObject(outputString);

            // The expected shape is
            // {"supported_languages":[{"source_lang":"de","target_lang":"en"}]}, stored as
            // "DE-EN".
            if (myjson.has("supported_languages")) {
                JSONArray jarray1 = myjson.getJSONArray("supported_languages");

                for (int i = 0; i < jarray1.length(); i++) {
                    JSONObject jo = jarray1.getJSONObject(i);

                    String source = jo.getString("source_lang");
                    String target = jo.getString("target_lang");

                    supportedGlossaryLangs.add(source.toUpperCase() + "-" + target.toUpperCase());

                }

            }

        } catch (Exception er) {
            er.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append("DeepL MT web service is not available!");
            sb.append("<br><br>");
            sb.append(er.toString());
            showErrorMessage(sb.toString());
        } finally {
            closeConnection(in);
        }
    }

    /**
     * Creates a TMX memory by translating the project's segments
     */
    private void toTMX() {

        final Project project = topui.getProjectView().getProject();
        if (project == null) {
            return;
        }

        final XLIFF xliff = project.getXLIFF();
        if (xliff == null) {
            return;
        }

        MemoryView mv = topui.getMemoryView();

        final Memory tmxTM = mv.createSegmentsMemory(true);
        mv.newMemory(tmxTM);
        final TMX tmx = tmxTM.getTMX();
        if (tmx == null) {
            return;
        }

        SwingWorker worker = new SwingWorker() {

            JProgressBar bar = topui.getPretranslateProgressBar();

            @Override
            public String doInBackground() {

                int count = 0;
                // The memory's duplicates mode is passed to each update, so repeated source
                // segments follow that memory's setting.
                int dup = tmxTM.getDuplicatesMode();
                List units = xliff.getView().getViewUnits();

                bar.setStringPainted(true);
                bar.setMinimum(0);
                bar.setMaximum(units.size());
                TMX tmx = tmxTM.getTMX();

                for (Iterator it = units.iterator(); it.hasNext();) {

                    XLIFFUnit tu = (XLIFFUnit) it.next();

                    if (!tu.translate) {
                        continue;
                    }

                    String segment = tu.getSourceText();

                    // The raw source text is sent without whitespace collapsing or tag parsing, so
                    // its cache key can differ from the one search uses, for example "a  b"
                    // against "a b". At the trial limit translateSegment returns null and the unit
                    // is skipped.
                    String jsonResponse = translateSegment(segment);
                    if (jsonResponse != null && jsonResponse.length() > 0) {
                        String res = null;
                        try {

                            JSONObject myjson = new JSONObject(jsonResponse);
                            JSONArray jarray1 = myjson.getJSONArray("translations");

                            // Only the first translation with a non-null text is kept. A JSON
                            // error is logged and the unit gets no entry.
                            for (int i = 0; i < jarray1.length(); i++) {
                                JSONObject jo = jarray1.getJSONObject(i);

                                if (!jo.isNull("text")) {
                                    String trans = jo.getString("text");
                                    if (i == 0) {
                                        res = trans;
                                    }
                                }
                            }

                        } catch (JSONException ex) {
                            System.getLogger(DeepL.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
                        }

                        if (res != null && res.length() > 0) {

                            // Only a non-empty translation is added to the memory and cached under
                            // the raw segment text.
                            tmx.update(segment, res, null, null, null, dup);
                            tmxTM.setNewTU();
                            if (jsonResponse.length() > 0) {
                                cache.put(segment, jsonResponse);
                            }
                        }

                    }

                    count++;
                    bar.setValue(count);
                }
                return null;
            }

            @Override
            protected void done() {
                tmxTM.previousTUS();
                topui.removePretranslateProgressBar(bar);
                tmxTM.checkTrialVersionLimit();
                if (!tmxTM.isReadOnly()) {
                    tmxTM.saveMemory(false);
                }
            }

        };

        worker.execute();

    }

    /**
     * Close errors are logged rather than thrown, so the finally blocks that call this cannot
     * replace a method's result or message.
     */
    private void closeConnection(BufferedReader in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception ex) {
            Logger.getLogger(DeepL.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Interrupts the running search worker
     */
    @Override
    public void stopSearch() {
        worker.interrupt();

    }

    /**
     * Builds the read-only HTML pane, its colors and listeners, and the scroll pane that holds it,
     * then registers mainPanel as a tab named resourceName.
     */
    private void createMTTab() {
        mtHTMLPane = new JTextPane();

        // The kit is registered before setContentType, so setting "text/html" installs
        // CTHTMLEditorKit rather than the default HTML kit.
        mtHTMLPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        mtHTMLPane.putClientProperty("type", "memory");
        mtHTMLPane.addHyperlinkListener(new MTHyperactive());
        mtHTMLPane.setContentType("text/html");

        // getGraphics returns null for a component that is not displayed yet, in which case no
        // rendering hint is added.
        Graphics g = mtHTMLPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }

        mtHTMLPane.setEditable(false);

        Color background = null;

        // Custom colors apply only when a background color or background image is set. The
        // selection color gets alpha 127 over a grid or target background image so the background
        // stays visible.
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {

            background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            Color selection = new Color(AppPreferences.selection);
            if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
                selection = topui.toAlphaColor(selection, 127);
            }
            mtHTMLPane.setCaretColor(foreground);
            mtHTMLPane.setBackground(background);
            mtHTMLPane.setForeground(foreground);
            mtHTMLPane.setSelectionColor(selection);
            mtHTMLPane.setSelectedTextColor(foreground);
        }

        mtHTMLPane.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize));

        mtHTMLPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });

        mtHTMLPane.addMouseListener(new MouseAdapter() {

            // The popup trigger is checked on both press and release because platforms differ on
            // which of the two events carries it.
            @Override
            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {

                boolean ctrl = UITools.isShortcutDown(evt);

                // A plain left click or drag, without the shortcut key, copies the selection into
                // the target view.
                if (!ctrl && evt.getButton() == MouseEvent.BUTTON1) {

                    int cc = evt.getClickCount();
                    // After a single click or drag, smart selection widens the selection to whole
                    // words. Selecting "ouse bo" in "house boat" becomes "house boat", with the
                    // end taken from the last selected character so it stays within that word.
                    if (cc < 2) {

                        String sel = mtHTMLPane.getSelectedText();

                        if (sel != null && AppPreferences.smartSelection && !AppPreferences.noWordSeparatorTargetLanguage) {

                            try {
                                int spos = Utilities.getWordStart(mtHTMLPane, mtHTMLPane.getSelectionStart());
                                int epos = Utilities.getWordEnd(mtHTMLPane, mtHTMLPane.getSelectionEnd() - 1);
                                mtHTMLPane.setSelectionStart(spos);
                                mtHTMLPane.setSelectionEnd(epos);
                            } catch (BadLocationException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Any selection, including one made by a double click, is unmasked before it
                    // reaches the target view.
                    String sel = mtHTMLPane.getSelectedText();

                    if (sel != null) {
                        sel = Placeables.unmaskTarget(sel);
                        TargetView pview = topui.getTargetView();
                        pview.grabSelection(sel);
                    }
                }

                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
        });

        JScrollPane jScrollPane = new JScrollPane();

        if (background != null) {
            jScrollPane.setBackground(background);
        }
        jScrollPane.setOpaque(false);

        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));

        // With the background grid on, the viewport and pane become transparent so the grid shows
        // through.
        if (AppPreferences.backGrid) {
            jScrollPane.getViewport().setOpaque(false);
            mtHTMLPane.setOpaque(false);
            mtHTMLPane.setBackground(new Color(0, 0, 0, 0));
        }

        jScrollPane.getViewport().add(mtHTMLPane, null);

        // With alpha -1 and an existing background image file, the default viewport is replaced by
        // a watermark viewport that draws the image behind the pane.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
            File file = new File(AppPreferences.pBackgroundIm);
            if (file.exists()) {
                // The casts hold because the pane was just added to the scroll pane's viewport
                // above.
                JViewport vp = (JViewport) mtHTMLPane.getParent();
                JScrollPane scroll = (JScrollPane) vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try {
                    URL url = file.toURI().toURL();
                    viewport.setView(mtHTMLPane);
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport);
                    topui.setBackgroudImage(url, viewport);

                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        mainPanel.add(jScrollPane, BorderLayout.CENTER);
        tview.addTab(this, resourceName, mainPanel);
    }

    /**
     * Sets message in the translation pane.
     *
     */
    public void showMessage(String mes) {
        if (mtHTMLPane != null) {
            // The caret moves to 0 before the content is replaced, so it does not point past the
            // end of shorter new content.
            mtHTMLPane.setCaretPosition(0);
            HTMLDocument doc = (HTMLDocument) mtHTMLPane.getDocument();
            try {
                doc.setInnerHTML(doc.getDefaultRootElement(), mes);
                JViewport vp = (JViewport) mtHTMLPane.getParent();
                final JScrollPane scroll = (JScrollPane) vp.getParent();
                // The scroll back to the top is deferred until after the new content has been laid
                // out. Errors while setting the HTML are logged and leave the old content in
                // place.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        scroll.getVerticalScrollBar().setValue(0);
                    }
                });
            } catch (Exception e1) {
                Logger.getLogger(DeepL.class.getName()).log(Level.SEVERE, null, e1);
            }
        }
    }

    /**
     * Sets error message in the translation pane.
     *
     * @param error an error text to display
     */
    public void showErrorMessage(String error) {

        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append(HTMLFormat.styles);
        sb.append("<body>");
        sb.append("<table align=center WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=8 CELLPADDING=8><tr>");
        sb.append("<td style=\"color:white; background-color:black\">");
        sb.append(error);
        sb.append("</td>");
        sb.append("</tr>");
        sb.append("</table>");
        sb.append("</body></html>");
        info = sb.toString();
        showMessage(info);
    }

    /**
     * Creates a StyledDocument for the text panes
     *
     * @return StyledDocument
     */
    private DefaultStyledDocument createNewStyledDoc() {
        StyleContext styles = new StyleContext();
        DefaultStyledDocument doc = new DefaultStyledDocument(styles);
        Style style = styles.addStyle("dicPane", null);
        Style underlineStyle = styles.addStyle("underline", null);
        StyleConstants.setUnderline(underlineStyle, true);
        Color selection = new Color(AppPreferences.selection);
        StyleConstants.setBackground(style, selection);
        StyleConstants.setForeground(style, new Color(AppPreferences.foreground));
        return doc;

    }

    @Override
    public void closeResource() {
        if (worker != null) {
            worker.interrupt();
        }
        topui.getResourceView().setMT6("");
        tview.removeTab(resourceName);
    }

    /**
     * Passes the translation to the source view's prompter. It does nothing when there is no
     * prompter.
     */
    private void setAutotext(String entry) {
        Prompter auto = sourceview.getPrompter();
        if (auto != null) {
            auto.getMTPhrases(entry);
        }

    }

    /**
     * Translates the source pane's selection, or all of its text, after parsing tags. Null or
     * empty text sends nothing.
     */
    private void translateSelection() {
        JTextComponent textComp = topui.getSourcePane();
        String s = textComp.getSelectedText();
        if (s == null) {
            s = textComp.getText();
        }
        if (s != null && s.length() > 0) {
            s = XMLHelper.parseTags(s);
            search(s, null);
        }
    }

    /**
     * Builds a tab header with a label and an "API" button. The button removes the tab whose
     * component is this panel. If the panel is not a tab component, indexOfTabComponent returns -1
     * and nothing is removed.
     */
    private Component createTabHeader(final JTabbedPane tabbedPane, String title) {

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.setOpaque(false);

        JLabel label = new JLabel(title + " ");

        JButton button = new JButton("API");

        button.setBorder(new EmptyBorder(0, 5, 0, 0));
        button.setMargin(new Insets(0, 0, 0, 0));

        button.addActionListener((ActionEvent e) -> {
            int i = tabbedPane.indexOfTabComponent(panel);

            if (i != -1) {
                tabbedPane.remove(i);
            }
        });

        panel.add(label);
        panel.add(button);
        return panel;
    }

    /**
     * Handles link clicks in the HTML view. "transfer" applies result, "transfer2" applies
     * result2, and any other link translates the source selection again. Link transfers pass auto
     * as false.
     */
    class MTHyperactive implements HyperlinkListener {

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {

            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // The description is the href text, for example "transfer" from <a
                // href="transfer">.
                String s = e.getDescription();
                if (s.equals("transfer")) {
                    applyResult(result, false);
                } else if (s.equals("transfer2")) {
                    applyResult(result2, false);
                } else {
                    translateSelection();
                }

            }
        }
    }

}
