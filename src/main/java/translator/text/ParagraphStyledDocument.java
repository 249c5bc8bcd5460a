package translator.text;

import javax.swing.text.AbstractDocument;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * A styled document shown paragraph by paragraph: setContents() spaces the paragraphs of the
 * loaded text apart so each one reads as a block.
 */
public class ParagraphStyledDocument extends DefaultStyledDocument {

    public ParagraphStyledDocument() {
        super();
    }

    public ParagraphStyledDocument(AbstractDocument.Content c, StyleContext styles) {
        super(c, styles);
    }

    public void setContents() {
        SimpleAttributeSet attr = new SimpleAttributeSet();
        StyleConstants.setSpaceBelow(attr, 6f);
        StyleConstants.setLineSpacing(attr, 0.1f);
        setParagraphAttributes(0, getLength(), attr, false);
    }
}
