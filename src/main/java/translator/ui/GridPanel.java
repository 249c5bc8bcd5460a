package translator.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A panel that can paint a light grid over its background, and that can be
 * transparent so a translucent background colour shows what is behind it.
 */
public class GridPanel extends JPanel {

	private boolean grid = false;
	private boolean transparent = false;

	public GridPanel() {
		super();
	}

	public void setGrid(boolean grid) {
		this.grid = grid;
		repaint();
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// A transparent panel paints its own translucent background, as it is not opaque.
		if (transparent) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		} else {
			super.paintComponent(g);
		}
		if (grid) {
			Color c = getBackground();
			g.setColor(c != null && (c.getRed() + c.getGreen() + c.getBlue()) < 384 ? new Color(255, 255, 255, 24)
					: new Color(0, 0, 0, 16));
			for (int x = 0; x < getWidth(); x += 16)
				g.drawLine(x, 0, x, getHeight());
			for (int y = 0; y < getHeight(); y += 16)
				g.drawLine(0, y, getWidth(), y);
		}
	}
}
