package translator.ui;

import java.awt.Color;

import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * A caret whose selection stays highlighted when the text component loses the focus, so a
 * selection made in a pane is still seen while a button acts on it.
 */
public class HighlightCaret extends DefaultCaret {

	private static final Highlighter.HighlightPainter unfocusedPainter =
			new DefaultHighlighter.DefaultHighlightPainter(new Color(190, 210, 240));

	public HighlightCaret() {
		super();
	}

	@Override
	protected Highlighter.HighlightPainter getSelectionPainter() {
		return getComponent() != null && !getComponent().hasFocus() ? unfocusedPainter : super.getSelectionPainter();
	}

	@Override
	public void setSelectionVisible(boolean visible) {
		// Keeps the selection shown when focus moves away.
		super.setSelectionVisible(true);
	}
}
