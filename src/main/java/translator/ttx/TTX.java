package translator.ttx;

/**
 * A document kind this copy of the program does not open; the workflow only tests for it.
 */
public class TTX {
}
