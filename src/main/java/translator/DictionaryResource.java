package translator;

// PLACEHOLDER
public class DictionaryResource extends DefaultResource {

}
