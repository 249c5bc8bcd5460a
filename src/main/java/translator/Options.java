/*
 * Builds a modal dialog with a row of buttons, each handing this dialog to a ResourceView method
 * that opens one service's options page, plus a Close button that disposes the dialog.
 */
package translator;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The program's Options window. Each service has its own options page, opened from here over
 * this window.
 */
public class Options extends JDialog {

    private final MainView topui;

    public Options(MainView topui) {
        // The final true makes the dialog modal, so the main window takes no input until it is
        // closed.
        super(topui, "Options", true);
        this.topui = topui;
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        ResourceView rv = topui.getResourceView();
        JButton b = new JButton("CT Linguist...");
        // Passing this makes the service page owned by this dialog, so it opens over it.
        b.addActionListener(e -> rv.showAIOptions(this));
        p.add(b);
        b = new JButton("DeepL MT...");
        b.addActionListener(e -> rv.showDeepLOptions(this));
        p.add(b);
        b = new JButton("Microsoft Translator MT...");
        b.addActionListener(e -> rv.showBingOptions(this));
        p.add(b);
        b = new JButton("Close");
        b.addActionListener(e -> dispose());
        p.add(b);
        getContentPane().add(p);
        // Packing first gives the dialog its size, which the centring on the main window then
        // uses.
        pack();
        setLocationRelativeTo(topui);
    }

    public MainView getMainView() {
        return topui;
    }
}
