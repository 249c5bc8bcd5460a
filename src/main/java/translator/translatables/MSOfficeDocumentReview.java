package translator.translatables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import translator.MainView;
import translator.Project;
import translator.xliff.XLIFFUnit;

/**
 * A Word document for reviewing a project: a table whose header row reads ID, Source, Target
 * (and Notes), one row a unit below it. Exported from the review template, and read back after the
 * reviewer has edited the targets.
 */
public class MSOfficeDocumentReview {

    private MainView topui;
    private XWPFDocument document;

    public void setMainView(MainView topui) {
        this.topui = topui;
    }

    /* the template to fill, or the reviewed document to read */
    public void loadFile(File file, String name, String encoding, Object options) {
        try (FileInputStream in = new FileInputStream(file)) {
            document = new XWPFDocument(in);
        } catch (Exception ex) {
            Logger.getLogger(MSOfficeDocumentReview.class.getName()).log(Level.SEVERE, null, ex);
            document = null;
        }
    }

    /* the document's review table: the first one whose header begins ID, Source, Target */
    private XWPFTable reviewTable() {
        if (document == null) {
            return null;
        }
        for (XWPFTable table : document.getTables()) {
            XWPFTableRow head = table.getRow(0);
            if (head != null && head.getTableCells().size() >= 3
                    && head.getCell(0).getText().trim().equalsIgnoreCase("ID")
                    && head.getCell(1).getText().trim().equalsIgnoreCase("Source")
                    && head.getCell(2).getText().trim().equalsIgnoreCase("Target")) {
                return table;
            }
        }
        return null;
    }

    /* fills the template's table with the project's units and writes it to path */
    public boolean exportForReview(Project project, String path, boolean notes) {
        XWPFTable table = reviewTable();
        if (table == null || project == null) {
            return false;
        }
        XWPFTableRow head = table.getRow(0);
        while (head.getTableCells().size() > (notes ? 4 : 3)) {
            head.removeCell(head.getTableCells().size() - 1);
        }
        List<XLIFFUnit> units = project.getXLIFF().getView().getViewUnits();
        for (XLIFFUnit u : units) {
            XWPFTableRow row = table.createRow();
            row.getCell(0).setText(u.getId());
            row.getCell(1).setText(u.getSourceText());
            row.getCell(2).setText(u.getTargetText());
            if (notes) {
                row.getCell(3).setText(u.getNote());
            }
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            document.write(out);
            return true;
        } catch (Exception ex) {
            Logger.getLogger(MSOfficeDocumentReview.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Reads the reviewed targets back: a row changes the unit of its ID when the unit has the
     * row's source (a review of another project changes nothing) and the target differs. A
     * changed target is the reviewer's, no longer a match; the project is saved.
     */
    public boolean importToProject(Project project) {
        XWPFTable table = reviewTable();
        if (table == null || project == null) {
            return false;
        }
        Map<String, XLIFFUnit> units = new HashMap<>();
        List<XLIFFUnit> list = project.getXLIFF().getView().getViewUnits();
        for (XLIFFUnit u : list) {
            units.put(u.getId(), u);
        }
        XLIFFUnit current = project.getCurrentTransUnitXLIFF();
        boolean changed = false;
        for (XWPFTableRow row : table.getRows().subList(1, table.getRows().size())) {
            if (row.getTableCells().size() < 3) {
                continue;
            }
            XLIFFUnit u = units.get(row.getCell(0).getText().trim());
            String target = row.getCell(2).getText().trim();
            if (u == null || !u.getSourceText().equals(row.getCell(1).getText().trim())
                    || target.equals(u.getTargetText())) {
                continue;
            }
            u.setTargetText(target);
            u.removeMatch(true);
            changed = true;
            /* the unit in the editors shows the reviewed target, so that moving on keeps it */
            if (current != null && current.getElement() == u.getElement()) {
                topui.getTargetPane().setText(target);
                topui.getTargetView().setEdited(false);
            }
        }
        if (changed) {
            project.saveProject(false);
        }
        return true;
    }
}
