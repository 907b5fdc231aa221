// Part of the school server stand-in: its data, tables of records read from the seed file.
// Seed lines are "table|field=value|field=value"; {day:N} is the date N days from today
// (yyyy-MM-dd) and {min:N} the time N minutes from now (yyyy-MM-dd HH:mm).
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Store {
    public static final DateTimeFormatter ISO_MIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    public static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
    public static final DateTimeFormatter SHOWN_TIME = DateTimeFormatter.ofPattern("dd-MMM-yyyy hh:mm a", Locale.ENGLISH);
    private static final Pattern REL = Pattern.compile("\\{(day|min):(-?\\d+)\\}");

    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    /** Files by bare name: seeded placeholders and uploads. */
    public final Map<String, byte[]> files = new HashMap<>();

    public Store(String seedFile) throws IOException {
        LocalDateTime now = LocalDateTime.now();
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\|");
            Map<String, String> rec = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                rec.put(parts[i].substring(0, eq), relative(parts[i].substring(eq + 1), now));
            }
            t(parts[0]).add(rec);
        }
    }

    private static String relative(String v, LocalDateTime now) {
        Matcher m = REL.matcher(v);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            int n = Integer.parseInt(m.group(2));
            m.appendReplacement(b, m.group(1).equals("day") ? now.toLocalDate().plusDays(n).toString()
                    : now.plusMinutes(n).format(ISO_MIN));
        }
        return m.appendTail(b).toString();
    }

    /** The live list of a table's records. */
    public List<Map<String, String>> t(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    public List<Map<String, String>> where(String table, String field, String value) {
        return t(table).stream().filter(r -> value.equals(r.get(field))).collect(Collectors.toList());
    }

    /** The first record whose field equals value, or null. */
    public Map<String, String> one(String table, String field, String value) {
        List<Map<String, String>> l = where(table, field, value);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Adds a record with a new id (one above the table's highest) under idField. */
    public Map<String, String> add(String table, String idField, String... fv) {
        int max = 0;
        for (Map<String, String> r : t(table)) {
            max = Math.max(max, Integer.parseInt(r.getOrDefault(idField, "0")));
        }
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put(idField, String.valueOf(max + 1));
        for (int i = 0; i + 1 < fv.length; i += 2) {
            rec.put(fv[i], fv[i + 1]);
        }
        t(table).add(rec);
        return rec;
    }

    public static String now() {
        return LocalDateTime.now().format(ISO_MIN);
    }

    /** April 1 of the academic session that holds today. */
    public static LocalDate sessionStart() {
        LocalDate d = LocalDate.now();
        return LocalDate.of(d.getMonthValue() >= 4 ? d.getYear() : d.getYear() - 1, 4, 1);
    }

    /** The year in which a month (1-12) falls inside the current academic session. */
    public static int yearOf(int month) {
        return month >= 4 ? sessionStart().getYear() : sessionStart().getYear() + 1;
    }

    /** yyyy-MM-dd → dd-MMM-yyyy. */
    public static String shown(String isoDate) {
        return LocalDate.parse(isoDate.substring(0, 10)).format(SHOWN);
    }

    /** yyyy-MM-dd HH:mm → dd-MMM-yyyy hh:mm a (20 characters). */
    public static String shownTime(String isoMin) {
        return LocalDateTime.parse(isoMin, ISO_MIN).format(SHOWN_TIME);
    }
}
