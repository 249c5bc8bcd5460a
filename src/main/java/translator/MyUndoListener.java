package translator;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * The undo history of a document.
 */
public class MyUndoListener extends UndoManager {

    public void undoAction() {
        try {
            if (canUndo()) {
                undo();
            }
        } catch (CannotUndoException ex) {
            // nothing left to undo
        }
    }

    public void redoAction() {
        try {
            if (canRedo()) {
                redo();
            }
        } catch (CannotRedoException ex) {
            // nothing left to redo
        }
    }
}
