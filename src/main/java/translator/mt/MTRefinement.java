package translator.mt;

// PLACEHOLDER
public class MTRefinement {
    public static String refineMT(String s) { return s; }
}
