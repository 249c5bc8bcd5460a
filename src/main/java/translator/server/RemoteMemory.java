package translator.server;

import translator.DefaultResource;

/**
 * A resource kind this copy of the program does not open; the tabs only test for it.
 */
public class RemoteMemory extends DefaultResource {
}
