// Part of the school server stand-in: the requests of one area of the app:
// attendance, the school calendar, the notice board and the SMS centre.
package stubserver;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SchoolDayOps {
    static void register(SchoolServer s) {
        Store db = s.db;
        s.op("getAttendance", r -> {
            YearMonth ym = month(r.i("ClassOnly"));
            List<Map<String, String>> marks = new ArrayList<>();
            for (Map<String, String> a : db.where("attendance", "StudentID", r.p("ClassID"))) {
                if (YearMonth.from(LocalDate.parse(a.get("Date"))).equals(ym)) {
                    marks.add(a);
                }
            }
            marks.sort(Comparator.comparing(a -> a.get("Date")));
            Xml x = new Xml();
            for (Map<String, String> a : marks) {
                x.row("Table", "Date", r.has("LoginID") ? day(a.get("Date")) : Store.shown(a.get("Date")),
                        "MarksAs", tag(db, a.get("Mark")), "Details", a.get("Details"),
                        "TakenBy", a.get("TakenBy"), "AttendanceTime", a.get("AttendanceTime"));
            }
            return x.toString();
        });
        s.op("eventgetlist", r -> {
            YearMonth ym = month(r.i("PageNo"));
            List<Map<String, String>> events = new ArrayList<>();
            for (Map<String, String> e : db.where("event", "SessionID", r.p("SessionID"))) {
                if (!LocalDate.parse(e.get("StartDate")).isAfter(ym.atEndOfMonth())
                        && !LocalDate.parse(e.get("EndDate")).isBefore(ym.atDay(1))) {
                    events.add(e);
                }
            }
            events.sort(Comparator.comparing(e -> e.get("StartDate")));
            Xml x = new Xml();
            for (Map<String, String> e : events) {
                for (LocalDate d = ym.atDay(1); !d.isAfter(ym.atEndOfMonth()); d = d.plusDays(1)) {
                    String day = d.toString();
                    boolean covered = day.compareTo(e.get("StartDate")) >= 0 && day.compareTo(e.get("EndDate")) <= 0;
                    if (covered || !r.has("LoginID")) {
                        x.row("Table", "Date_", String.valueOf(d.getDayOfMonth()), "Type_", tag(db, e.get("Type")),
                                "Details", e.get("Details"), "StartDate", Store.shown(e.get("StartDate")),
                                "EndDate", Store.shown(e.get("EndDate")), "Name", e.get("Name"));
                        if (!r.has("LoginID")) {
                            break; // the list: one row per event
                        }
                    }
                }
            }
            return x.toString();
        });
        s.op("getnoticeboard", r -> {
            Map<String, String> st = db.one("student", "StudentID", r.p("UserID"));
            List<Map<String, String>> notices = new ArrayList<>();
            for (Map<String, String> n : db.where("notice", "SessionID", r.p("SessionID"))) {
                if (st != null && (n.get("ClassID").equals("0") || n.get("ClassID").equals(st.get("ClassID")))) {
                    notices.add(n);
                }
            }
            notices.sort(Comparator.comparing((Map<String, String> n) -> n.get("CreatedDate")).reversed());
            Xml x = new Xml();
            for (Map<String, String> n : notices) {
                x.row("Table", "NoticeBoardName", n.get("NoticeBoardName"), "SubjectTitle", n.get("SubjectTitle"),
                        "ContentText", n.get("ContentText"), "CreatedBy", n.get("CreatedBy"),
                        "CreatedDate", Store.shownTime(n.get("CreatedDate")), "AttachmentURL", n.get("AttachmentURL"));
            }
            return x.toString();
        });
        s.op("gtSMS", r -> {
            String from = Store.sessionStart().toString(), to = Store.sessionStart().plusYears(1).toString();
            String[] ymd = r.p("SmsSendName").split("/");
            String day = ymd.length == 3 ? LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]),
                    Integer.parseInt(ymd[2])).toString() : null;
            List<Map<String, String>> sms = new ArrayList<>();
            for (Map<String, String> m : db.where("sms", "StudentID", r.p("StudentID"))) {
                String on = m.get("SentOn");
                if (on.compareTo(from) >= 0 && on.compareTo(to) < 0 && (day == null || on.startsWith(day))) {
                    sms.add(m);
                }
            }
            sms.sort(Comparator.comparing((Map<String, String> m) -> m.get("SentOn")).reversed());
            Xml x = new Xml();
            for (Map<String, String> m : sms) {
                x.row("Table", "Content", m.get("Content"), "SentBy", m.get("SentBy"),
                        "SentOn", Store.shownTime(m.get("SentOn")));
            }
            return x.toString();
        });
    }

    /** A month 1-12 in the year it falls in inside the current academic session. */
    static YearMonth month(int m) {
        return YearMonth.of(Store.yearOf(m), m);
    }

    static String day(String isoDate) {
        return String.valueOf(LocalDate.parse(isoDate).getDayOfMonth());
    }

    /** "label\u0152background\u0152foreground" from the colour table. */
    static String tag(Store db, String label) {
        Map<String, String> c = db.one("colour", "Label", label);
        return c == null ? label : label + "\u0152" + c.get("Bg") + "\u0152" + c.get("Fg");
    }
}
