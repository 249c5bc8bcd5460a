package translator;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import translator.ui.GridPanel;

/**
 * The target segment editor, where the translation of the segment shown in the source editor is
 * typed.
 */
public class TargetView extends GridPanel {

    private final JTextPane pane = new JTextPane();
    private boolean edited = false;

    public TargetView(MainView topui) {
        setLayout(new BorderLayout());
        pane.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize));
        pane.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                edited = true;
            }

            public void removeUpdate(DocumentEvent e) {
                edited = true;
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        add(new JScrollPane(pane), BorderLayout.CENTER);
    }

    public JTextPane getPane() {
        return pane;
    }

    /* whether the translator changed the target since a match was put in */
    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean b) {
        edited = b;
    }

    /* text selected in a resource goes into the target at the caret, replacing the selection */
    public void grabSelection(String s) {
        if (s != null && s.length() > 0) {
            pane.replaceSelection(s);
        }
    }
}
