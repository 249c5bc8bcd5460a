package translator;

/**
 * The base of the program's resources. A resource does nothing for the menu actions it does not
 * support; subclasses override the ones they do.
 */
public abstract class DefaultResource implements Resource {

    @Override
    public void setMainView(MainView topui) {
    }

    @Override
    public void newResource() {
    }

    @Override
    public void openResource() {
    }

    @Override
    public void saveResource() {
    }

    @Override
    public void saveAsResource() {
    }

    @Override
    public void closeResource() {
    }

    @Override
    public void printResource() {
    }

    @Override
    public void nextResource() {
    }

    @Override
    public void previousResource() {
    }

    @Override
    public void plusResource() {
    }

    @Override
    public void minusResource() {
    }

    @Override
    public void search(String key, String replace) {
    }

    @Override
    public void stopSearch() {
    }

    @Override
    public String getLocation() {
        return null;
    }
}
