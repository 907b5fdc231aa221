// Part of the school server stand-in: builds the <NewDataSet> reply documents.
package stubserver;

import java.util.List;
import java.util.Map;

public class Xml {
    public static final String EMPTY = "<NewDataSet></NewDataSet>";
    private final StringBuilder b = new StringBuilder("<NewDataSet>");

    /** A row: tag, then field names and values in turn. */
    public Xml row(String tag, String... fv) {
        b.append('<').append(tag).append('>');
        for (int i = 0; i + 1 < fv.length; i += 2) {
            String v = fv[i + 1] == null ? "" : fv[i + 1];
            b.append('<').append(fv[i]).append('>').append(esc(v)).append("</").append(fv[i]).append('>');
        }
        b.append("</").append(tag).append('>');
        return this;
    }

    /** A row per record: the named fields of each record, "" when absent. */
    public Xml rows(String tag, List<Map<String, String>> recs, String... fields) {
        for (Map<String, String> rec : recs) {
            String[] fv = new String[fields.length * 2];
            for (int i = 0; i < fields.length; i++) {
                fv[2 * i] = fields[i];
                fv[2 * i + 1] = rec.getOrDefault(fields[i], "");
            }
            row(tag, fv);
        }
        return this;
    }

    public static String status(String status) {
        return new Xml().row("Table", "Status", status).toString();
    }

    public static String esc(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\r", "").replace("\n", "&#10;").replace("\\", "/").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        return b + "</NewDataSet>";
    }
}
