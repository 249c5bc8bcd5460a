package translator.ui.kodo;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A flat tool button that shows in bold while the action it starts is active.
 */
public class KodoButton extends JButton {

	public KodoButton(String text) {
		super(text);
		setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
		setContentAreaFilled(false);
	}

	public void setActive(boolean active) {
		setFont(getFont().deriveFont(active ? Font.BOLD : Font.PLAIN));
		repaint();
	}
}
