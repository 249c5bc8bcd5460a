package translator;

// PLACEHOLDER
public class Placeables {
    public static String unmaskTarget(String s) { return s; }
}
