package translator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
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

    /* a new project from a document of that text; with second, an alignment with that document */
    public static Project project(MainView view, String name, String text, File second, String target, int kind)
            throws Exception {
        run(() -> view.getWorkflowView().getWorkflowManager().endTranslation());
        File doc = new File(dir, name + ".txt");
        Files.writeString(doc.toPath(), text);
        return call(() -> view.getProjectView().createProject(doc, second, "en", target, kind, new File(dir, name + ".xlf")));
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
                AbstractButton b = w instanceof JDialog && w.isShowing() ? button(w, button) : null;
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

    /* the dialog of that title the program shows after action */
    public static java.awt.Dialog dialog(Runnable action, String title) throws Exception {
        SwingUtilities.invokeLater(action);
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof java.awt.Dialog && w.isShowing() && title.equals(((java.awt.Dialog) w).getTitle())) {
                    return (java.awt.Dialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /* picks the file in the next file chooser the program shows */
    public static Thread choose(File file) {
        return poll(() -> {
            for (Window w : Window.getWindows()) {
                javax.swing.JFileChooser fc = w.isShowing() ? find(w, javax.swing.JFileChooser.class, x -> true) : null;
                if (fc != null) {
                    fc.setSelectedFile(file);
                    fc.approveSelection();
                    return true;
                }
            }
            return false;
        });
    }

    /* the components of that kind in the container, at any depth */
    public static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                out.add(type.cast(k));
            }
            if (k instanceof Container) {
                out.addAll(all((Container) k, type));
            }
        }
        return out;
    }

    public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        return all(c, type).stream().filter(p).findFirst().orElse(null);
    }

    public static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    static String texts(Container c) {
        StringBuilder sb = new StringBuilder();
        for (javax.swing.JLabel l : all(c, javax.swing.JLabel.class)) {
            sb.append(l.getText()).append('\n');
        }
        return sb.toString();
    }
}
