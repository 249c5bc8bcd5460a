package translator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the list of the text documents open in tabs. The list is saved on exit and the documents
 * are opened again at the next start, so a layout of joined, floated and docked tabs finds its
 * tabs again.
 */
public class ResourceLoader {

    private final MainView topui;
    private final List<String> documents = new ArrayList<>();
    /* the encoding each document was opened or saved in */
    private final Map<String, String> encodings = new HashMap<>();

    public ResourceLoader(MainView topui) {
        this.topui = topui;
    }

    public List getDocumentLoaderList() {
        return documents;
    }

    public void setEncoding(String path, String encoding) {
        encodings.put(path, encoding);
    }

    /**
     * Opens the documents saved at the last exit, each in its encoding; the AI context document
     * and the non-translatables list open as what they are.
     */
    public void loadDocuments() {
        if (AppPreferences.openDocuments.length() == 0) {
            return;
        }
        for (String entry : AppPreferences.openDocuments.split("\\|")) {
            String[] pathEncoding = entry.split("\t");
            File file = new File(pathEncoding[0]);
            if (!file.isFile()) {
                continue;
            }
            if (file.getPath().equals(AppPreferences.contextPath)) {
                topui.getResourceView().editContext();
            } else if (file.equals(ResourceView.nonTranslatables)) {
                topui.getResourceView().editNonTranslatables();
            } else {
                TextResource res = new TextResource();
                res.setMainView(topui);
                res.openFile(file, pathEncoding.length > 1 ? pathEncoding[1] : "UTF-8");
            }
        }
    }

    /* records the open documents, each with its encoding, for the next start */
    public void saveDocuments() {
        List<String> entries = new ArrayList<>();
        for (String path : documents) {
            entries.add(path + "\t" + encodings.getOrDefault(path, "UTF-8"));
        }
        AppPreferences.openDocuments = String.join("|", entries);
    }
}
