package translator.translatables;

import java.io.File;

import translator.TextResource;
import translator.Translatable;

/**
 * A plain-text document to translate, open in a tab.
 */
public class TextDocument extends TextResource implements Translatable {

    private String content;

    /* the text as read from the file, before the tab has it */
    @Override
    public void openFile(File file, String encoding) {
        content = loadTextFile(file, encoding);
        super.openFile(file, encoding);
    }

    /* the document's text: the tab's text once it is loaded */
    @Override
    public String getText() {
        if (getTextPane() != null && getDocument().getProperty("state") != null) {
            return super.getText();
        }
        return content;
    }
}
