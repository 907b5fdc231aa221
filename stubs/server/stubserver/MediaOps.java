// Part of the school server stand-in: photo gallery, time table, live classes and tutorials.
package stubserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaOps {
    private static final String[] TYPE_NAMES = {"", "Video", "Youtube Video Link", "Image", "Music File", "File"};

    static void register(SchoolServer s) {
        Store db = s.db;
        s.op("getfolder", r -> {
            Xml x = new Xml();
            for (Map<String, String> album : db.where("album", "SchoolID", r.p("schoolid"))) {
                List<Map<String, String>> photos = db.where("photo", "FolderID", album.get("FolderID"));
                x.row("Table", "FolderID", album.get("FolderID"), "FolderName", album.get("FolderName"),
                        "Image", photos.isEmpty() ? "" : photos.get(0).get("ImgURL"));
            }
            return x.toString();
        });
        s.op("galerilst", r -> {
            Map<String, String> album = db.one("album", "FolderID", r.p("FolderID"));
            if (album == null || !album.get("SchoolID").equals(r.p("schoolid"))) {
                return Xml.EMPTY;
            }
            return new Xml().rows("Table", db.where("photo", "FolderID", r.p("FolderID")), "ImgName", "imgDesc", "ImgURL").toString();
        });
        s.op("getTimeDwn", r -> {
            Xml x = new Xml();
            for (Map<String, String> t : db.where("timetable", "ClassID", r.p("ClassSectionID"))) {
                if (t.get("SessionID").equals(r.p("SessionID")) && t.get("SchoolID").equals(r.p("SchoolID"))) {
                    x.row("Table", "URL", t.get("URL"));
                }
            }
            return x.toString().equals(Xml.EMPTY) ? new Xml().row("Table", "URL", "").toString() : x.toString();
        });
        s.op("vidcls", r -> {
            Map<String, String> student = studentOf(db, r.p("LoginID"));
            Xml x = new Xml();
            if (student == null) {
                return x.toString();
            }
            List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> m : db.where("meeting", "ClassID", student.get("ClassID"))) {
                if (m.get("SessionID").equals(r.p("SessionID")) && m.get("SchoolID").equals(r.p("schoolid"))) {
                    list.add(m);
                }
            }
            list.sort(Comparator.comparing(m -> m.get("Start")));
            for (Map<String, String> m : list) {
                LocalDateTime start = LocalDateTime.parse(m.get("Start"), Store.ISO_MIN);
                x.row("Table", "MeetingPKID", m.get("MeetingPKID"), "TopicBannerName", m.get("TopicBannerName"),
                        "StaffName", db.one("staff", "StaffID", m.get("StaffID")).get("Name"),
                        "StartDate", Store.shown(m.get("Start")),
                        "StartTime", start.format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)),
                        "MeetingDuration", m.get("MeetingDuration"), "Status_", status(m), "CreateTime", m.get("CreateTime"));
            }
            return x.toString();
        });
        // The join: Params = SchoolID Œ MeetingPKID Œ CreateTime Œ SessionID Œ LoginID Œ 3 Œ ClassID.
        s.page("/api/other/", ex -> {
            String q = String.valueOf(ex.getRequestURI().getQuery()); // percent-decoded (UTF-8)
            q = q.startsWith("Params=") ? q.substring(7) : q;
            String[] p = q.split("\u0152", -1);
            String link = "closed";
            synchronized (db) {
                Map<String, String> m = p.length < 7 ? null : db.one("meeting", "MeetingPKID", p[1]);
                if (m != null && m.get("SchoolID").equals(p[0]) && m.get("CreateTime").equals(p[2])
                        && m.get("SessionID").equals(p[3]) && m.get("ClassID").equals(p[6])
                        && status(m).equals("progress")) {
                    link = m.get("Link");
                    db.add("meetingjoin", "JoinID", "MeetingPKID", p[1], "LoginID", p[4], "JoinTime", Store.now());
                }
            }
            SchoolServer.reply(ex, 200, "[\"" + link + "\"]");
        });
        s.op("gfcvlist", r -> new Xml().rows("Table", db.t("course"), "CourseName", "FixCourseVideoID").toString());
        s.op("getFixSubCou", r -> r.p("GetType").equals("-11")
                ? new Xml().rows("Table", db.where("video", "FixSubCourseID", r.p("FixSubCourseID")), "SubCourseName", "URL").toString()
                : new Xml().rows("Table", db.where("subcourse", "FixCourseVideoID", r.p("SubjectID")), "SubCourseName", "FixSubCourseID").toString());
        s.op("getcategoryitem", r -> new Xml().rows("Table", db.where("category", "SchoolID", r.p("SchoolID")), "CategoryID", "CategoryName").toString());
        s.op("getlearningarea", r -> {
            Xml x = new Xml();
            for (Map<String, String> m : db.where("material", "CategoryID", r.p("CategoryID"))) {
                if (m.get("Type_").equals(r.p("Type_")) && m.get("ClassID").equals(r.p("PageNo"))
                        && m.get("SessionID").equals(r.p("SessionID")) && m.get("SchoolID").equals(r.p("SchoolID"))) {
                    x.row("Table", "Name", m.get("Name"),
                            "CategoryName", db.one("category", "CategoryID", m.get("CategoryID")).get("CategoryName"),
                            "TypeName", TYPE_NAMES[Integer.parseInt(m.get("Type_"))], "URL", m.get("URL"),
                            "UserName", db.one("staff", "StaffID", m.get("StaffID")).get("Name"),
                            "Date", Store.shown(m.get("Date")), "Type_", m.get("Type_"));
                }
            }
            return x.toString();
        });
    }

    static Map<String, String> studentOf(Store db, String loginId) {
        Map<String, String> login = db.one("login", "LoginID", loginId);
        return login == null ? null : db.one("student", "StudentID", login.get("StudentID"));
    }

    /** "progress" while start ≤ now < start + duration; before it "Scheduled", after it "Completed". */
    static String status(Map<String, String> m) {
        String now = Store.now();
        String end = LocalDateTime.parse(m.get("Start"), Store.ISO_MIN)
                .plusMinutes(Long.parseLong(m.get("MeetingDuration"))).format(Store.ISO_MIN);
        return now.compareTo(m.get("Start")) < 0 ? "Scheduled" : now.compareTo(end) < 0 ? "progress" : "Completed";
    }
}
