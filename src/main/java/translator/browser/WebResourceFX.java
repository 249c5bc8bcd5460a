package translator.browser;

import translator.DefaultResource;

/**
 * A web page resource. This copy of the program has no embedded browser, so none is opened; the
 * tabs only test for the kind.
 */
public class WebResourceFX extends DefaultResource {

    public boolean isMTWebResurces() {
        return false;
    }

    public boolean isQAWebResurces() {
        return false;
    }
}
