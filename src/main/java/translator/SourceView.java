package translator;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;

/**
 * The source segment editor: the segment being translated, a tool bar and the record of words
 * the translator selected in the resources while working on it.
 */
public class SourceView extends JPanel {

    private final MainView topui;
    private final JTextPane pane = new JTextPane();
    private final JToolBar toolBar = new JToolBar();
    private final List<String> recorded = new ArrayList<>();
    private Prompter prompter;
    private JButton speakButton;

    public SourceView(MainView topui) {
        this.topui = topui;
        setLayout(new BorderLayout());
        pane.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize));
        toolBar.setFloatable(false);
        add(toolBar, BorderLayout.NORTH);
        add(new JScrollPane(pane), BorderLayout.CENTER);
    }

    public JTextPane getPane() {
        return pane;
    }

    /* completions for the target editor, made from machine translations of the segment */
    public Prompter getPrompter() {
        if (prompter == null) {
            prompter = new Prompter(topui.getTargetPane());
        }
        return prompter;
    }

    /* a button that speaks the selected source text, or the whole segment */
    public void addSpeakButton() {
        if (speakButton != null) {
            return;
        }
        speakButton = new JButton("Speak");
        speakButton.setFocusable(false);
        speakButton.addActionListener(e -> {
            String s = pane.getSelectedText();
            topui.getResourceView().speak(s != null ? s : pane.getText());
        });
        toolBar.add(speakButton);
        toolBar.revalidate();
    }

    /**
     * Records a word selected while this segment is shown, with the segment as its context.
     * Automatic recording (auto) keeps one record per segment.
     */
    public void addSelectedWord(String word, boolean auto) {
        String s = pane.getText();
        if (word == null || word.trim().length() == 0 || s.trim().length() == 0) {
            return;
        }
        if (auto && recorded.contains(s)) {
            return;
        }
        recorded.add(s);
    }

    public String getRecordedSelectionContext() {
        return String.join("\n", recorded);
    }
}
