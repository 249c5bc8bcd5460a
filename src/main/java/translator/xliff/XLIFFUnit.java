package translator.xliff;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import translator.XMLElement;
import translator.XMLHelper;

/**
 * A trans-unit: a source segment, its translation and notes. Inline tags are shown in the
 * editors as {1}...{/1} for a g element and {2/} for the standalone ones.
 */
public class XLIFFUnit extends XMLElement {

    public boolean translate;
    private final XliffFile file;

    public XLIFFUnit(Element element, XliffFile file) {
        super(element);
        this.file = file;
        translate = !"no".equals(element.getAttribute("translate"));
    }

    public XliffFile getFile() {
        return file;
    }

    public String getId() {
        return element.getAttribute("id");
    }

    public String getSourceText() {
        return XMLHelper.toEditorText(child("source", false));
    }

    public String getTargetText() {
        return XMLHelper.toEditorText(child("target", false));
    }

    public int getSourceTextLength() {
        return getSourceText().length();
    }

    public void setSourceText(String s) {
        XMLHelper.setEditorText(child("source", true), s);
    }

    public void setTargetText(String t) {
        Element target = child("target", true);
        XMLHelper.setEditorText(target, t);
        if (t.length() > 0) {
            target.setAttribute("state", "translated");
        } else {
            target.removeAttribute("state");
        }
    }

    public String getNote() {
        return XMLHelper.toEditorText(child("note", false));
    }

    /* the first child element of that name, made when asked for and missing */
    Element child(String name, boolean create) {
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        if (!create) {
            return null;
        }
        Element e = element.getOwnerDocument().createElementNS(XLIFF.NS, name);
        if (name.equals("source")) {
            element.insertBefore(e, element.getFirstChild());
        } else if (name.equals("target")) {
            Element source = child("source", true);
            element.insertBefore(e, source.getNextSibling());
        } else {
            element.appendChild(e);
        }
        return e;
    }

    /**
     * Forgets where the target came from; with all, the stored qualifier goes too.
     */
    public void removeMatch(boolean all) {
        Element target = child("target", false);
        if (all && target != null) {
            target.removeAttribute("state-qualifier");
        }
    }

    /**
     * Records where the target came from: type 1 and 2 are memory matches, any other a machine
     * suggestion (4 MT, 0 AI). store writes it into the file as the target's qualifier.
     */
    public void setMatch(int a, int matchType, boolean store) {
        if (store) {
            child("target", true).setAttribute("state-qualifier",
                    matchType == 1 || matchType == 2 ? "leveraged-tm" : "mt-suggestion");
        }
    }

    public XLIFFUnit getPreviousTranslationUnit() {
        return file.getXLIFF().getView().neighbour(this, -1);
    }

    public XLIFFUnit getNextTranslationUnit() {
        return file.getXLIFF().getView().neighbour(this, 1);
    }
}
