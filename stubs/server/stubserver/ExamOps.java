// Part of the school server stand-in: report cards (exam terms and the report card page) and online
// exams (the list, the instructions, the paper, saving and marking the answers, the answer sheet).
// The TestID handed to the app is the student's AttemptID, so the save and the answer sheet find that attempt.
package stubserver;

import java.io.StringReader;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ExamOps {
    static void register(SchoolServer s) {
        Store db = s.db;
        s.op("getdesign", r -> {
            List<Map<String, String>> terms = new ArrayList<>();
            for (Map<String, String> t : db.where("examterm", "ClassID", r.p("PageSize"))) {
                if (t.get("SessionID").equals(r.p("SessionID")) && db.one("termmark", "TermID", t.get("TermID")) != null) {
                    terms.add(t);
                }
            }
            return new Xml().rows("Table", terms, "TermID", "TermName").toString();
        });
        s.page("/file/StudentReportPartialView/", ex -> {
            Req r = new Req(SchoolServer.form(String.valueOf(ex.getRequestURI().getRawQuery())).getOrDefault("Params", ""));
            Map<String, String> login = db.one("login", "LoginID", r.p("UserID"));
            Map<String, String> st = db.one("student", "StudentID", r.p("StudentID"));
            Map<String, String> term = db.one("examterm", "TermID", r.p("termid"));
            if (login == null || st == null || term == null || !login.get("StudentID").equals(st.get("StudentID"))
                    || !term.get("SessionID").equals(r.p("SessionID"))) {
                SchoolServer.html(ex, "Report card", "<p>This report card is not available.</p>");
                return;
            }
            StringBuilder b = new StringBuilder("<h1>" + Xml.esc(st.get("StudentName")) + "</h1><p>"
                    + Xml.esc(db.one("class", "ClassID", st.get("ClassID")).get("ClassName")) + ", "
                    + Xml.esc(term.get("TermName")) + "</p><table><tr><th>Subject</th><th>Marks</th><th>Out of</th></tr>");
            int got = 0, max = 0;
            for (Map<String, String> m : db.where("termmark", "TermID", term.get("TermID"))) {
                if (m.get("StudentID").equals(st.get("StudentID"))) {
                    b.append("<tr><td>").append(Xml.esc(m.get("Subject"))).append("</td><td>").append(m.get("Marks"))
                            .append("</td><td>").append(m.get("MaxMarks")).append("</td></tr>");
                    got += Integer.parseInt(m.get("Marks"));
                    max += Integer.parseInt(m.get("MaxMarks"));
                }
            }
            SchoolServer.html(ex, "Report card", b + "<tr><th>Total</th><th>" + got + "</th><th>" + max + "</th></tr></table>");
        });
        s.op("gtonexam", r -> {
            Xml x = new Xml();
            String sid = r.p("OnlineAssExamSubID");
            for (Map<String, String> e : exams(db, r.p("ClassID"), r.p("SessionID"))) {
                String status = status(db, e, sid);
                Map<String, String> a = attempt(db, e.get("TestID"), sid);
                x.row("Table", "ActivityID", e.get("ActivityID"), "ExamType", e.get("ExamType"),
                        "SubjectMasterName", e.get("SubjectMasterName"),
                        "ExamTime", Store.shownTime(e.get("Start")) + " (" + e.get("Duration") + " min)", "Status_", status,
                        "ObtMarks", String.valueOf(obtained(db, a)), "TestID", a == null ? "0" : a.get("AttemptID"),
                        "AllowtoAnsSheet", status.equals("Completed") ? e.get("AllowtoAnsSheet") : "0");
            }
            return x.toString();
        });
        s.op("spGetOnlineAssExamSubList", r -> {
            Map<String, String> live = null;
            for (Map<String, String> e : exams(db, r.p("ClassID"), r.p("SessionID"))) {
                if (status(db, e, r.p("OnlineAssExamSubID")).equals("LIVE")
                        && (live == null || e.get("Start").compareTo(live.get("Start")) < 0)) {
                    live = e;
                }
            }
            return new Xml().row("Table", "ExamInstruction", live == null
                    ? "No online exam is open for your class now." : live.get("ExamInstruction")).toString();
        });
        s.op("attexam", r -> r.p("Operation").equals("-20") ? save(db, r) : load(db, r));
        s.op("getcmpExamli", r -> {
            Map<String, String> a = db.one("examattempt", "AttemptID", r.p("TestID"));
            Map<String, String> e = a == null ? null : db.one("onlineexam", "TestID", a.get("TestID"));
            if (e == null || a.get("Submitted").isEmpty() || !e.get("ActivityID").equals(r.p("SubjectID"))
                    || !e.get("ClassID").equals(r.p("ClassID"))) {
                return Xml.EMPTY;
            }
            Xml x = new Xml();
            int n = 0;
            for (Map<String, String> q : db.where("examquestion", "TestID", e.get("TestID"))) {
                Map<String, String> ans = answer(db, a.get("AttemptID"), q.get("QuestionID"));
                String correct = q.get("ModelAnswer"), given = ans.getOrDefault("Ans", ""), opImage = "";
                if (q.get("QuestionType").equals("1")) {
                    for (Map<String, String> o : db.where("examoption", "QuestionID", q.get("QuestionID"))) {
                        if (o.get("Correct").equals("1")) {
                            correct = o.get("OptionName");
                        }
                    }
                    Map<String, String> chosen = db.one("examoption", "OptionID", given);
                    given = chosen == null ? "" : chosen.get("OptionName");
                    opImage = chosen == null ? "" : chosen.get("ImageURL");
                }
                x.row("Table", "QuestionNo", String.valueOf(++n), "QuestionName", q.get("QuestionName"),
                        "CorrectAns", correct, "StudentAns", given, "MARKS", ans.getOrDefault("Marks", "0"),
                        "ImageURL", q.get("ImageURL"), "OpImageURL", opImage, "SubAnsImage", ans.getOrDefault("SubAnsImage", ""));
            }
            return x.toString();
        });
    }

    /** The paper of a LIVE exam; the student's first load starts the clock. */
    static String load(Store db, Req r) {
        Map<String, String> e = db.one("onlineexam", "ActivityID", r.p("ActivityID"));
        Map<String, String> st = db.one("student", "StudentID", r.p("StudentID"));
        if (e == null || st == null || !e.get("ClassID").equals(st.get("ClassID"))
                || !e.get("SessionID").equals(r.p("SessionID")) || !status(db, e, r.p("StudentID")).equals("LIVE")) {
            return Xml.EMPTY;
        }
        Map<String, String> a = begin(db, e.get("TestID"), r.p("StudentID"));
        LocalDateTime now = LocalDateTime.now();
        long left = Math.min(Integer.parseInt(e.get("Duration"))
                        - Duration.between(LocalDateTime.parse(a.get("Started"), Store.ISO_MIN), now).toMinutes(),
                Duration.between(now, LocalDateTime.parse(e.get("End"), Store.ISO_MIN)).toMinutes());
        List<Map<String, String>> qs = db.where("examquestion", "TestID", e.get("TestID"));
        List<Map<String, String>> os = new ArrayList<>();
        for (Map<String, String> q : qs) {
            os.addAll(db.where("examoption", "QuestionID", q.get("QuestionID")));
        }
        return new Xml().row("Table", "TestID", a.get("AttemptID"), "StartTime", String.valueOf(Math.max(0, left)))
                .rows("Table1", qs, "QuestionID", "QuestionName", "QuestionType", "ImageURL")
                .rows("Table2", os, "OptionID", "OptionName", "ImageURL", "QuestionID", "OptionNumber").toString();
    }

    /** Stores and marks the answers of the attempt once; a repeat save sends the same message. */
    static String save(Store db, Req r) throws java.io.IOException {
        Map<String, String> a = db.one("examattempt", "AttemptID", r.p("TestID"));
        Map<String, String> e = a == null ? null : db.one("onlineexam", "TestID", a.get("TestID"));
        if (e == null || !a.get("StudentID").equals(r.p("StudentID")) || !e.get("SessionID").equals(r.p("SessionID"))) {
            return Xml.EMPTY;
        }
        if (a.get("Submitted").isEmpty()) {
            NodeList rows;
            try {
                rows = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(r.p("XML")))).getDocumentElement()
                        .getElementsByTagName("StudentOnlineTestTable");
            } catch (Exception ex) {
                throw new java.io.IOException(ex);
            }
            int got = 0, max = 0;
            for (Map<String, String> q : db.where("examquestion", "TestID", e.get("TestID"))) {
                max += Integer.parseInt(q.get("Marks"));
                for (int i = 0; i < rows.getLength(); i++) {
                    Element row = (Element) rows.item(i);
                    if (!field(row, "QuestionID").equals(q.get("QuestionID"))) {
                        continue;
                    }
                    Map<String, String> o = db.one("examoption", "OptionID", field(row, "Ans"));
                    boolean right = q.get("QuestionType").equals("1") && o != null
                            && o.get("QuestionID").equals(q.get("QuestionID")) && o.get("Correct").equals("1");
                    got += right ? Integer.parseInt(q.get("Marks")) : 0;
                    db.add("examanswer", "AnswerID", "AttemptID", a.get("AttemptID"), "QuestionID", q.get("QuestionID"),
                            "Ans", field(row, "Ans"), "QuestionType", field(row, "QuestionType"),
                            "SubAnsImage", field(row, "SubAnsImage"), "Marks", right ? q.get("Marks") : "0");
                }
            }
            a.put("Submitted", Store.now());
            a.put("Message", "Marks so far: " + got + " of " + max + ". Written answers are marked by your teacher.");
        }
        return new Xml().row("Table", "AppMessage", a.get("Message")).toString();
    }

    static String field(Element row, String name) {
        NodeList l = row.getElementsByTagName(name);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent();
    }

    static List<Map<String, String>> exams(Store db, String classId, String sessionId) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> e : db.where("onlineexam", "ClassID", classId)) {
            if (e.get("SessionID").equals(sessionId)) {
                l.add(e);
            }
        }
        return l;
    }

    /** Completed once submitted; else by the exam's window: Upcoming, LIVE or Missed. */
    static String status(Store db, Map<String, String> e, String studentId) {
        Map<String, String> a = attempt(db, e.get("TestID"), studentId);
        if (a != null && !a.get("Submitted").isEmpty()) {
            return "Completed";
        }
        String now = Store.now();
        return now.compareTo(e.get("Start")) < 0 ? "Upcoming" : now.compareTo(e.get("End")) < 0 ? "LIVE" : "Missed";
    }

    /** The student's attempt at a test, or null. */
    static Map<String, String> attempt(Store db, String testId, String studentId) {
        for (Map<String, String> a : db.where("examattempt", "TestID", testId)) {
            if (a.get("StudentID").equals(studentId)) {
                return a;
            }
        }
        return null;
    }

    /** The student's attempt, started now when there is none. */
    static Map<String, String> begin(Store db, String testId, String studentId) {
        Map<String, String> a = attempt(db, testId, studentId);
        return a != null ? a : db.add("examattempt", "AttemptID", "TestID", testId, "StudentID", studentId,
                "Started", Store.now(), "Submitted", "", "Message", "");
    }

    static Map<String, String> answer(Store db, String attemptId, String questionId) {
        for (Map<String, String> a : db.where("examanswer", "QuestionID", questionId)) {
            if (a.get("AttemptID").equals(attemptId)) {
                return a;
            }
        }
        return new HashMap<>();
    }

    static int obtained(Store db, Map<String, String> attempt) {
        int n = 0;
        for (Map<String, String> a : db.where("examanswer", "AttemptID", attempt == null ? "" : attempt.get("AttemptID"))) {
            n += Integer.parseInt(a.get("Marks"));
        }
        return n;
    }
}
