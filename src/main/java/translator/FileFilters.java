package translator;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Sets file choosers' filters from descriptions such as "Text (*.txt)": the extensions are read
 * from the brackets.
 */
public class FileFilters {

    public void setFileFilters(String[] formats, String selected, JFileChooser chooser) {
        for (String format : formats) {
            int a = format.indexOf('(');
            int b = format.lastIndexOf(')');
            if (a == -1 || b < a) {
                continue;
            }
            String[] exts = format.substring(a + 1, b).replace("*.", "").split("[;, ]+");
            FileFilter filter = new FileNameExtensionFilter(format, exts);
            chooser.addChoosableFileFilter(filter);
            if (format.equals(selected)) {
                chooser.setFileFilter(filter);
            }
        }
    }
}
