/*
 * Modal DeepL settings dialog that can be opened from the options frame or from the main view.
 * Both constructors build the same form through init(), which reads the deepl* preferences and
 * mtSource6/mtTarget6. The List and Add buttons first call applyConnection(), so the engine and
 * the stored domain take the typed values before the service is contacted. The engine keeps those
 * values even if the dialog is then cancelled. OK stores the remaining fields and applies them.
 * The block checkbox acts on the engine as soon as it is clicked.
 */
package translator.mt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.MainView;
import translator.Options;
import translator.ui.UITools;

/**
 * The DeepL options: key, server domain, languages, formality, custom instructions, the glossary
 * to use, and adding a term to it. OK stores the fields in the preferences and applies them to the
 * engine. Listing glossaries and adding a term talk to the service at once, with the key and
 * domain typed here.
 */
public class DeepLOptions extends JDialog implements ActionListener {

    /**
     * The index is what gets stored in deeplAPIFormality: 0 Default, 1 More formal, 2 Less formal.
     */
    private static final String[] FORMALITY = {"Default", "More formal", "Less formal"};

    private final DeepL mt;
    private JTextField keyField, termSourceField, termTargetField;
    private JComboBox<String> domainBox, sourceBox, targetBox, formalityBox, glossaryBox;
    private JTextArea instructionsArea;
    private JCheckBox blockBox;
    private JButton listButton, addButton, okButton, cancelButton;
    private JLabel statusLabel;

    /**
     * The two constructors differ only in the type of the owner window.
     */
    public DeepLOptions(Options frame, DeepL mt, String title) {
        super(frame, title, true);
        this.mt = mt;
        init();
    }

    public DeepLOptions(MainView frame, DeepL mt, String title) {
        super(frame, title, true);
        this.mt = mt;
        init();
    }

