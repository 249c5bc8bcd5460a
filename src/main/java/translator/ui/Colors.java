package translator.ui;

import java.awt.Color;

import translator.AppPreferences;

/**
 * The colours the program draws its icons with.
 */
public class Colors {

	/**
	 * Icons take the tool bars' foreground colour.
	 */
	public static Color getIconsColor() {
		return new Color(AppPreferences.toolBarsForeground);
	}
}
