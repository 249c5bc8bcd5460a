package translator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Test support: one main window for a test class, with its preferences in a folder of its own,
 * and the means to act on the event thread and to answer the program's dialogs.
 */
public class Gui {

    public static File dir;

    /* a new main window over fresh preferences in a new temporary folder */
    public static MainView start() throws Exception {
        dir = Files.createTempDirectory("translator").toFile();
        AppPreferences.file = new File(dir, "prefs.properties");
        ResourceView.nonTranslatables = new File(dir, "nontranslatables.txt");
        AppPreferences.projectDirectory = dir.getPath();
        return call(() -> {
            MainView v = new MainView();
            v.setVisible(true);
            return v;
        });
    }

    public static void run(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    public static <T> T call(Callable<T> c) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return c.call();
        }
        AtomicReference<T> ref = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ref.set(c.call());
            } catch (Exception e) {
                err.set(e);
            }
        });
        if (err.get() != null) {
            throw err.get();
        }
        return ref.get();
    }

    /* lets the event queue run what was put on it */
    public static void flush() throws Exception {
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    /* waits until the condition holds, up to ten seconds */
    public static boolean waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (call(c)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /* runs the action on the event thread every 100 ms from a new thread, until it returns true */
    static Thread poll(Callable<Boolean> action) {
        Thread t = new Thread(() -> {
            try {
                for (int i = 0; i < 100 && !call(action); i++) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // the test fails on what the action did not do
            }
        });
        t.start();
        return t;
    }

    /**
     * Presses the button of that text in the next dialog the program shows, while the test's
     * action waits for the answer. seen, when given, gets the dialog's texts.
     */
    public static Thread answer(String button, StringBuilder seen) {
        return poll(() -> {
            for (Window w : Window.getWindows()) {
                AbstractButton b = w instanceof JDialog && w.isShowing() ? find(w, button) : null;
                if (b != null) {
                    if (seen != null) {
                        seen.append(texts(w));
                    }
                    b.doClick();
                    return true;
                }
            }
            return false;
        });
    }

    /* picks the file in the next file chooser the program shows */
    public static Thread choose(File file) {
        return poll(() -> {
            for (Window w : Window.getWindows()) {
                javax.swing.JFileChooser fc = w.isShowing() ? chooser(w) : null;
                if (fc != null) {
                    fc.setSelectedFile(file);
                    fc.approveSelection();
                    return true;
                }
            }
            return false;
        });
    }

    static AbstractButton find(Container c, String text) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText())) {
                return (AbstractButton) comp;
            }
            if (comp instanceof Container) {
                AbstractButton b = find((Container) comp, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    static String texts(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component comp : c.getComponents()) {
            if (comp instanceof javax.swing.JLabel) {
                sb.append(((javax.swing.JLabel) comp).getText()).append('\n');
            }
            if (comp instanceof Container) {
                sb.append(texts((Container) comp));
            }
        }
        return sb.toString();
    }

    static javax.swing.JFileChooser chooser(Container c) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof javax.swing.JFileChooser) {
                return (javax.swing.JFileChooser) comp;
            }
            if (comp instanceof Container) {
                javax.swing.JFileChooser f = chooser((Container) comp);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
