package translator.tmx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import translator.AppPreferences;
import translator.MainView;
import translator.Project;
import translator.TranslateEvent;

/**
 * The translation memories: the project's memory beside the project file and the memories opened
 * as tabs. For each segment shown it finds the fuzzy matches for the MatchBoard.
 */
public class MemoryView {

    private final MainView topui;
    private Memory projectMemory;
    private final List<Memory> memories = new ArrayList<>();
    private TranslateEvent event;
    private List<TMX.Match> matches = new ArrayList<>();

    public MemoryView(MainView topui) {
        this.topui = topui;
    }

    /* asks for a TMX file and opens it as a tab */
    public void openMemory() {
        JFileChooser chooser = new JFileChooser(AppPreferences.fileDirectory);
        chooser.setFileFilter(new FileNameExtensionFilter("TMX (*.tmx)", "tmx"));
        if (chooser.showOpenDialog(topui) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            File file = chooser.getSelectedFile();
            newMemory(new Memory(TMX.load(file), file.getName()));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(topui, "Cannot open the memory: " + ex.getMessage());
        }
    }

    /* the project's memory: the TMX file beside the project, made when missing */
    public void setProjectMemory(Project project) {
        if (projectMemory != null) {
            projectMemory.closeResource();
        }
        projectMemory = null;
        if (project == null) {
            return;
        }
        File file = project.getMemoryFile();
        TMX tmx;
        try {
            tmx = file.exists() ? TMX.load(file)
                    : new TMX(file, project.getSourceLanguage(), project.getTargetLanguage());
        } catch (Exception ex) {
            Logger.getLogger(MemoryView.class.getName()).log(Level.SEVERE, null, ex);
            tmx = new TMX(file, project.getSourceLanguage(), project.getTargetLanguage());
        }
        projectMemory = new Memory(tmx, file.getName());
        newMemory(projectMemory);
    }

    public Memory getProjectMemory() {
        return projectMemory;
    }

    /* opens the memory as a tab */
    public void newMemory(Memory m) {
        memories.add(m);
        m.setMainView(topui);
    }

    void memoryClosed(Memory m) {
        memories.remove(m);
        if (m == projectMemory) {
            projectMemory = null;
        }
    }

    /* a new memory beside the project, for the project's segments */
    public Memory createSegmentsMemory(boolean mt) {
        Project project = topui.getProjectView().getProject();
        File pf = project.getFile();
        String base = pf.getName().replaceFirst("\\.[^.]*$", "");
        File file = new File(pf.getParentFile(), base + (mt ? "-MT" : "-segments") + ".tmx");
        for (int i = 2; file.exists(); i++) {
            file = new File(pf.getParentFile(), base + (mt ? "-MT" : "-segments") + i + ".tmx");
        }
        return new Memory(new TMX(file, project.getSourceLanguage(), project.getTargetLanguage()), file.getName());
    }

    /* stores the pair in the editors in the project's memory */
    public void addToMemory() {
        if (projectMemory == null) {
            return;
        }
        String source = topui.getSourcePane().getText();
        String target = topui.getTargetPane().getText();
        projectMemory.getTMX().update(source, target, null, null, null, projectMemory.getDuplicatesMode());
        projectMemory.setNewTU();
        projectMemory.previousTUS();
    }

    /**
     * A segment is shown in the source editor: its matches go to the MatchBoard and the open
     * resources are asked to translate it.
     */
    public void newSegment(String source) {
        event = new TranslateEvent(topui, source);
        topui.getSourceView().getPrompter().clear();
        matches = new ArrayList<>();
        for (Memory m : memories) {
            matches.addAll(m.getTMX().search(source, 50));
        }
        matches.sort((a, b) -> b.score - a.score);
        topui.getMatchBoard().setMatches(matches);
        topui.getResourceView().translate(source);
    }

    public TranslateEvent getTranslateEvent() {
        return event;
    }

    /* the best fuzzy score for the segment shown, 0 when there is no match */
    public int getBestScore() {
        return matches.isEmpty() ? 0 : matches.get(0).score;
    }

    /* the best match of at least minScore percent, as source and target */
    public String[] getFuzzyMatchForAI(int minScore) {
        if (matches.isEmpty() || matches.get(0).score < minScore) {
            return null;
        }
        TMX.TU tu = matches.get(0).tu;
        return new String[]{tu.source, tu.target};
    }

    /**
     * A translation put together from the memories: the longest runs of words of the segment that
     * are stored as whole segments are replaced by their translations. Null unless the runs cover
     * at least minScore percent of the words.
     */
    public String getAssembledTranslationForAI(int minScore) {
        if (event == null) {
            return null;
        }
        /* the memories' segments by their text without end punctuation, the first one kept */
        java.util.Map<String, String> stored = new java.util.HashMap<>();
        for (Memory m : memories) {
            for (TMX.TU tu : m.getTMX().getUnits()) {
                stored.putIfAbsent(key(tu.source), tu.target);
            }
        }
        String[] words = event.getSource().trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        int covered = 0;
        for (int i = 0; i < words.length;) {
            String found = null;
            int len = 0;
            for (int j = words.length; j > i && found == null; j--) {
                found = stored.get(key(String.join(" ", java.util.Arrays.copyOfRange(words, i, j))));
                len = j - i;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (found != null) {
                sb.append(found);
                covered += len;
                i += len;
            } else {
                sb.append(words[i]);
                i++;
            }
        }
        if (covered == 0 || covered * 100 < minScore * words.length) {
            return null;
        }
        return sb.toString();
    }

    private static String key(String segment) {
        return segment.replaceAll("^\\p{Punct}+|\\p{Punct}+$", "").toLowerCase();
    }
}
