// Part of the school server stand-in: one request string S, "op~nameŒvalue~nameŒvalue...".
package stubserver;

import java.util.Map;
import java.util.TreeMap;

public class Req {
    public final String op;
    private final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Req(String s) {
        String[] seg = s.split("~", -1);
        op = seg[0].trim();
        for (int i = 1; i < seg.length; i++) {
            int cut = seg[i].indexOf('\u0152');
            if (cut >= 0) {
                params.put(seg[i].substring(0, cut), seg[i].substring(cut + 1));
            } else if (!seg[i].isEmpty()) {
                params.put(seg[i], "");
            }
        }
    }

    /** The parameter's value, "" when absent; names match case-insensitively. */
    public String p(String name) {
        return params.getOrDefault(name, "");
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    public int i(String name) {
        return Integer.parseInt(p(name).trim());
    }
}
