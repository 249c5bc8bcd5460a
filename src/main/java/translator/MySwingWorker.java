package translator;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a worker thread and then finished() on the event dispatch thread.
 * interrupt() stops the thread; an interrupted worker does not call finished().
 */
public abstract class MySwingWorker {

    private Thread thread;

    public abstract Object construct();

    public void finished() {
    }

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                construct();
                if (!Thread.currentThread().isInterrupted()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            finished();
                        }
                    });
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void interrupt() {
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
        thread = null;
    }
}