    private void init() {
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        keyField = new JTextField(AppPreferences.deeplAPIKey);
        keyField.setPreferredSize(new Dimension(420, keyField.getPreferredSize().height));
        domainBox = new JComboBox<>(new String[]{"api-free.deepl.com", "api.deepl.com"});
        // The box is editable so another server can be typed in; applyConnection() reads the
        // selected item, which is the typed text.
        domainBox.setEditable(true);
        domainBox.setSelectedItem(AppPreferences.deeplAPIDomain);
        // No saved pair leaves both boxes empty, and OK then keeps the engine's pair.
        sourceBox = new JComboBox<>(mt.getSourceLanguages());
        sourceBox.setSelectedItem(AppPreferences.mtSource6.isEmpty() ? null : AppPreferences.mtSource6);
        targetBox = new JComboBox<>(mt.getTargetLanguages());
        targetBox.setSelectedItem(AppPreferences.mtTarget6.isEmpty() ? null : AppPreferences.mtTarget6);
        formalityBox = new JComboBox<>(FORMALITY);
        // A stored index outside 0 to 2, such as -1 or 5, falls back to 0, Default.
        formalityBox.setSelectedIndex(AppPreferences.deeplAPIFormality >= 0 && AppPreferences.deeplAPIFormality < 3 ? AppPreferences.deeplAPIFormality : 0);
        instructionsArea = new JTextArea(AppPreferences.deeplAPIInstructions, 3, 30);
        instructionsArea.setLineWrap(true);
        instructionsArea.setWrapStyleWord(true);

        // The first entry, empty, means no glossary.
        glossaryBox = new JComboBox<>();
        // The box is still empty at this point, so fillGlossaries() takes the choice from the
        // preferences rather than from a selection.
        fillGlossaries();
        listButton = new JButton("List glossaries");
        listButton.addActionListener(this);
        JPanel glossaryPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        glossaryBox.setPreferredSize(new Dimension(220, glossaryBox.getPreferredSize().height));
        glossaryPanel.add(glossaryBox);
        glossaryPanel.add(listButton);

        // The checkbox starts from the engine's current flag, not from a preference.
        blockBox = new JCheckBox("Block new entries in the glossary", mt.newEntriesBlocked());
        blockBox.addActionListener(this);
        termSourceField = new JTextField(12);
        termTargetField = new JTextField(12);
        addButton = new JButton("Add to glossary");
        addButton.addActionListener(this);
        JPanel termPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        termPanel.add(termSourceField);
        termPanel.add(new JLabel(" \u2192 "));
        termPanel.add(termTargetField);
        termPanel.add(addButton);
        // This has to come after the checkbox and the term fields exist; when blocking is on, it
        // disables them.
        setEntriesEnabled();
        statusLabel = new JLabel(" ");

        JPanel grid = new JPanel(new SpringLayout());
        grid.setBorder(new EmptyBorder(10, 10, 5, 10));
        grid.add(new JLabel("API key:"));
        grid.add(keyField);
        grid.add(new JLabel("Domain:"));
        grid.add(domainBox);
        grid.add(new JLabel(bundle.getString("SOURCE LANGUAGE") + ":"));
        grid.add(sourceBox);
        grid.add(new JLabel(bundle.getString("TARGET LANGUAGE") + ":"));
        grid.add(targetBox);
        grid.add(new JLabel("Formality:"));
        grid.add(formalityBox);
        grid.add(new JLabel("Instructions:"));
        grid.add(new JScrollPane(instructionsArea));
        grid.add(new JLabel("Glossary:"));
        grid.add(glossaryPanel);
        grid.add(new JLabel(""));
        grid.add(blockBox);
        grid.add(new JLabel("New entry:"));
        grid.add(termPanel);
        grid.add(new JLabel(""));
        grid.add(statusLabel);
        // Ten rows of two columns match the twenty components added above; adding a row means
        // changing the 10.
        UITools.makeCompactGrid(grid, 10, 2, 0, 0, 10, 5);

        JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        okButton = new JButton(bundle.getString("OK"));
        cancelButton = new JButton(bundle.getString("CANCEL"));
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        southPanel.add(okButton);
        southPanel.add(cancelButton);

        add(grid, BorderLayout.CENTER);
        add(southPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    /* the engine's glossaries, keeping the chosen one selected even before they are listed */
    private void fillGlossaries() {
        // The first call sees an empty box and uses the saved preference. Later calls, after a
        // relist, keep whatever the user has selected.
        String chosen = glossaryBox.getItemCount() > 0 ? (String) glossaryBox.getSelectedItem() : AppPreferences.deeplAPIGlossary;
        glossaryBox.removeAllItems();
        glossaryBox.addItem("");
        String[] names = mt.getGlossaries();
        if (names != null) {
            for (String n : names) {
                glossaryBox.addItem(n);
            }
        }
        // A chosen name that the engine did not list is appended, so the selection can still show
        // it. The cast works because the no-argument JComboBox constructor creates a
        // DefaultComboBoxModel.
        if (chosen != null && chosen.length() > 0 && ((DefaultComboBoxModel<String>) glossaryBox.getModel()).getIndexOf(chosen) < 0) {
            glossaryBox.addItem(chosen);
        }
        // A null choice selects the empty first entry, meaning no glossary.
        glossaryBox.setSelectedItem(chosen == null ? "" : chosen);
    }

    private void setEntriesEnabled() {
        boolean b = !blockBox.isSelected();
        termSourceField.setEnabled(b);
        termTargetField.setEnabled(b);
        addButton.setEnabled(b);
    }

    /* the key, domain and language pair typed here, for a call to the service */
    private void applyConnection() {
        String domain = String.valueOf(domainBox.getSelectedItem()).trim();
        // The domain is saved to the preferences here, when listing or adding, and not only on OK.
        AppPreferences.deeplAPIDomain = domain;
        mt.setAPIDomain(domain);
        mt.setAPIKey(keyField.getText().trim());
        // The pair is pushed only when both boxes have a selection.
        if (sourceBox.getSelectedItem() != null && targetBox.getSelectedItem() != null) {
            mt.setLanguagePair((String) sourceBox.getSelectedItem(), (String) targetBox.getSelectedItem());
        }
    }

    private void listGlossaries() {
        applyConnection();
        // setGlossaryLanguagePairs() comes before setAPIGlossaries(), the same order used in
        // addEntry() and ok().
        mt.setGlossaryLanguagePairs();
        mt.setAPIGlossaries();
        fillGlossaries();
        String[] names = mt.getGlossaries();
        // A null list is reported as none found; three names, for example, show "3 glossaries
        // found."
        statusLabel.setText(names == null ? "No glossaries found." : names.length + " glossaries found.");
    }

    /* sends the entry to the chosen glossary, for the language pair chosen here */
    private void addEntry() {
        String source = termSourceField.getText().trim();
        String target = termTargetField.getText().trim();
        // Terms that are empty after trimming are rejected before any call to the service.
        if (source.isEmpty() || target.isEmpty()) {
            statusLabel.setText("Type a source and a target term.");
            return;
        }
        // This reads the engine's flag, which the checkbox updates as soon as it is clicked.
        if (mt.newEntriesBlocked()) {
            statusLabel.setText("New entries are blocked.");
            return;
        }
        applyConnection();
        // The service is asked for glossaries only when the engine holds no list yet.
        if (mt.getGlossaries() == null) {
            mt.setGlossaryLanguagePairs();
            mt.setAPIGlossaries();
            fillGlossaries();
        }
        String glossary = (String) glossaryBox.getSelectedItem();
        if (glossary == null || glossary.isEmpty()) {
            statusLabel.setText("Choose a glossary first.");
            return;
        }
        // The choice is written to the preferences before setAPIGlossary() is called, in the same
        // order as ok().
        AppPreferences.deeplAPIGlossary = glossary;
        mt.setAPIGlossary();
        // A null name after setAPIGlossary() is reported as no dictionary for the pair, and
        // nothing is sent.
        if (mt.getGlossaryName() == null) {
            statusLabel.setText("Glossary " + glossary + " has no dictionary for this language pair.");
            return;
        }
        mt.updateGlossary(source, target);
        // cached translations were made without the new entry
        mt.clearCache();
        // The fields are cleared only after the entry is sent, so a rejected entry keeps the typed
        // text.
        termSourceField.setText("");
        termTargetField.setText("");
        statusLabel.setText("Sent " + source + " \u2192 " + target + " to glossary " + glossary + ".");
    }

    private void ok() {
        // The trimmed key is used again below to decide whether to contact the service.
        String key = keyField.getText().trim();
        AppPreferences.deeplAPIKey = key;
        applyConnection();
        if (sourceBox.getSelectedItem() != null && targetBox.getSelectedItem() != null) {
            AppPreferences.mtSource6 = (String) sourceBox.getSelectedItem();
            AppPreferences.mtTarget6 = (String) targetBox.getSelectedItem();
        }
        AppPreferences.deeplAPIFormality = formalityBox.getSelectedIndex();
        AppPreferences.deeplAPIInstructions = instructionsArea.getText().trim();
        String glossary = (String) glossaryBox.getSelectedItem();
        AppPreferences.deeplAPIGlossary = glossary == null ? "" : glossary;
        // Glossaries are fetched only when one is chosen, the engine has none loaded and a key is
        // present; an empty key skips the call.
        if (AppPreferences.deeplAPIGlossary.length() > 0 && mt.getGlossaries() == null && key.length() > 0) {
            mt.setGlossaryLanguagePairs();
            mt.setAPIGlossaries();
        }
        mt.setAPIGlossary();
        // The checkbox state is applied again on OK, although each click has already applied it.
        mt.blockNewEntries(blockBox.isSelected());
        // translations made with the old settings are not reused
        mt.clearCache();
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == okButton) {
            ok();
        } else if (src == cancelButton) {
            dispose();
        } else if (src == listButton) {
            listGlossaries();
        } else if (src == addButton) {
            addEntry();
        } else if (src == blockBox) {
            // Blocking takes effect on the engine right away and does not wait for OK.
            mt.blockNewEntries(blockBox.isSelected());
            setEntriesEnabled();
        }
    }

}
