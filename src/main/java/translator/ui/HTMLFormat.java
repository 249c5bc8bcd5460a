package translator.ui;

/**
 * Style sheets and row formats shared by the HTML result panes.
 */
public class HTMLFormat {

	public static String styles = "<style type=\"text/css\">"
			+ "body { font-family: Dialog, sans-serif; font-size: 12pt; margin: 4px; }"
			+ "td { vertical-align: top; padding: 4px; }"
			+ "a { text-decoration: none; }"
			+ ".error { color: #b00020; }"
			+ "</style>";

	public static String glossaryStyles = "<style type=\"text/css\">"
			+ "body { font-family: Dialog, sans-serif; font-size: 12pt; margin: 4px; }"
			+ "p { margin: 2px; }"
			+ "a.altHref { color: #1a4f8b; text-decoration: none; }"
			+ "</style>";

	public static String defaultRowLeftAlign2 = "<tr><td align=\"left\" width=\"30%\">";
}
