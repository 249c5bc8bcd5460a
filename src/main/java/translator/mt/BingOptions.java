/*
 * Modal dialog that edits the Microsoft Translator key and language pair. The constructor fills
 * the key field from AppPreferences.bingAPIKey, fills the boxes with the engine's language lists,
 * and preselects the saved pair in mtSource2 and mtTarget2. OK writes these same preference fields
 * back, pushes the values to the Bing engine and clears its cache. Both buttons close the dialog.
 */
package translator.mt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.Options;
import translator.ui.UITools;

/**
 * The Microsoft Translator options: the key and the language pair. OK stores them in the
 * preferences and applies them to the engine.
 */
public class BingOptions extends JDialog implements ActionListener {

    private final Bing mt;
    private JTextField keyField;
    private JComboBox<String> sourceBox, targetBox;
    private JButton okButton, cancelButton;

    public BingOptions(Options frame, Bing mt, String title) {
        super(frame, title, true);
        this.mt = mt;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
        setLayout(new BorderLayout());

        keyField = new JTextField(AppPreferences.bingAPIKey);
        // The width is fixed at 420 pixels while the field keeps its own height, so a long key
        // stays readable.
        keyField.setPreferredSize(new Dimension(420, keyField.getPreferredSize().height));
        // No saved pair leaves both boxes empty, and OK then keeps the engine's pair.
        sourceBox = new JComboBox<>(mt.getSourceLanguages());
        sourceBox.setSelectedItem(AppPreferences.mtSource2.isEmpty() ? null : AppPreferences.mtSource2);
        targetBox = new JComboBox<>(mt.getTargetLanguages());
        targetBox.setSelectedItem(AppPreferences.mtTarget2.isEmpty() ? null : AppPreferences.mtTarget2);

        JPanel grid = new JPanel(new SpringLayout());
        grid.setBorder(new EmptyBorder(10, 10, 5, 10));
        grid.add(new JLabel("API key:"));
        grid.add(keyField);
        grid.add(new JLabel(bundle.getString("SOURCE LANGUAGE") + ":"));
        grid.add(sourceBox);
        grid.add(new JLabel(bundle.getString("TARGET LANGUAGE") + ":"));
        grid.add(targetBox);
        // Three rows of two columns, a label and its field, match the six components added above;
        // adding a row means changing the 3.
        UITools.makeCompactGrid(grid, 3, 2, 0, 0, 10, 5);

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

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            // The key is trimmed before it is stored and handed to the engine; an empty field
            // stores an empty key.
            AppPreferences.bingAPIKey = keyField.getText().trim();
            mt.setAPIKey(AppPreferences.bingAPIKey);
            String source = (String) sourceBox.getSelectedItem();
            String target = (String) targetBox.getSelectedItem();
            // If either box has no selection, both the stored pair and the engine's pair stay as
            // they were.
            if (source != null && target != null) {
                AppPreferences.mtSource2 = source;
                AppPreferences.mtTarget2 = target;
                mt.setLanguagePair(source, target);
            }
            // translations made with the old settings are not reused
            mt.clearCache();
        }
        // Cancel reaches only this line, so it changes nothing.
        dispose();
    }
}
