package translator.tmx;

// PLACEHOLDER
public class MemoryView {
    public Memory createSegmentsMemory(boolean b) { return null; }
    public void newMemory(Memory m) {}
    public void addToMemory() {}
    public translator.TranslateEvent getTranslateEvent() { return null; }
    public String[] getFuzzyMatchForAI(int minScore) { return null; }
    public String getAssembledTranslationForAI(int minScore) { return null; }
    public MemoryView(translator.MainView topui) {}
    public void openMemory() {}
}
