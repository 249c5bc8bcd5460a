package translator.xliff;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Edits the units of an XLIFF document around the unit being checked: joins a side of it with the
 * same side of the next unit, the later units of that side moving up by one, or removes it.
 */
public class XliffWorkflow {

    private final XLIFF xliff;
    private XLIFFUnit checkUnit;

    XliffWorkflow(XLIFF xliff) {
        this.xliff = xliff;
    }

    public XLIFFUnit getCheckTransUnit() {
        return checkUnit;
    }

    public void setCheckTransUnit(XLIFFUnit unit) {
        checkUnit = unit;
    }

    public void joinTUSource() {
        join(true);
    }

    public void joinTUTarget() {
        join(false);
    }

    private void join(boolean source) {
        if (checkUnit == null) {
            return;
        }
        List<XLIFFUnit> units = xliff.getView().units();
        int i = xliff.getView().indexOf(checkUnit);
        if (i == -1 || i + 1 >= units.size()) {
            return;
        }
        set(checkUnit, source, join(text(checkUnit, source), text(units.get(i + 1), source)));
        for (int k = i + 1; k < units.size(); k++) {
            set(units.get(k), source, k + 1 < units.size() ? text(units.get(k + 1), source) : "");
        }
        XLIFFUnit last = units.get(units.size() - 1);
        if (last.getSourceText().length() == 0 && last.getTargetText().length() == 0) {
            remove(last);
        }
        xliff.changed();
    }

    private static String join(String a, String b) {
        if (a.length() == 0 || b.length() == 0) {
            return a + b;
        }
        return a + " " + b;
    }

    private static String text(XLIFFUnit u, boolean source) {
        return source ? u.getSourceText() : u.getTargetText();
    }

    private static void set(XLIFFUnit u, boolean source, String s) {
        if (source) {
            u.setSourceText(s);
        } else {
            u.setTargetText(s);
        }
    }

    /* removes the unit being checked; the next one, or else the one before, is checked then */
    public void removeTU() {
        if (checkUnit == null) {
            return;
        }
        XLIFFUnit next = checkUnit.getNextTranslationUnit();
        if (next == null) {
            next = checkUnit.getPreviousTranslationUnit();
        }
        remove(checkUnit);
        checkUnit = next;
        xliff.changed();
    }

    private void remove(XLIFFUnit u) {
        Node parent = u.getElement().getParentNode();
        parent.removeChild(u.getElement());
        xliff.getView().reset();
    }
}
