/*
 * Wraps a remote machine-translation API as a resource tab in the editor. It maps display language
 * names to API codes, sends the current source text, parses the JSON reply into an HTML list of
 * translations, and passes the first translation on to the match board, the prompter and, if
 * chosen, the target segment. The fields result and result2 hold the latest translations; the
 * hyperlinks and apply() read them, and requestId lets only the newest request update them.
 * Replies are cached by request text, and toTMX pushes every translatable project unit through the
 * same lookup to fill a new TMX memory. setMainView must run before anything can be shown, because
 * it creates the pane that showMessage writes into.
 */
package translator.mt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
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
import translator.ui.HTMLFormat;
import translator.ui.UITools;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * The class keeps all per-session state in instance fields: the language pair, the cache, the
 * latest results and the request counter. The constructor, the UI callbacks and the workers all
 * share these fields.
 */
public class Bing extends DefaultResource implements MT {

    private MainView topui;
    private TabView tview;

    private SourceView sourceview;

    private JPopupMenu pop;
    private JCheckBoxMenuItem menuItemAA;

    /**
     * Client for the remote API. It holds the key that search checks and performs the actual
     * translate call.
     */
    private BingAPI api;

    /**
     * Last status or language-pair HTML. setMainView shows it again once the pane exists, because
     * anything built before that could not be displayed.
     */
    private String info = "";
    private JTextPane mtHTMLPane;
    protected DefaultStyledDocument doc;
    private String resourceName;
    private MySwingWorker worker;
    /**
     * map goes from display name to API code, and reverseMap goes back from code to display name.
     * Both are filled in the constructor from two parallel arrays.
     */
    private HashMap map, reverseMap;
    /**
     * Wrapped with Collections.synchronizedMap because the background lookups and the GUI
     * callbacks both read and write it. Keys are request texts and values are raw JSON replies.
     */
    private Map cache;

    /**
     * Display names in the same order as langCodes in the constructor. Index i of each array names
     * the same language. getSourceLanguages and getTargetLanguages return this array itself, so
     * callers share it rather than getting a copy.
     */
    String[] langs = new String[]{
        "Afrikaans",
        "Arabic",
        "Bosnian",
        "Bulgarian",
        "Cantonese (Traditional)",
        "Catalan",
        "Chinese Simplified",
        "Chinese Traditional",
        "Croatian",
        "Czech",
        "Danish",
        "Dutch",
        "English",
        "Estonian",
        "Finnish",
        "Filipino",
        "Fijian",
        "French",
        "German",
        "Greek",
        "Haitian Creole",
        "Hebrew",
        "Hindi",
        "Hmong Daw",
        "Hungarian",
        "Indonesian",
        "Italian",
        "Japanese",
        "Kiswahili",
        "Klingon",
        "Korean",
        "Latvian",
        "Lithuanian",
        "Malagasy",
        "Malay",
        "Maltese",
        "Norwegian",
        "Persian",
        "Polish",
        "Portuguese",
        "Querétaro Otomi",
        "Romanian",
        "Russian",
        "Samoan",
        "Serbian (Cyrillic)",
        "Serbian (Latin)",
        "Slovak",
        "Slovenian",
        "Spanish",
        "Swedish",
        "Tahitian",
        "Thai",
        "Tongan",
        "Turkish",
        "Ukrainian",
        "Urdu",
        "Vietnamese",
        "Welsh",
        "Yucatec Maya"
    };

    /**
     * result is the refined first translation, unmasked after display. result2 is the unrefined
     * text, set only when refinement changed it and both adjustment preferences are on. The
     * "transfer" and "transfer2" links and apply() read these.
     */
    String result, result2;
    /**
     * When true, translate() does nothing, but an explicit search from the popup or a hyperlink
     * still runs. It mirrors AppPreferences.stopMT.
     */
    private boolean pause;

