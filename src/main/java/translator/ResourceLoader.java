package translator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of the text documents open in tabs. The list is saved on exit and the documents
 * are opened again at the next start, so a layout of joined, floated and docked tabs finds its
 * tabs again.
 */
public class ResourceLoader {

    private final MainView topui;
    private final List<String> documents = new ArrayList<>();

    public ResourceLoader(MainView topui) {
        this.topui = topui;
    }

    public List getDocumentLoaderList() {
        return documents;
    }

    /* opens the documents saved at the last exit */
    public void loadDocuments() {
        if (AppPreferences.openDocuments.length() == 0) {
            return;
        }
        for (String path : AppPreferences.openDocuments.split("\\|")) {
            File file = new File(path);
            if (file.isFile()) {
                TextResource res = new TextResource();
                res.setMainView(topui);
                res.openFile(file, "UTF-8");
            }
        }
    }

    /* records the open documents for the next start */
    public void saveDocuments() {
        AppPreferences.openDocuments = String.join("|", documents);
    }
}
