package translator;

import java.util.regex.Pattern;

/**
 * Placeables are the parts of a segment that go into the translation as they are: its tags.
 */
public class Placeables {

    private static final Pattern SPACED_TAG = Pattern.compile("\\{\\s*(/?)\\s*(\\d+)\\s*(/?)\\s*\\}");

    /**
     * Machine translation services may give a tag of the source back with spaces inside its
     * braces, "{ /1 }"; the tag is restored to its form in the source, "{/1}".
     */
    public static String unmaskTarget(String s) {
        if (s == null) {
            return null;
        }
        return SPACED_TAG.matcher(s).replaceAll("{$1$2$3}");
    }
}