    private String name = "MS Translator";
    /**
     * Stored in AppPreferences.autoTransferMT to mark this engine as the one whose result goes to
     * target segments automatically.
     */
    private String shortName = "MS";

    /**
     * Each search increments this and remembers its own value. A reply whose value no longer
     * matches was overtaken by a newer search and is dropped.
     */
    private volatile int requestId = 0;
    /**
     * Error text from the last lookup, written by translateSegment and shown by handleException.
     * search resets it to empty before each request.
     */
    private String exception;

    /**
     * Both hold API codes such as "pt" or "zh-Hans", not display names. They go straight into
     * api.translate.
     */
    String sourceLanguage, targetLanguage;

    /**
     * Builds the name and code tables and restores the saved language pair. mtHost panes do not
     * exist yet, so the HTML set by setLanguagePair is only stored in info at this point.
     */
    public Bing() {
        api = new BingAPI();
        String[] langCodes = new String[]{
            "af",
            "ar",
            "bs",
            "bg",
            "yue",
            "ca",
            "zh-Hans",
            "zh-Hant",
            "hr",
            "cs",
            "da",
            "nl",
            "en",
            "et",
            "fi",
            "fil",
            "fj",
            "fr",
            "de",
            "el",
            "ht",
            "he",
            "hi",
            "mww",
            "hu",
            "id",
            "it",
            "ja",
            "sw",
            "tlh",
            "ko",
            "lv",
            "lt",
            "mg",
            "ms",
            "mt",
            "nb",
            "fa",
            "pl",
            "pt",
            "otq",
            "ro",
            "ru",
            "sm",
            "sr-Cyrl",
            "sr-Latn",
            "sk",
            "sl",
            "es",
            "sv",
            "ty",
            "th",
            "to",
            "tr",
            "uk",
            "ur",
            "vi",
            "cy",
            "yua"
        };
        // The loop runs to langs.length, so langCodes must be at least as long and in the same
        // order. For example, index 0 maps "Afrikaans" to "af" and "af" back to "Afrikaans".
        map = new HashMap();
        reverseMap = new HashMap();
        cache = Collections.synchronizedMap(new HashMap());
        for (int i = 0; i < langs.length; i++) {
            String lang = langs[i];
            String code = langCodes[i];
            map.put(lang, code);
            reverseMap.put(code, lang);
        }
        // The saved preferences hold display names, so they go through setLanguagePair, which
        // looks them up in map. An unknown or null name leaves both codes null.
        setLanguagePair(AppPreferences.mtSource2, AppPreferences.mtTarget2);

        resourceName = "MSTranslator MT";
        // The stop flag is read once here. After that the popup check box keeps the field and the
        // preference in step.
        pause = AppPreferences.stopMT;
    }

