package translator.xliff;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import translator.AppPreferences;

/**
 * An XLIFF 1.2 document: the project file. Files this program makes name it as their tool.
 */
public class XLIFF {

    public static final String NS = "urn:oasis:names:tc:xliff:document:1.2";
    public static final String TOOL = "translator";

    /* made by this program; a bilingual or PO document made elsewhere */
    public boolean isCafeTranXLIFF;
    public boolean isDocumentBilingual;
    public boolean isPO;

    private final Document doc;
    private final XliffWorkflow workflow = new XliffWorkflow(this);
    private final XliffView view = new XliffView(this);
    private String separator = AppPreferences.segmentSeparator;
    private Runnable changeListener;

    private XLIFF(Document doc) {
        this.doc = doc;
        List<XliffFile> files = getFiles();
        if (!files.isEmpty()) {
            Element f = files.get(0).getElement();
            isCafeTranXLIFF = TOOL.equals(f.getAttribute("tool-id"));
            isDocumentBilingual = f.getAttribute("datatype").equals("x-bilingual");
            isPO = f.getAttribute("datatype").equals("po");
        }
    }

    /* a new document with one empty file for the source document original */
    public static XLIFF create(String original, String sourceLanguage, String targetLanguage) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().newDocument();
        Element root = doc.createElementNS(NS, "xliff");
        root.setAttribute("version", "1.2");
        doc.appendChild(root);
        Element file = doc.createElementNS(NS, "file");
        file.setAttribute("original", original);
        file.setAttribute("source-language", sourceLanguage);
        file.setAttribute("target-language", targetLanguage);
        file.setAttribute("datatype", "plaintext");
        file.setAttribute("tool-id", TOOL);
        root.appendChild(file);
        Element header = doc.createElementNS(NS, "header");
        Element tool = doc.createElementNS(NS, "tool");
        tool.setAttribute("tool-id", TOOL);
        tool.setAttribute("tool-name", "Translator");
        header.appendChild(tool);
        file.appendChild(header);
        file.appendChild(doc.createElementNS(NS, "body"));
        return new XLIFF(doc);
    }

    public static XLIFF load(File file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return new XLIFF(f.newDocumentBuilder().parse(file));
    }

    public void save(File file) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.setOutputProperty(OutputKeys.INDENT, "no");
        t.transform(new DOMSource(doc), new StreamResult(file));
    }

    public List<XliffFile> getFiles() {
        List<XliffFile> files = new ArrayList<>();
        NodeList list = doc.getElementsByTagNameNS(NS, "file");
        for (int i = 0; i < list.getLength(); i++) {
            files.add(new XliffFile(this, (Element) list.item(i)));
        }
        return files;
    }

    public XliffFile getFile(int index) {
        List<XliffFile> files = getFiles();
        return index < files.size() ? files.get(index) : null;
    }

    /* the file being translated: the first one that holds units */
    public XliffFile getCurrentFile() {
        for (XliffFile f : getFiles()) {
            if (!f.getUnits().isEmpty()) {
                return f;
            }
        }
        return null;
    }

    public XliffWorkflow getWorkflow() {
        return workflow;
    }

    public XliffView getView() {
        return view;
    }

    /* the characters that end a sentence */
    public void setSegmentSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * Splits a paragraph into sentences: after a separator character followed by white space.
     * "One. Two!" gives "One." and "Two!".
     */
    public List<String> segment(String paragraph) {
        List<String> list = new ArrayList<>();
        StringBuilder cls = new StringBuilder("[");
        for (char c : separator.toCharArray()) {
            cls.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c);
        }
        for (String s : paragraph.trim().split("(?<=" + cls + "])\\s+")) {
            if (s.trim().length() > 0) {
                list.add(s.trim());
            }
        }
        return list;
    }

    int nextUnitId() {
        int max = 0;
        NodeList list = doc.getElementsByTagNameNS(NS, "trans-unit");
        for (int i = 0; i < list.getLength(); i++) {
            try {
                max = Math.max(max, Integer.parseInt(((Element) list.item(i)).getAttribute("id")));
            } catch (NumberFormatException ex) {
                max = Math.max(max, i + 1);
            }
        }
        return max + 1;
    }

    public void setChangeListener(Runnable r) {
        changeListener = r;
    }

    /* units were added, joined or removed */
    void changed() {
        view.reset();
        if (changeListener != null) {
            changeListener.run();
        }
    }

    public void unitsAdded() {
        view.reset();
    }
}
