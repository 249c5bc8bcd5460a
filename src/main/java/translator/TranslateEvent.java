package translator;

// PLACEHOLDER
public class TranslateEvent {
    public boolean isAutoFlow() { return false; }
    public void countAgentsUp() {}
    public void countAgentsDown() {}
}
