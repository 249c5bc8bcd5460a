package translator.xliff;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import translator.XMLHelper;

/**
 * A file element of an XLIFF document: one source document, its header and its units. Units are
 * kept in groups, one group a paragraph of the document.
 */
public class XliffFile {

    private final XLIFF xliff;
    private final Element element;

    public XliffFile(XLIFF xliff, Element element) {
        this.xliff = xliff;
        this.element = element;
    }

    public XLIFF getXLIFF() {
        return xliff;
    }

    public Element getElement() {
        return element;
    }

    public String getSourceLanguage() {
        return element.getAttribute("source-language");
    }

    public String getTargetLanguage() {
        return element.getAttribute("target-language");
    }

    /* the file's header or body, made when missing */
    public Element part(String name) {
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n instanceof Element && ((Element) n).getLocalName().equals(name)) {
                return (Element) n;
            }
        }
        Element e = element.getOwnerDocument().createElementNS(XLIFF.NS, name);
        if (name.equals("header")) {
            element.insertBefore(e, element.getFirstChild());
        } else {
            element.appendChild(e);
        }
        return e;
    }

    /* the header's note element, made when asked for */
    private Element headerNote(boolean create) {
        Element header = part("header");
        NodeList list = header.getElementsByTagNameNS(XLIFF.NS, "note");
        if (list.getLength() > 0) {
            return (Element) list.item(0);
        }
        if (!create) {
            return null;
        }
        Element note = element.getOwnerDocument().createElementNS(XLIFF.NS, "note");
        header.appendChild(note);
        return note;
    }

    public String getHeaderNote() {
        return XMLHelper.toEditorText(headerNote(false));
    }

    public void setHeaderNote(String note) {
        headerNote(true).setTextContent(note);
    }

    /* the units of the file in document order */
    public List<XLIFFUnit> getUnits() {
        List<XLIFFUnit> units = new ArrayList<>();
        NodeList list = part("body").getElementsByTagNameNS(XLIFF.NS, "trans-unit");
        for (int i = 0; i < list.getLength(); i++) {
            units.add(new XLIFFUnit((Element) list.item(i), this));
        }
        return units;
    }

    /* a new paragraph group at the end of the body */
    public Element addGroup() {
        Element body = part("body");
        Element group = element.getOwnerDocument().createElementNS(XLIFF.NS, "group");
        group.setAttribute("id", "p" + (body.getElementsByTagNameNS(XLIFF.NS, "group").getLength() + 1));
        body.appendChild(group);
        return group;
    }

    /* a new unit at the end of the group */
    public XLIFFUnit addUnit(Element group, String source) {
        Element tu = element.getOwnerDocument().createElementNS(XLIFF.NS, "trans-unit");
        tu.setAttribute("id", Integer.toString(xliff.nextUnitId()));
        group.appendChild(tu);
        XLIFFUnit unit = new XLIFFUnit(tu, this);
        unit.setSourceText(source);
        return unit;
    }
}
