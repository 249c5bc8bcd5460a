package translator.mt;

import java.util.HashSet;
import java.util.Set;

/**
 * A glossary kept on the DeepL server: its name, its id, and the language pairs it holds a
 * dictionary for, as upper-case "SOURCE-TARGET" codes such as "EN-DE".
 */
public class DeepLGlossary {

    private final String name;
    private final String id;
    private final Set<String> langPairs = new HashSet<>();

    public DeepLGlossary(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public void addLanguaPair(String pair) {
        langPairs.add(pair);
    }

    public boolean containsLangPair(String pair) {
        return langPairs.contains(pair);
    }

    public String getName() {
        return name;
    }

    public String getID() {
        return id;
    }
}
