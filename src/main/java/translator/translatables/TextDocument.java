package translator.translatables;

import translator.TextResource;
import translator.Translatable;

// PLACEHOLDER
public class TextDocument extends TextResource implements Translatable {
}
