package translator.tmx;

// PLACEHOLDER
public class Memory extends translator.DefaultResource {
    public TMX getTMX() { return null; }
    public int getDuplicatesMode() { return 0; }
    public void setNewTU() {}
    public void previousTUS() {}
    public void checkTrialVersionLimit() {}
    public boolean isReadOnly() { return false; }
    public void saveMemory(boolean b) {}
}
