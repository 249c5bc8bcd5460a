package translator.ui.kodo;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * A flat tab look: the selected tab takes the panel's background colour, the others a slightly
 * darker one, and titles are drawn in the tool bars' colour.
 */
public class KodoTabbedPaneUI extends BasicTabbedPaneUI {

	private Color tabBackground;
	private Color tabForeground;

	public KodoTabbedPaneUI() {
		super();
	}

	public void setTabBackground(Color c) {
		tabBackground = c;
	}

	public void setTabForeground(Color c) {
		tabForeground = c;
	}

	@Override
	protected void installDefaults() {
		super.installDefaults();
		if (tabForeground != null)
			tabPane.setForeground(tabForeground);
	}

	@Override
	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
			boolean isSelected) {
		if (tabBackground == null) {
			super.paintTabBackground(g, tabPlacement, tabIndex, x, y, w, h, isSelected);
			return;
		}
		g.setColor(isSelected ? tabBackground : tabBackground.darker());
		g.fillRect(x, y, w, h);
	}

	@Override
	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
	}
}
