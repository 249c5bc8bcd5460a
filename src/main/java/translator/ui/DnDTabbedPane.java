package translator.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * A tabbed pane whose tabs can be dragged with the mouse to another place in the strip.
 */
public class DnDTabbedPane extends JTabbedPane {

	private int dragIndex = -1;

	public DnDTabbedPane() {
		super();
		MouseAdapter ma = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				dragIndex = e.getButton() == MouseEvent.BUTTON1 ? indexAtLocation(e.getX(), e.getY()) : -1;
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				int target = indexAtLocation(e.getX(), e.getY());
				if (dragIndex != -1 && target != -1 && target != dragIndex) {
					Component comp = getComponentAt(dragIndex);
					Icon icon = getIconAt(dragIndex);
					String title = getTitleAt(dragIndex);
					String tip = getToolTipTextAt(dragIndex);
					removeTabAt(dragIndex);
					insertTab(title, icon, comp, tip, target);
					setSelectedIndex(target);
				}
				dragIndex = -1;
			}
		};
		addMouseListener(ma);
	}
}
