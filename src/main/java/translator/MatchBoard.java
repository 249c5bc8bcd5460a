package translator;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import translator.tmx.TMX;

/**
 * The matches for the segment shown: the memories' fuzzy matches and the results of the machine
 * translation and AI services. A double click or Insert puts the chosen match in the target.
 */
public class MatchBoard extends JPanel {

    static class Row {
        final String origin;
        final String type;
        final String source;
        final String target;

        Row(String origin, String type, String source, String target) {
            this.origin = origin;
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private final MainView topui;
    private final List<Row> rows = new ArrayList<>();
    private final AbstractTableModel model = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int c) {
            return c == 0 ? "Match" : c == 1 ? "Source" : "Target";
        }

        @Override
        public Object getValueAt(int r, int c) {
            Row row = rows.get(r);
            return c == 0 ? row.origin : c == 1 ? row.source : row.target;
        }
    };
    private final JTable table = new JTable(model);

    public MatchBoard(MainView topui) {
        this.topui = topui;
        setLayout(new BorderLayout());
        setName("Matchboard");
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getColumnModel().getColumn(0).setMaxWidth(120);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    insert(table.getSelectedRow());
                }
            }
        });
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        JButton insert = new JButton("Insert");
        insert.addActionListener(e -> insert(Math.max(0, table.getSelectedRow())));
        bar.add(insert);
        add(bar, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /* the memory matches of a new segment; the earlier matches go */
    public void setMatches(List<TMX.Match> matches) {
        rows.clear();
        for (TMX.Match m : matches) {
            rows.add(new Row(m.score + "%", "TM", m.tu.source, m.tu.target));
        }
        model.fireTableDataChanged();
    }

    /* a service's result, above the memory matches; it replaces that service's earlier one */
    public void setMTMatch(String match, String engine, String type) {
        if (match == null || match.length() == 0) {
            return;
        }
        rows.removeIf(r -> r.origin.equals(engine));
        rows.add(0, new Row(engine, type, topui.getSourcePane().getText(), match));
        model.fireTableDataChanged();
    }

    /* puts match i in the target editor: memory matches as type 1, AI results as 0, MT as 4 */
    public void insert(int i) {
        if (i < 0 || i >= rows.size()) {
            return;
        }
        Row r = rows.get(i);
        int type = r.type.equals("TM") ? 1 : r.type.equals("AI") ? 0 : 4;
        topui.getWorkflowView().getWorkflowManager().setAITranslation(r.target, false, type);
    }

    /**
     * Puts the tags of the source that the target lacks into the target, at the word of the
     * target that matches the tag's word in the source: an opening or standalone tag before that
     * word, a closing tag after the word before it.
     */
    public String transferSegmentTags(String source, String target, TranslateEvent event) {
        List<String> present = XMLHelper.getTags(target);
        StringBuilder sb = new StringBuilder(target);
        int sourceWords = Math.max(1, words(XMLHelper.parseTags(source)));
        Matcher m = XMLHelper.TAG.matcher(source);
        while (m.find()) {
            String tag = m.group();
            if (present.remove(tag)) {
                continue;
            }
            int before = words(XMLHelper.parseTags(source.substring(0, m.start())));
            List<int[]> spans = new ArrayList<>();
            Matcher w = Pattern.compile("\\S+").matcher(sb);
            while (w.find()) {
                spans.add(new int[]{w.start(), w.end()});
            }
            int k = (int) Math.round((double) before * spans.size() / sourceWords);
            int pos;
            if (tag.startsWith("{/")) {
                pos = k == 0 ? 0 : spans.get(Math.min(k, spans.size()) - 1)[1];
            } else {
                pos = k >= spans.size() ? sb.length() : spans.get(k)[0];
            }
            sb.insert(pos, tag);
        }
        return sb.toString();
    }

    private static int words(String s) {
        String t = s.trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    /**
     * Non-translatable terms of the source are written in the target as in the source: a term
     * the translation gives in other case or spacing is replaced by the source's form.
     */
    public String matchHiddenNontranslatables(String s) {
        String source = topui.getSourcePane().getText();
        for (String term : ResourceView.getNonTranslatables()) {
            if (source.contains(term)) {
                String loose = Pattern.quote(term).replace(" ", "\\E\\s*\\Q");
                s = Pattern.compile(loose, Pattern.CASE_INSENSITIVE).matcher(s).replaceAll(Matcher.quoteReplacement(term));
            }
        }
        return s;
    }
}
