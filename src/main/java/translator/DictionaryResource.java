package translator;

/**
 * A resource of terms and their translations that opens as a tab, such as a glossary. The tabs
 * treat every kind of dictionary alike when they look for a glossary's tab.
 */
public abstract class DictionaryResource extends DefaultResource {

}
