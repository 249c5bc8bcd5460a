/*
 * Opens the options dialogs the way a user would, sets CT Linguist's fields through reflection and
 * confirms them, then saves and reloads AppPreferences to check that the values come back. The
 * test also loads the glossary through the shared support, checks which target terms it offers,
 * and checks that closing it removes it from the resource view.
 */
package translator.ai;

import static translator.Gui.dialog;
import static translator.Gui.find;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import translator.AppPreferences;
import translator.GlossaryResource;
import translator.Gui;

/* CT Linguist's options (no AI request) */
public class AIOptionsTest extends AISupport {

    /* Tools > Options > CT Linguist...: set the fields, then OK */
    static void options(ThrowingConsumer<Dialog> set) throws Exception {
        // dialog posts the action with invokeLater and then polls for the shown window, so the
        // modal Options dialog does not block the test thread; the CT Linguist dialog is reached
        // by clicking the button inside Options.
        Dialog options = dialog(() -> new translator.Options(view).setVisible(true), "Options");
        Dialog d = dialog(() -> find(options, AbstractButton.class, b -> b.getText().equals("CT Linguist...")).doClick(),
                "CT Linguist");
        // The field changes, the click on jb1 and the disposal of Options all run in one
        // event-thread call, in that order, so the fields are set before jb1 is clicked.
        Gui.call(() -> {
            set.accept(d);
            ((AbstractButton) field(d, "jb1")).doClick();
            options.dispose();
            return null;
        });
    }

    /**
     * Lets the setter lambdas call field, whose reflective lookup throws checked exceptions.
     */
    interface ThrowingConsumer<T> {
        void accept(T t) throws Exception;
    }

    @Test
    void optionsAreKeptAfterRestartAndTheGlossaryIsOffered() throws Exception {
        GlossaryResource g = glossary();
        // the second column of lines with both terms, each once
        assertEquals(java.util.List.of("Motor", "Rad"), new java.util.ArrayList<>(g.getTargetSet()));
        options(d -> {
            ((JTextField) field(d, "APIKeyField")).setText(" sk-new ");
            ((JComboBox<?>) field(d, "glossaryBox")).setSelectedItem("cars");
            ((JComboBox<?>) field(d, "actionBox")).setSelectedIndex(2);
            ((JComboBox<?>) field(d, "activationBox")).setSelectedIndex(5);
        });
        // The preference fields are cleared between save and load, so the assertions can only pass
        // on values read back from the preferences file; the key's surrounding spaces are gone
        // after the round trip.
        AppPreferences.save();
        AppPreferences.chatGPTAPIKey = AppPreferences.chatGPTGlossary = "";
        AppPreferences.chatGPTAction = AppPreferences.aiServiceActivation = 0;
        AppPreferences.load();
        assertEquals("sk-new", AppPreferences.chatGPTAPIKey);
        assertEquals("cars", AppPreferences.chatGPTGlossary);
        assertEquals(2, AppPreferences.chatGPTAction);
        assertEquals(5, AppPreferences.aiServiceActivation);
        Gui.run(() -> g.closeResource());
        assertNull(rv.getGlossary("cars"));
    }
}
