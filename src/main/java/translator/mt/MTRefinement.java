package translator.mt;

import java.util.regex.Pattern;

/**
 * Tidies the spacing of a machine translation before it is offered for transfer. The engines
 * often return runs of spaces, a space before a closing comma, full stop or bracket, or one after
 * an opening bracket, mostly where the source held tags or placeables. Bing and DeepL transfer the
 * refined text and, with team auto-assembling and fragment adjustment on, show the raw text as a
 * second choice whenever the two differ.
 */
public class MTRefinement {

    private static final Pattern SPACES = Pattern.compile("[ \\t]{2,}");
    /* only a mark that ends a word is pulled back, so ".NET" or ",5" keep their space */
    private static final Pattern BEFORE_CLOSING = Pattern.compile("[ \\t]+([,.)\\]}])(?=\\s|$)");
    private static final Pattern AFTER_OPENING = Pattern.compile("([(\\[{])[ \\t]+");

    public static String refineMT(String s) {
        if (s == null) {
            return null;
        }
        String r = SPACES.matcher(s).replaceAll(" ");
        r = BEFORE_CLOSING.matcher(r).replaceAll("$1");
        r = AFTER_OPENING.matcher(r).replaceAll("$1");
        return r.trim();
    }
}
