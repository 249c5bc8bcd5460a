package translator;

import org.w3c.dom.Element;

/**
 * An element of an XML document the program edits, such as a trans-unit of an XLIFF file.
 */
public class XMLElement {

    protected Element element;

    public XMLElement(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
