package translator.xliff;

import java.util.ArrayList;
import java.util.List;

/**
 * The units of all the files of an XLIFF document, in order, as the editors walk them.
 */
public class XliffView {

    private final XLIFF xliff;
    private List<XLIFFUnit> units;

    XliffView(XLIFF xliff) {
        this.xliff = xliff;
    }

    public List getViewUnits() {
        return units();
    }

    List<XLIFFUnit> units() {
        if (units == null) {
            units = new ArrayList<>();
            for (XliffFile f : xliff.getFiles()) {
                units.addAll(f.getUnits());
            }
        }
        return units;
    }

    /* the view is read again after units are added, joined or removed */
    void reset() {
        units = null;
    }

    public int indexOf(XLIFFUnit unit) {
        List<XLIFFUnit> list = units();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getElement() == unit.getElement()) {
                return i;
            }
        }
        return -1;
    }

    /* the unit d places from unit, or null */
    XLIFFUnit neighbour(XLIFFUnit unit, int d) {
        int i = indexOf(unit);
        List<XLIFFUnit> list = units();
        if (i == -1 || i + d < 0 || i + d >= list.size()) {
            return null;
        }
        return list.get(i + d);
    }
}
