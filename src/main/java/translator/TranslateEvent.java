package translator;

import javax.swing.SwingUtilities;

/**
 * A segment shown for translation, and the agents (machine translation and AI services) still
 * working on it. With the autopilot on, the flow is automatic: the autopilot's timer starts only
 * when the last agent is done.
 */
public class TranslateEvent {

    private final MainView topui;
    private final String source;
    private final boolean autoFlow;
    private int agents = 0;

    public TranslateEvent(MainView topui, String source) {
        this.topui = topui;
        this.source = source;
        this.autoFlow = AppPreferences.autopilot;
    }

    public String getSource() {
        return source;
    }

    public boolean isAutoFlow() {
        return autoFlow;
    }

    public synchronized void countAgentsUp() {
        agents++;
    }

    public void countAgentsDown() {
        boolean done;
        synchronized (this) {
            agents = Math.max(0, agents - 1);
            done = agents == 0;
        }
        if (done && autoFlow) {
            SwingUtilities.invokeLater(() -> topui.getWorkflowView().getWorkflowManager().goTimer());
        }
    }
}
