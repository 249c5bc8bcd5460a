package translator;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Inline tags and entities. In the editors a tag is written {1} and {/1} for a paired one and
 * {2/} for a standalone one; in XLIFF these are g and x elements.
 */
public class XMLHelper {

    public static final Pattern TAG = Pattern.compile("\\{/?\\d+/?\\}");
    private static final Pattern HEX = Pattern.compile("&#[xX]([0-9a-fA-F]+);|\\\\u([0-9a-fA-F]{4})");
    private static final Pattern DEC = Pattern.compile("&#(\\d+);");

    /* the tags of a text, in order */
    public static List<String> getTags(String s) {
        List<String> tags = new ArrayList<>();
        Matcher m = TAG.matcher(s);
        while (m.find()) {
            tags.add(m.group());
        }
        return tags;
    }

    /* shows the tags of a document in the given font */
    public static void markTags(StyledDocument doc, Font font) {
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (Exception ex) {
            return;
        }
        SimpleAttributeSet attr = new SimpleAttributeSet();
        StyleConstants.setBold(attr, font.isBold());
        StyleConstants.setFontSize(attr, font.getSize());
        StyleConstants.setForeground(attr, new java.awt.Color(150, 60, 20));
        Matcher m = TAG.matcher(text);
        while (m.find()) {
            doc.setCharacterAttributes(m.start(), m.end() - m.start(), attr, false);
        }
    }

    /* the text without its tags, as it is sent to the AI and MT services */
    public static String parseTags(String s) {
        if (s == null) {
            return null;
        }
        return TAG.matcher(s).replaceAll("").replaceAll(" {2,}", " ");
    }

    /* hexadecimal character references and \\u escapes become the characters */
    public static String hexToUnicode(String s) {
        Matcher m = HEX.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String hex = m.group(1) != null ? m.group(1) : m.group(2);
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(hex, 16)))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /* named and decimal XML entities become the characters */
    public static String resolveEntitiesXML(String s) {
        Matcher m = DEC.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1))))));
        }
        m.appendTail(sb);
        return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /* the editor text of an XLIFF element: its text with inline elements as tags */
    public static String toEditorText(Element e) {
        if (e == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        appendEditorText(e, sb);
        return sb.toString();
    }

    private static void appendEditorText(Node n, StringBuilder sb) {
        NodeList list = n.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node c = list.item(i);
            if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(c.getNodeValue());
            } else if (c instanceof Element) {
                Element ce = (Element) c;
                String id = ce.getAttribute("id");
                String tag = ce.getLocalName() != null ? ce.getLocalName() : ce.getTagName();
                if (tag.equals("g") || tag.equals("mrk")) {
                    sb.append('{').append(id).append('}');
                    appendEditorText(ce, sb);
                    sb.append("{/").append(id).append('}');
                } else {
                    sb.append('{').append(id).append("/}");
                }
            }
        }
    }

    /* writes editor text into an XLIFF element, its tags as g and x elements */
    public static void setEditorText(Element e, String s) {
        while (e.getFirstChild() != null) {
            e.removeChild(e.getFirstChild());
        }
        Element parent = e;
        Matcher m = TAG.matcher(s);
        int last = 0;
        while (m.find()) {
            if (m.start() > last) {
                parent.appendChild(e.getOwnerDocument().createTextNode(s.substring(last, m.start())));
            }
            String t = m.group();
            String id = t.replaceAll("[{}/]", "");
            if (t.endsWith("/}")) {
                Element x = e.getOwnerDocument().createElementNS(e.getNamespaceURI(), "x");
                x.setAttribute("id", id);
                parent.appendChild(x);
            } else if (t.startsWith("{/")) {
                if (parent != e) {
                    parent = (Element) parent.getParentNode();
                }
            } else {
                Element g = e.getOwnerDocument().createElementNS(e.getNamespaceURI(), "g");
                g.setAttribute("id", id);
                parent.appendChild(g);
                parent = g;
            }
            last = m.end();
        }
        if (last < s.length()) {
            parent.appendChild(e.getOwnerDocument().createTextNode(s.substring(last)));
        }
    }
}
