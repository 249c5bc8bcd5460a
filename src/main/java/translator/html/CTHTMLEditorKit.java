package translator.html;

import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The editor kit of the result panes, which replace their whole page at once with
 * HTMLDocument.setInnerHTML. Its documents are HTMLDocuments that load synchronously, so a page is
 * complete as soon as it is set.
 */
public class CTHTMLEditorKit extends HTMLEditorKit {

    @Override
    public Document createDefaultDocument() {
        HTMLDocument doc = (HTMLDocument) super.createDefaultDocument();
        doc.setAsynchronousLoadPriority(-1);
        return doc;
    }
}
