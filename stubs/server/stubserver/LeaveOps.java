// Part of the school server stand-in: leave requests, their messages, and feedback.
package stubserver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class LeaveOps {
    /** Dates as the app sends them: yyyy-M-d from the picker, or yyyy-MM-dd as loaded. */
    static final DateTimeFormatter SENT = DateTimeFormatter.ofPattern("yyyy-M-d");

    static void register(SchoolServer s) {
        Store db = s.db;
        s.op("getLeave", r -> {
            if (r.p("GetType").equals("-11")) {
                Xml x = new Xml();
                Map<String, String> leave = db.one("leave", "LeaveID", r.p("LeaveID"));
                if (leave != null) {
                    x.row("Table", "DateFrom", leave.get("DateFrom"), "DateTo", leave.get("DateTo"),
                            "ReaonsforLeave", leave.get("ReaonsforLeave"), "AttachmentUrl", leave.get("AttachmentUrl"),
                            "LeaveReason", leave.get("LeaveReason"));
                }
                return x.rows("Table1", db.t("leavereason"), "NameofReason", "LeaveReasonID").toString();
            }
            return list(db, r.p("CreatedBy"));
        });
        s.op("updateleave", r -> {
            String owner = r.p("CreatedID");
            Map<String, String> leave = db.one("leave", "LeaveID", r.p("LeaveID"));
            boolean own = leave != null && leave.get("CreatedID").equals(owner)
                    && leave.get("StatusA").equalsIgnoreCase("Pending");
            if (r.p("Operation").equals("-11")) {
                if (own) {
                    db.t("leave").remove(leave);
                }
            } else if ((r.p("LeaveID").isEmpty() || own)
                    && db.one("leavereason", "LeaveReasonID", r.p("LeaveReason")) != null) {
                Map<String, String> login = db.one("login", "LoginID", owner);
                if (leave == null) {
                    leave = db.add("leave", "LeaveID", "CreatedID", owner, "StudentID", login.get("StudentID"),
                            "SessionID", r.p("SessionID"), "StatusA", "Pending", "PostDate", Store.now());
                }
                leave.put("DateFrom", LocalDate.parse(r.p("DateFrom"), SENT).toString());
                leave.put("DateTo", LocalDate.parse(r.p("DateTo"), SENT).toString());
                leave.put("ReaonsforLeave", r.p("ReaonsforLeave"));
                leave.put("AttachmentUrl", r.p("AttachmentUrl"));
                leave.put("LeaveReason", r.p("LeaveReason"));
            }
            return list(db, owner);
        });
        s.op("getLeaveStatuhtoryList", r -> {
            List<Map<String, String>> remarks = db.where("leaveremark", "LeaveID", r.p("LeaveID"));
            remarks.sort(Comparator.comparing(m -> m.get("PostDate")));
            Xml x = new Xml();
            for (Map<String, String> m : remarks) {
                Map<String, String> login = db.one("login", "LoginID", m.get("LoginID"));
                Map<String, String> staff = db.one("staff", "StaffID", m.get("LoginID"));
                String name = login != null ? db.one("student", "StudentID", login.get("StudentID")).get("StudentName")
                        : staff != null ? staff.get("Name") : "";
                x.row("Table", "Remark", m.get("Remark"), "PostDate", Store.shownTime(m.get("PostDate")),
                        "Name", name, "LoginID", m.get("LoginID"));
            }
            return x.toString();
        });
        s.op("updatehistory", r -> {
            if (db.one("leave", "LeaveID", r.p("LeaveID")) == null || r.p("Remark").isEmpty()) {
                return Xml.status("0");
            }
            db.add("leaveremark", "RemarkID", "LeaveID", r.p("LeaveID"), "LoginID", r.p("UserID"),
                    "Remark", r.p("Remark"), "StatusID", r.p("StatusID"), "PostDate", Store.now());
            return Xml.status("1");
        });
        s.op("addfeedback", r -> {
            db.add("feedback", "FeedBackFormID", "FeedBackSubject", r.p("FeedBackSubject"),
                    "FeedBackMessage", r.p("FeedBackMessage"), "Attachments", r.p("Attachments"),
                    "CreatedID", r.p("CreatedID"), "SchoolID", r.p("SchoolID"), "CreatedDate", Store.now());
            return Xml.status("1");
        });
    }

    /** The leaves created by a login, newest first, as Leave lists them. */
    static String list(Store db, String loginId) {
        List<Map<String, String>> leaves = db.where("leave", "CreatedID", loginId);
        leaves.sort(Comparator.comparing((Map<String, String> l) -> l.get("PostDate")).reversed());
        Xml x = new Xml();
        for (Map<String, String> l : leaves) {
            String from = Store.shown(l.get("DateFrom")), to = Store.shown(l.get("DateTo"));
            x.row("Table", "LeaveID", l.get("LeaveID"), "LeaveDate", from.equals(to) ? from : from + " to " + to,
                    "ReaonsforLeave", l.get("ReaonsforLeave"), "AttachmentUrl", l.get("AttachmentUrl"),
                    "StatusA", l.get("StatusA"), "NameofReason",
                    db.one("leavereason", "LeaveReasonID", l.get("LeaveReason")).get("NameofReason"),
                    "PostDate", Store.shownTime(l.get("PostDate")));
        }
        return x.toString();
    }
}
