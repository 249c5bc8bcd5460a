package translator.translatables;

import translator.TextResource;
import translator.Translatable;

/**
 * A plain-text document to translate, open in a tab.
 */
public class TextDocument extends TextResource implements Translatable {
}
