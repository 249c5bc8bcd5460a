package translator;

/**
 * A document that can be translated segment by segment.
 */
public interface Translatable {

    /* the document's text */
    String getText();

    /* the document's file, or null */
    String getLocation();

    String getName();
}
