// Part of the school server stand-in: homework (list, attachments, submissions) and class work.
package stubserver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class HomeworkOps {
    /** The date filter Date_ as the app sends it: yyyy/M/d, unpadded. */
    static final DateTimeFormatter FILTER = DateTimeFormatter.ofPattern("yyyy/M/d");

    static void register(SchoolServer s) {
        Store db = s.db;
        s.op("gethomework", r -> {
            if (r.p("GetType").equals("-12")) {
                return new Xml().rows("Table", db.where("homeworkfile", "NoticeBoardID", r.p("NoticeBoardID")),
                        "AttachmentURL").toString();
            }
            Xml x = new Xml();
            for (Map<String, String> hw : posts(db, "homework", "HomeWorkDate", r)) {
                Map<String, String> sub = submission(db, hw.get("NoticeBoardID"), r.p("UserID"));
                x.row("Table", "HomeWorkDate", Store.shown(hw.get("HomeWorkDate")), "NoticeBoardID", hw.get("NoticeBoardID"),
                        "SubjectTitle", hw.get("SubjectTitle"), "ContentText", hw.get("ContentText"),
                        "CreatedBy", hw.get("CreatedBy"), "CreatedDate", Store.shownTime(hw.get("CreatedDate")),
                        "IsSubmit", String.valueOf(sub != null), "TeacherRemarks", sub == null ? "" : sub.get("TeacherRemarks"));
            }
            return x.toString();
        });
        s.op("getclasswork", r -> {
            Xml x = new Xml();
            for (Map<String, String> cw : posts(db, "classwork", "WorkDate", r)) {
                x.row("Table", "NoticeBoardName", cw.get("NoticeBoardName"), "SubjectTitle", cw.get("SubjectTitle"),
                        "ContentText", cw.get("ContentText"), "CreatedBy", cw.get("CreatedBy"),
                        "CreatedDate", Store.shownTime(cw.get("CreatedDate")), "AttachmentURL", cw.get("AttachmentURL"));
            }
            return x.toString();
        });
        s.op("submithomework", r -> {
            Map<String, String> hw = db.one("homework", "NoticeBoardID", r.p("HomeworkID"));
            Map<String, String> st = db.one("student", "StudentID", r.p("StudentID"));
            String refusal = hw == null ? "Unknown homework."
                    : st == null || !st.get("ClassID").equals(hw.get("ClassID")) ? "This homework is not for your class."
                    : r.p("AttachmentUrl").isEmpty() ? "Please attach your homework file." : null;
            if (refusal != null) {
                return new Xml().row("Table", "Status", "0", "AppMessage", refusal).toString();
            }
            Map<String, String> sub = submission(db, r.p("HomeworkID"), r.p("StudentID"));
            if (sub == null) {
                sub = db.add("homeworksubmission", "SubmissionID", "HomeworkID", r.p("HomeworkID"),
                        "StudentID", r.p("StudentID"), "TeacherRemarks", "");
            }
            sub.put("AttachmentUrl", r.p("AttachmentUrl"));
            sub.put("SubmittedOn", Store.now());
            return new Xml().row("Table", "Status", "1", "AppMessage", "Homework submitted.").toString();
        });
    }

    /** Posts of the student's (UserID's) class in the session, newest first; Date_ → that day only. */
    static List<Map<String, String>> posts(Store db, String table, String dateField, Req r) {
        Map<String, String> st = db.one("student", "StudentID", r.p("UserID"));
        String day = r.p("Date_").isEmpty() ? null : LocalDate.parse(r.p("Date_"), FILTER).toString();
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> p : db.t(table)) {
            if (st != null && p.get("ClassID").equals(st.get("ClassID")) && p.get("SessionID").equals(r.p("SessionID"))
                    && (day == null || p.get(dateField).equals(day))) {
                l.add(p);
            }
        }
        l.sort(Comparator.comparing((Map<String, String> p) -> p.get(dateField))
                .thenComparing(p -> p.get("CreatedDate")).reversed());
        return l;
    }

    static Map<String, String> submission(Store db, String homeworkId, String studentId) {
        for (Map<String, String> sub : db.where("homeworksubmission", "HomeworkID", homeworkId)) {
            if (sub.get("StudentID").equals(studentId)) {
                return sub;
            }
        }
        return null;
    }
}
