package translator;

// PLACEHOLDER
public class XMLElement {

}
