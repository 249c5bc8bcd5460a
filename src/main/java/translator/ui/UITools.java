package translator.ui;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Layout and input helpers for the program's panels.
 */
public class UITools {

	/**
	 * Lays out the first rows * cols children of a SpringLayout parent in a grid whose columns
	 * are as wide as their widest cell and whose rows are as tall as their tallest cell.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad,
			int yPad) {
		SpringLayout layout = (SpringLayout) parent.getLayout();
		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++) {
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++)
				width = Spring.max(width, layout.getConstraints(parent.getComponent(r * cols + c)).getWidth());
			for (int r = 0; r < rows; r++) {
				SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
				cons.setX(x);
				cons.setWidth(width);
			}
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}
		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++) {
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++)
				height = Spring.max(height, layout.getConstraints(parent.getComponent(r * cols + c)).getHeight());
			for (int c = 0; c < cols; c++) {
				SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
				cons.setY(y);
				cons.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}
		SpringLayout.Constraints pCons = layout.getConstraints(parent);
		pCons.setConstraint(SpringLayout.SOUTH, y);
		pCons.setConstraint(SpringLayout.EAST, x);
	}

	/**
	 * Tells whether the platform's menu shortcut key (Ctrl, or Command on a Mac) is held.
	 */
	public static boolean isShortcutDown(MouseEvent e) {
		int mask;
		try {
			mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		} catch (Exception ex) {
			mask = MouseEvent.CTRL_DOWN_MASK;
		}
		return (e.getModifiersEx() & mask) != 0;
	}
}
