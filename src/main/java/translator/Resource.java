package translator;

/**
 * A resource is anything the program opens as a tab: a document, a memory, a glossary, a machine
 * translation engine or the AI assistant. The menus act on the resource of the selected tab
 * through these methods.
 */
public interface Resource {

    void setMainView(MainView topui);

    void newResource();

    void openResource();

    void saveResource();

    void saveAsResource();

    void closeResource();

    void printResource();

    void nextResource();

    void previousResource();

    void plusResource();

    void minusResource();

    void search(String key, String replace);

    void stopSearch();

    String getLocation();
}
