package translator;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * The program's keyboard shortcuts by id. The menus of the translation workflow and the
 * alignment menu take their accelerators from here.
 */
public class KeyPreferences {

    private static final Map<String, KeyStroke> keys = new HashMap<>();

    static {
        // delete the current segment
        keys.put("k107", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
    }

    public static KeyStroke getKeyStroke(String id) {
        return keys.get(id);
    }
}
