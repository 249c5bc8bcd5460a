/*
 * Suggests completions in a target pane from words and word pairs taken from machine translations.
 * getMTPhrases fills an insertion-ordered set. Each released letter or digit makes prompt take the
 * word before the caret, find the first stored phrase that starts with it (ignoring case) and show
 * that phrase in a popup. Tab inserts the rest of the phrase held in completion, and other
 * non-letter keys hide the popup. The phrases build up across segments until clear is called.
 */
package translator;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;

/**
 * Offers completions while the target is typed: words and phrases of the machine translations
 * of the segment that begin with the word being typed. Tab takes the first one.
 */
public class Prompter {

    private final JTextPane pane;
    /**
     * Insertion order makes getCompletion prefer phrases added earlier, and a repeated phrase is
     * stored only once.
     */
    private final Set<String> phrases = new LinkedHashSet<>();
    private final JPopupMenu popup = new JPopupMenu();
    /**
     * Holds only the missing tail of the suggested phrase. Null means there is nothing to insert.
     */
    private String completion;

    public Prompter(JTextPane pane) {
        this.pane = pane;
        // A non-focusable popup keeps the typing in the pane.
        popup.setFocusable(false);
        // Without this, Tab would move the focus and never reach keyPressed.
        pane.setFocusTraversalKeysEnabled(false);
        pane.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_TAB && completion != null) {
                    pane.replaceSelection(completion);
                    hide();
                    e.consume();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (Character.isLetterOrDigit(e.getKeyChar())) {
                    prompt();
                } else if (e.getKeyCode() != KeyEvent.VK_TAB) {
                    hide();
                }
            }
        });
    }

    /* takes the words and phrases of a machine translation for the segment */
    public void getMTPhrases(String entry) {
        if (entry == null) {
            return;
        }
        // For example, "Hello, big world." gives the single words Hello, big and world, and the
        // pairs "Hello big" and "big world".
        String[] words = entry.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            String w = words[i].replaceAll("^\\p{Punct}+|\\p{Punct}+$", "");
            // Only words longer than two characters are kept on their own.
            if (w.length() > 2) {
                phrases.add(w);
            }
            if (i + 1 < words.length) {
                phrases.add(w + " " + words[i + 1].replaceAll("\\p{Punct}+$", ""));
            }
        }
    }

    public void clear() {
        phrases.clear();
        hide();
    }

    /* the completions of the word before the caret */
    String getCompletion(String prefix) {
        for (String p : phrases) {
            // For example, the prefix "wo" matches "World" and returns "rld". A phrase no longer
            // than the prefix is skipped, since it would add nothing.
            if (p.length() > prefix.length() && p.regionMatches(true, 0, prefix, 0, prefix.length())) {
                return p.substring(prefix.length());
            }
        }
        return null;
    }

    private void prompt() {
        // Clears the previous item so the menu holds only one suggestion.
        hide();
        int pos = pane.getCaretPosition();
        String text;
        try {
            text = pane.getDocument().getText(0, pos);
        } catch (BadLocationException ex) {
            return;
        }
        int start = pos;
        // Walks back over letters and digits to the start of the word. For "the wor" with the
        // caret at 7, start becomes 4 and the prefix is "wor".
        while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
            start--;
        }
        String prefix = text.substring(start);
        if (prefix.length() < 2) {
            return;
        }
        completion = getCompletion(prefix);
        if (completion != null) {
            try {
                java.awt.Rectangle r = pane.modelToView2D(pos).getBounds();
                // The item shows the whole phrase, but Tab inserts only the completion at the
                // caret.
                popup.add(new JMenuItem(prefix + completion));
                popup.show(pane, r.x, r.y + r.height);
            } catch (BadLocationException ex) {
                completion = null;
            }
        }
    }

    private void hide() {
        completion = null;
        popup.setVisible(false);
        // Emptied so the next prompt starts with an empty menu.
        popup.removeAll();
    }
}