    /**
     * Centres the options dialog over the frame. For example, an 800x600 frame at (100,50) with a
     * 400x300 dialog gives (800-400)/2+100 = 300 and (600-300)/2+50 = 200.
     */
    public void setOptions(Options frame) {
        BingOptions dlg = new BingOptions(frame, this, resourceName);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    @Override
    public void setMainView(MainView topui) {
        // The popup and the tab must be built before showMessage(info), because showMessage does
        // nothing while mtHTMLPane is null.
        this.topui = topui;
        tview = topui.getTabView();
        sourceview = topui.getSourceView();

        setPopup();

        createMTTab();
        showMessage(info);
    }

    @Override
    public void setAPIKey(String key){
        // A null key is ignored, so any key set before stays active.
        if(key!=null){
            api.setKey(key);
        }
    }
    @Override
    public void clearCache(){
        cache.clear();
    }
    
    /**
     * Builds the context menu of the results pane. Each check box writes its state straight into
     * AppPreferences, so the change holds for every later search.
     */
    private void setPopup() {
        pop = new JPopupMenu();
        JMenuItem item = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE")) {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Without a selection the whole source pane text is sent. An empty pane sends
                // nothing.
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

        JCheckBoxMenuItem item3 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("STOP AUTOMATIC MT SERVICE"));
        item3.setSelected(pause);
        item3.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Selecting the item also replaces the pane content with an empty table, so old
                // translations are cleared from view.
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


        // correctAA also decides, together with fragmentAdjustmentMT, whether search shows the
        // unrefined text as a second "transfer2" row.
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

        menuItemAA = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC TRANSFER TO TARGET SEGMENTS"));
        // The box starts checked only when this engine's short name is the saved auto-transfer
        // target.
        if (AppPreferences.autoTransferMT.equals(shortName)) {
            menuItemAA.setSelected(true);
        }
        menuItemAA.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Selecting stores this engine's short name. Deselecting clears the preference to
                // "", which turns automatic transfer off.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.autoTransferMT = shortName;
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    AppPreferences.autoTransferMT = "";
                }
            }
        });
        pop.add(menuItemAA);
        pop.addSeparator();

        JMenuItem toTMXItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CREATE TMX MEMORY")) {

            @Override
            public void actionPerformed(ActionEvent event) {
                toTMX();
            }
        });
        pop.add(toTMXItem);
    }

    private void showPopUp(Component comp, int x, int y) {
        pop.show(comp, x, y);
    }

    @Override
    public JTextComponent getMTPane() {
        return mtHTMLPane;
    }

    @Override
    public String[] getSourceLanguages() {
        return langs;
    }

    @Override
    public String[] getTargetLanguages() {
        return langs;
    }

    /**
     * Takes display names, as in the langs array, and stores the matching API codes. If either
     * name is null or unknown, nothing changes and no message is shown.
     */
    @Override
    public void setLanguagePair(String source, String target) {
        if (source == null || target == null) {
            return;
        }
        Object o1 = map.get(source);
        Object o2 = map.get(target);
        if (o1 == null || o2 == null) {
            return;
        }
        sourceLanguage = (String) o1;
        targetLanguage = (String) o2;
        // The two-column table shows the display names as given, not the codes.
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
     * Takes language codes, possibly with a region. A dash suffix is cut off except for codes
     * starting with "zh-". So "pt-BR" becomes "pt" and maps to "Portuguese", while "zh-Hans" stays
     * whole. "sr-Latn" becomes "sr", which reverseMap does not contain, so the method returns
     * without changes.
     */
    @Override
    public void setLanguageCodesPair(String sourceLang, String targetLang) {
        if (sourceLang == null || targetLang == null) {
            return;
        }
        int sdash = sourceLang.indexOf("-");
        int tdash = targetLang.indexOf("-");
        if (sdash != -1 && !sourceLang.startsWith("zh-")) {
            sourceLang = sourceLang.substring(0, sdash);
        }
        if (tdash != -1 && !targetLang.startsWith("zh-")) {
            targetLang = targetLang.substring(0, tdash);
        }
        Object o1 = reverseMap.get(sourceLang);
        Object o2 = reverseMap.get(targetLang);
        if (o1 == null || o2 == null) {
            return;
        }
        String source = (String) o1;
        String target = (String) o2;

        // The trimmed codes are stored, and the display names are written back to the preferences
        // that the constructor reads on the next start.
        sourceLanguage = sourceLang;
        targetLanguage = targetLang;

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
        AppPreferences.mtSource2 = source;
        AppPreferences.mtTarget2 = target;
        showMessage(info);
    }

    /**
     * Sends the last refined translation to the workflow manager. If no reply has arrived since
     * the last search, result is the empty string that search set.
     */
    @Override
    public void apply(boolean auto) {
        applyResult(result, auto);
    }

    private void applyResult(String target, boolean auto) {
        WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
        // The third argument is passed unchanged to the workflow manager. Its meaning is defined
        // there.
        manager.setAITranslation(target, auto, 4);
    }

    /**
     * Entry point for automatic translation. Unlike search, it respects the pause flag.
     */
    @Override
    public void translate(String source) {
        if (!pause) {
            search(source, null);
        }
    }

    /**
     * Starts an asynchronous translation of okey. rep is not used. Without an API key, only a
     * prompt is shown, and no request or agent count is made.
     */
    @Override
    public void search(final String okey, String rep) {
        String apikey = api.getKey();
        if (apikey == null) {
            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append(HTMLFormat.styles);
            html.append("<body>");
            html.append("<table WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td><p>");
            html.append("Please set the Microsoft Translator API key!");
            html.append("</p></td></tr></table></body></html>");
            String r = html.toString();
            showMessage(r);
            return;
        }
        // The id is taken before the worker starts, so finished() can compare it with requestId
        // when the reply arrives.
        final int myId = ++requestId;
        TranslateEvent tevent = topui.getMemoryView().getTranslateEvent();
        // Every countAgentsUp here is matched by a countAgentsDown in finished(), also when the
        // response is dropped. The auto flow uses that counter to know when agents are done.
        if (tevent != null && tevent.isAutoFlow()) {
            tevent.countAgentsUp();
        }
        // The old results are cleared up front, so a failed request cannot leave an earlier
        // translation behind for the transfer links or apply().
        result = "";
        result2 = "";
        exception = "";
        // Runs of whitespace, line breaks included, collapse to one space. For example, "Hello\n
        // world" becomes "Hello world". This collapsed text is both the request and the cache key.
        String key = okey.replaceAll("\\s+", " ");
        worker = new MySwingWorker() {
            String jsonResponse = null;

            @Override
            public Object construct() {
                // The worker's construct step only fetches the JSON, from the cache or the API.
                // All parsing and display happen in finished().
                jsonResponse = translateSegment(key);
                return null;
            }

            @Override
            public void finished() {
                if (myId != requestId) {
                    if (tevent != null && tevent.isAutoFlow()) {
                        tevent.countAgentsDown();
                    }
                    return;
                }
                // A null or empty reply means the trial limit was hit, the call threw, or the
                // reply was empty. handleException shows a message only for the first two.
                if (jsonResponse != null && jsonResponse.length() > 0) {
                    try {
                        ResourceView.MTCount++;
                        StringBuilder html = new StringBuilder();
                        html.append("<html>");
                        html.append(HTMLFormat.glossaryStyles);
                        html.append("<body>");
                        html.append("<table width=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=10>");
                        // The reply is parsed as an array of objects, each with a "translations"
                        // array whose items carry "text".
                        JSONArray jarrayObjects = new JSONArray(jsonResponse);

                        // Only item 0 of each "translations" array gets a link and sets result.
                        // With several objects, each object's first item overwrites result, so the
                        // last one wins.
                        for (int m = 0; m < jarrayObjects.length(); m++) {
                            JSONObject myjson = jarrayObjects.getJSONObject(m);
                            JSONArray jarray1 = myjson.getJSONArray("translations");
                            for (int i = 0; i < jarray1.length(); i++) {
                                JSONObject jo = jarray1.getJSONObject(i);
                                String tr = jo.getString("text");
                                // Escapes and entities are decoded before refinement, so trRef and
                                // tr are compared as plain text.
                                tr = XMLHelper.hexToUnicode(tr);
                                tr = XMLHelper.resolveEntitiesXML(tr);
                                String trRef = MTRefinement.refineMT(tr);
                                // The unrefined text gets its own row with a "transfer2" link only
                                // when refinement changed it and both preferences are on.
                                // Otherwise result2 stays empty.
                                if(AppPreferences.correctAA && AppPreferences.fragmentAdjustmentMT && !trRef.equals(tr)){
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
                                // The refined text is always shown. Its first item links to
                                // "transfer", which applies result.
                                html.append(trRef);
                                html.append("</p></td></tr>");
                                if (i == 0) {                                    
                                    result = trRef;
                                }
                            }
                        }

                        html.append("</table>");
                        html.append("</body></html>");
                        String r = html.toString();
                        showMessage(r);

                        // Unmasking happens after the HTML is built. The pane shows masked
                        // placeables, while result and result2 hold the unmasked text used by the
                        // transfers.
                        result = Placeables.unmaskTarget(result);
                        if (result2 != null && result2.length() > 0) {
                            result2 = Placeables.unmaskTarget(result2);
                        }
                        
                        MatchBoard mb = topui.getMatchBoard();
                        if (mb != null) {
                            if (AppPreferences.matchBoardShortMatchInfo) {
                                mb.setMTMatch(result, "Bing", "MT");                                
                            } else {
                                mb.setMTMatch(result, "Bing", "MT");                                
                            }
                        }
                        setAutotext(result);
                        // Automatic transfer happens only when this engine's short name is the
                        // saved target. It uses the unmasked result.
                        if (AppPreferences.autoTransferMT.equals(shortName)) {
                            applyResult(result, true);
                        }
                        // The reply is cached only after it parsed without a JSONException, so a
                        // malformed reply is fetched again next time.
                        if (jsonResponse.length() > 0) {
                            cache.put(key, jsonResponse);
                        }
                    } catch (JSONException ex) {
                        System.getLogger(Bing.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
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
     * Shows the error saved by translateSegment. If exception is empty, as it is when the API
     * returns empty text without throwing, the pane keeps its previous content.
     */
    private void handleException() {
        if (exception != null && exception.length() > 0) {
            showErrorMessage(exception);
        }
    }

    /**
     * Returns the raw JSON for request, or null. A cache hit skips the API. In trial mode, once
     * MTCount reaches AILimit, it returns null and sets the limit message without looking anything
     * up.
     */
    private String translateSegment(String request) {
        if (AppPreferences.isTrialVersion && ResourceView.MTCount >= ResourceView.AILimit) {
            exception = "Trial version limit has been reached.";
            return null;
        }
        String json = null;
        try {
            // The cache is checked before every call. A reply is reused only when the exact key
            // text matches.
            String cs = (String) cache.get(request);
            if (cs == null) {
                json = api.translate(request, sourceLanguage, targetLanguage);
            } else {
                json = cs;
            }
        } catch (Exception ex) {
            Logger.getLogger(Bing.class.getName()).log(Level.SEVERE, null, ex);
            exception = ex.toString();
        }

        return json;
    }

    /**
     * Fills a new segment memory by translating each translatable unit of the open project. It
     * returns early if there is no project, no XLIFF, or no TMX in the new memory.
     */
    private void toTMX() {
        Project project = topui.getProjectView().getProject();
        if (project == null) {
            return;
        }
        final XLIFF xliff = project.getXLIFF();
        if (xliff == null) {
            return;
        }
        MemoryView mv = topui.getMemoryView();
        // The memory is registered before the worker starts, so its TMX exists when doInBackground
        // writes into it.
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
                // The memory's duplicates mode is read once and passed to every tmx.update call.
                int dup = tmxTM.getDuplicatesMode();
                List units = xliff.getView().getViewUnits();
                bar.setStringPainted(true);
                bar.setMinimum(0);
                bar.setMaximum(units.size());
                TMX tmx = tmxTM.getTMX();
                Iterator it = units.iterator();
                while (it.hasNext()) {
                    XLIFFUnit tu = (XLIFFUnit) it.next();
                    // Units marked as not to be translated are skipped and do not advance the
                    // progress count. So the bar can end short of its maximum, which is set to the
                    // full unit count.
                    if (!tu.translate) {
                        continue;
                    }
                    String segment = tu.getSourceText();

                    String jsonResponse = null;
                    // Runs synchronously on the worker thread, with the same cache and trial limit
                    // as interactive search. Errors go into the exception field but are not shown
                    // here, so a failed unit is just left out of the memory.
                    jsonResponse = translateSegment(segment);

                    if (jsonResponse != null && jsonResponse.length() > 0) {
                        ResourceView.MTCount++;
                        String result = null, result2 = null;
                        try {
                            JSONArray jarrayObjects = new JSONArray(jsonResponse);
                            for (int m = 0; m < jarrayObjects.length(); m++) {
                                JSONObject myjson = jarrayObjects.getJSONObject(m);
                                JSONArray jarray1 = myjson.getJSONArray("translations");
                                for (int i = 0; i < jarray1.length(); i++) {
                                    JSONObject jo = jarray1.getJSONObject(i);
                                    String tr = jo.getString("text");
                                    tr = XMLHelper.hexToUnicode(tr);
                                    tr = XMLHelper.resolveEntitiesXML(tr);
                                    String trRef = MTRefinement.refineMT(tr);
                                    if (AppPreferences.correctAA && AppPreferences.fragmentAdjustmentMT && !trRef.equals(tr)){
                                        if (i == 0) {
                                            result2 = tr;
                                        }
                                    }
                                    // As in search, the first translation of the last object
                                    // becomes the entry. Unlike search, nothing is displayed and
                                    // no auto-transfer happens.
                                    if (i == 0) {
                                        result = trRef;
                                    }
                                }
                            }
                            // Only a non-empty unmasked result is written. Here the cache key is
                            // the unit's source text as is, without the whitespace collapsing that
                            // search applies.
                            result = Placeables.unmaskTarget(result);
                            if (result != null && result.length() > 0) {
                                tmx.update(segment, result, null, null, null, dup);
                                tmxTM.setNewTU();
                                if (jsonResponse.length() > 0) {
                                    cache.put(segment, jsonResponse);
                                }
                            }
                        } catch (JSONException ex) {
                            System.getLogger(Bing.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
                        }
                    }
                    count++;
                    bar.setValue(count);
                }
                return null;
            }

            // SwingWorker runs done() on the event dispatch thread after doInBackground returns.
            // It finishes the memory, removes the bar, checks the trial limit, and saves unless
            // the memory is read-only.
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

    @Override
    public void stopSearch() {
        worker.interrupt();
    }

    /**
     * Builds the HTML results pane and its scroll pane, applies the colour, font and background
     * preferences, wires the hyperlink, focus and mouse handlers, and adds the result as a tab
     * named by resourceName.
     */
    private void createMTTab() {
        mtHTMLPane = new JTextPane();
        mtHTMLPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        mtHTMLPane.putClientProperty("type", "memory");
        mtHTMLPane.addHyperlinkListener(new MTHyperactive());
        mtHTMLPane.setContentType("text/html");

        // A component that is not yet displayed usually returns null from getGraphics, and then
        // the antialiasing hint is skipped.
        Graphics g = mtHTMLPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }
        mtHTMLPane.setEditable(false);
        Color background = null;

        // Custom colours are used only when a background colour or a background image path is set.
        // Otherwise the look-and-feel defaults stay.
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {

            background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            Color selection = new Color(AppPreferences.selection);
            
            // With a grid or a target background image, the selection colour gets alpha 127, so
            // the background shows through.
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
                // Records this pane as the focused text component, so commands that act on the
                // focused component reach it.
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });

        mtHTMLPane.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent evt) {
                // The popup trigger is checked on both press and release, because Swing reports it
                // on different events on different platforms.
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                // With the shortcut key held, the release neither expands nor grabs a selection.
                // It can still open the popup.
                boolean ctrl = UITools.isShortcutDown(evt);
                if (!ctrl && evt.getButton() == MouseEvent.BUTTON1) {
                    int cc = evt.getClickCount();
                    if (cc < 2) {
                        //possible single click selection
                        String sel = mtHTMLPane.getSelectedText();
                        if (sel != null && AppPreferences.smartSelection && !AppPreferences.noWordSeparatorTargetLanguage) {
                            //expand selection
                            try {
                                // getSelectionEnd() - 1 finds the word of the last selected
                                // character. So a selection of "ans" inside "translate" grows to
                                // the whole word "translate".
                                int spos = Utilities.getWordStart(mtHTMLPane, mtHTMLPane.getSelectionStart());
                                int epos = Utilities.getWordEnd(mtHTMLPane, mtHTMLPane.getSelectionEnd() - 1);
                                mtHTMLPane.setSelectionStart(spos);
                                mtHTMLPane.setSelectionEnd(epos);
                            } catch (BadLocationException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    String sel = mtHTMLPane.getSelectedText();
                    if (sel != null) {
                        // The selection is unmasked before it goes to the target view, the same
                        // way result is unmasked before transfer.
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

        // With the grid background, the viewport and the pane are made fully transparent, so the
        // grid painted behind them shows.
        if (AppPreferences.backGrid) {
            jScrollPane.getViewport().setOpaque(false);
            mtHTMLPane.setOpaque(false);
            mtHTMLPane.setBackground(new Color(0, 0, 0, 0));
        }

        jScrollPane.getViewport().add(mtHTMLPane, null);

        // The watermark viewport replaces the default one only when alpha is -1 and the image file
        // exists. The pane is reparented into it, and that is why the parent casts below still
        // work.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
            File file = new File(AppPreferences.pBackgroundIm);
            if (file.exists()) {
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
        tview.addTab(this, resourceName, jScrollPane);
    }

    /**
     * Replaces the whole pane content with mes and scrolls to the top. It does nothing until
     * createMTTab has built the pane. The casts require the pane to sit in a viewport inside a
     * scroll pane, as createMTTab sets up.
     */
    public void showMessage(String mes) {
        if (mtHTMLPane != null) {
            // The caret moves to 0 before the document is replaced, so it cannot point past the
            // end of the new, shorter content.
            mtHTMLPane.setCaretPosition(0);
            HTMLDocument doc = (HTMLDocument) mtHTMLPane.getDocument();
            try {
                doc.setInnerHTML(doc.getDefaultRootElement(), mes);
                JViewport vp = (JViewport) mtHTMLPane.getParent();
                final JScrollPane scroll = (JScrollPane) vp.getParent();
                // scroll to the beginning now
                Runnable doScroll = new Runnable() {

                    @Override
                    public void run() {
                        scroll.getVerticalScrollBar().setValue(0);
                    }
                };
                // The scroll is deferred with invokeLater so it runs after the new content has
                // been laid out and the scroll bar range updated.
                SwingUtilities.invokeLater(doScroll);
            } catch (Exception e) {
                Logger.getLogger(Bing.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    /**
     * Wraps the text in a single table cell. It also stores it as info, replacing the
     * language-pair HTML that setMainView would show again.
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
     * Interrupts any running search, clears this engine from the resource view, and removes its
     * tab by resourceName.
     */
    @Override
    public void closeResource() {
        if (worker != null) {
            worker.interrupt();
        }
        topui.getResourceView().setMT2("");
        tview.removeTab(resourceName);
    }

    /**
     * Hands the translation to the source view's prompter, if one exists, so it can offer phrases
     * from it.
     */
    private void setAutotext(String entry) {
        Prompter auto = sourceview.getPrompter();
        if (auto != null) {
            auto.getMTPhrases(entry);
        }
    }

    /**
     * Same text choice as the popup Translate item. It is used when the user follows any link
     * other than the two transfer links.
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
     * Handles only ACTIVATED events. The link description chooses between applying result,
     * applying result2, or translating the source again.
     */
    class MTHyperactive implements HyperlinkListener {

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String s = e.getDescription();

                // These descriptions match the href values written in search: "transfer" for the
                // refined first translation and "transfer2" for the unrefined one.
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
