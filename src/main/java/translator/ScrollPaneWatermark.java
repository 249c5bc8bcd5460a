package translator;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JViewport;

/**
 * A viewport that paints a background image behind its transparent view.
 */
public class ScrollPaneWatermark extends JViewport {

    private Image image;

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
        }
    }
}
