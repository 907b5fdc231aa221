// Part of the school server stand-in: signing in, the student's account, and the staff portal's
// sign-in pages.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AccountOps {
    /** Staff portal tokens: cookie value → StaffID. */
    static final Map<String, String> tokens = new HashMap<>();

    static void register(SchoolServer s) {
        Store db = s.db;
        s.op("getlogin", r -> {
            Map<String, String> login = db.one("login", "Username", r.p("username"));
            if (login == null || !login.get("Password").equals(r.p("Password"))) {
                return Xml.EMPTY;
            }
            if (!r.p("DeviceID").isEmpty() && !r.p("DeviceID").equals("null")) {
                login.put("DeviceID", r.p("DeviceID"));
            }
            login.put("LastSignIn", Store.now());
            Map<String, String> st = db.one("student", "StudentID", login.get("StudentID"));
            Map<String, String> school = db.t("school").get(0);
            Xml x = new Xml().row("Table", "LoginID", login.get("LoginID"), "ClassID", st.get("ClassID"),
                    "Username", login.get("Username"), "pwd", login.get("Password"),
                    "StudentName", st.get("StudentName"), "RollNo", st.get("RollNo"),
                    "ClassName", db.one("class", "ClassID", st.get("ClassID")).get("ClassName"),
                    "UserID", st.get("StudentID"), "SessionID", school.get("SessionID"),
                    "SchoolID", school.get("SchoolID"), "ImageURL", st.get("ImageURL"),
                    "NotificationCount", String.valueOf(unread(db, login)),
                    "PopupAppOfferMessage", school.get("PopupAppOfferMessage"), "MobileNo", st.get("MobileNo"));
            return x.rows("Table1", db.t("slide"), "ImageURL")
                    .row("Table2", "AboutSchool", school.get("AboutSchool")).toString();
        });
        s.op("updatepassword", r -> {
            Map<String, String> login = db.one("login", "Username", r.p("UserName"));
            if (login == null || !login.get("Password").equals(r.p("OldPassword"))) {
                return Xml.status("0");
            }
            login.put("Password", r.p("PassWOrd"));
            return Xml.status("2");
        });
        s.op("sendSMS", r -> send(db, r, "sms", "MobileNo"));
        s.op("sendEMAIL", r -> send(db, r, "email", "EmailID"));
        s.op("updatecontact", r -> {
            Map<String, String> st = db.one("student", "StudentID", r.p("StudentID"));
            if (st == null) {
                return Xml.status("0");
            }
            for (String field : new String[] {"MobileNo", "EmailID"}) {
                if (r.has(field)) {
                    st.put(field, r.p(field));
                }
            }
            return Xml.status("1");
        });
        s.op("gsibling", r -> {
            Map<String, String> me = db.one("student", "StudentID", r.p("StudentID"));
            Xml x = new Xml();
            if (me == null) {
                return x.toString();
            }
            for (Map<String, String> st : db.where("student", "FamilyID", me.get("FamilyID"))) {
                if (!st.get("StudentID").equals(me.get("StudentID"))) {
                    Map<String, String> login = db.one("login", "StudentID", st.get("StudentID"));
                    x.row("Table", "StudentID", st.get("StudentID"), "Name", st.get("StudentName"),
                            "RollNo", st.get("RollNo"), "UserName", login == null ? "" : login.get("Username"),
                            "Password", login == null ? "" : login.get("Password"));
                }
            }
            return x.toString();
        });
        s.op("gtNotification", r -> {
            String id = r.p("StudentID");
            List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> m : db.t("notification")) {
                if (m.get("StudentID").equals(id) || m.get("StudentID").equals("0")) {
                    list.add(m);
                }
            }
            list.sort(Comparator.comparing((Map<String, String> m) -> m.get("CreateDate")).reversed());
            for (Map<String, String> login : db.where("login", "StudentID", id)) {
                login.put("LastNotifyRead", Store.now());
            }
            Xml x = new Xml();
            for (Map<String, String> m : list) {
                x.row("Table", "Title", m.get("Title"), "Message", m.get("Message"),
                        "CreateDate", Store.shownTime(m.get("CreateDate")));
            }
            return x.toString();
        });
        s.page("/login", ex -> {
            if (ex.getRequestMethod().equals("POST")) {
                Map<String, String> f = SchoolServer.form(new String(SchoolServer.read(ex), StandardCharsets.UTF_8));
                Map<String, String> staff = db.one("staff", "Username", f.getOrDefault("username", ""));
                if (staff != null && staff.get("Password").equals(f.get("pwd"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, staff.get("StaffID"));
                    ex.getResponseHeaders().add("Set-Cookie", "staff=" + token + "; Path=/");
                    redirect(ex, "home");
                    return;
                }
                loginForm(ex, "<p>Invalid username or password.</p>");
            } else {
                loginForm(ex, "");
            }
        });
        s.page("/home", ex -> {
            String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            String staffId = null;
            for (String c : cookie.split(";\\s*")) {
                if (c.startsWith("staff=")) {
                    staffId = tokens.get(c.substring(6));
                }
            }
            if (staffId == null) {
                redirect(ex, "login");
                return;
            }
            Map<String, String> staff = db.one("staff", "StaffID", staffId);
            SchoolServer.html(ex, "Home", "<h1>Welcome, " + Xml.esc(staff.get("Name")) + "</h1>");
        });
    }

    /** Stores an outgoing message (an OTP) to each listed student's stored address; SMS are what gtSMS lists. */
    static String send(Store db, Req r, String table, String addressField) {
        Map<String, String> sender = db.one("login", "LoginID", r.p("CreatedBy"));
        for (String id : r.p("StudentList").split(",")) {
            Map<String, String> st = db.one("student", "StudentID", id.trim());
            if (st != null) {
                db.add(table, "MessageID", "StudentID", st.get("StudentID"), addressField, st.get(addressField),
                        "Content", r.p("ContentText"),
                        "SentBy", sender == null ? r.p("CreatedBy") : sender.get("Username"), "SentOn", Store.now());
            }
        }
        return Xml.status("1");
    }

    /** The student's notifications (or everyone's) posted after its last read of the list. */
    static int unread(Store db, Map<String, String> login) {
        String read = login.getOrDefault("LastNotifyRead", "");
        int n = 0;
        for (Map<String, String> m : db.t("notification")) {
            if ((m.get("StudentID").equals(login.get("StudentID")) || m.get("StudentID").equals("0"))
                    && m.get("CreateDate").compareTo(read) > 0) {
                n++;
            }
        }
        return n;
    }

    static void loginForm(HttpExchange ex, String message) throws IOException {
        SchoolServer.html(ex, "Staff sign-in", message + "<form method=\"post\" action=\"login\">"
                + "<input name=\"username\"/><input name=\"pwd\" type=\"password\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form>");
    }

    static void redirect(HttpExchange ex, String path) throws IOException {
        ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + path);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }
}
