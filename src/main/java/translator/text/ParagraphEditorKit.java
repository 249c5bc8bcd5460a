package translator.text;

import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;

/**
 * The editor kit of the paragraph view: its documents are ParagraphStyledDocuments.
 */
public class ParagraphEditorKit extends StyledEditorKit {

    @Override
    public Document createDefaultDocument() {
        return new ParagraphStyledDocument();
    }
}
