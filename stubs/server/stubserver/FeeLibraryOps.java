// Part of the school server stand-in: the requests of one area of the app:
// fee receipts, the online fee page, issued books and book availability.
package stubserver;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FeeLibraryOps {
    static void register(SchoolServer s) {
        Store db = s.db;
        s.op("feelists", r -> {
            Xml x = new Xml();
            if (r.p("GetType").equals("-10")) {
                Map<String, String> st = db.one("student", "StudentID", r.p("PayementReceivedFromID"));
                List<Map<String, String>> receipts = new ArrayList<>();
                for (Map<String, String> f : db.where("feereceipt", "StudentID", r.p("PayementReceivedFromID"))) {
                    if (f.get("SessionID").equals(r.p("SessionID"))) {
                        receipts.add(f);
                    }
                }
                receipts.sort(Comparator.comparing(f -> f.get("ReceiptDate")));
                int prev = 0;
                for (Map<String, String> f : receipts) {
                    int fee = sum(heads(db, st, f));
                    int concession = Integer.parseInt(f.get("Concession")), fine = Integer.parseInt(f.get("Fine"));
                    int payable = prev + fee - concession + fine, paid = Integer.parseInt(f.get("AmountPaid"));
                    x.row("Table", "CollectFeePaymentID", f.get("CollectFeePaymentID"),
                            "ReceiptDate", Store.shown(f.get("ReceiptDate")), "PrevFee", String.valueOf(prev),
                            "TotalFee", String.valueOf(fee), "TotalConcession", String.valueOf(concession),
                            "TotalFine", String.valueOf(fine), "AMountPayable", String.valueOf(payable),
                            "AmountPiad", String.valueOf(paid), "Balance", String.valueOf(payable - paid),
                            "Details", f.get("Details"));
                    prev = payable - paid;
                }
                return x.toString();
            }
            Map<String, String> f = db.one("feereceipt", "CollectFeePaymentID", r.p("CollectFeePaymentID"));
            if (f == null) {
                return x.toString();
            }
            if (r.p("GetType").equals("-11")) {
                Map<String, Integer> heads = heads(db, db.one("student", "StudentID", f.get("StudentID")), f);
                heads.forEach((name, amount) -> x.row("Table", "FeeHeadNameName", name,
                        "FeeHeadAmount", String.valueOf(amount)));
            } else {
                for (Map<String, String> c : paidCycles(db, f)) {
                    x.row("Table", "FeeCycleName", c.get("FeeCycleName"));
                }
            }
            return x.toString();
        });
        s.page("/login/PayOnlineFee", ex -> {
            Map<String, String> q = SchoolServer.form(String.valueOf(ex.getRequestURI().getRawQuery()));
            Map<String, String> login = db.one("login", "Username", q.getOrDefault("username", ""));
            if (login == null || !login.get("Password").equals(q.get("pwd"))) {
                SchoolServer.html(ex, "Pay fee online", "<h1>Invalid login</h1><p>The username or password is wrong.</p>");
                return;
            }
            Map<String, String> st = db.one("student", "StudentID", login.get("StudentID"));
            Map<String, String> school = db.t("school").get(0);
            List<Map<String, String>> paid = new ArrayList<>();
            int balance = 0;
            for (Map<String, String> f : db.where("feereceipt", "StudentID", st.get("StudentID"))) {
                if (f.get("SessionID").equals(school.get("SessionID"))) {
                    paid.addAll(paidCycles(db, f));
                    balance += sum(heads(db, st, f)) - Integer.parseInt(f.get("Concession")) + Integer.parseInt(f.get("Fine"))
                            - Integer.parseInt(f.get("AmountPaid"));
                }
            }
            StringBuilder rows = new StringBuilder();
            int total = balance;
            if (balance != 0) {
                rows.append("<tr><td>Previous balance</td><td>").append(balance).append("</td></tr>");
            }
            for (Map<String, String> c : db.where("feecycle", "SessionID", school.get("SessionID"))) {
                if (!paid.contains(c)) {
                    int due = sum(cycleFee(db, st, c));
                    total += due;
                    rows.append("<tr><td>").append(Xml.esc(c.get("FeeCycleName"))).append("</td><td>")
                            .append(due).append("</td></tr>");
                }
            }
            SchoolServer.html(ex, "Pay fee online", "<h1>Fee dues of " + Xml.esc(st.get("StudentName"))
                    + "</h1><table>" + rows + "<tr><th>Total</th><th>" + total + "</th></tr></table>");
        });
        s.op("getBookIssue", r -> {
            String session = db.t("school").get(0).get("SessionID");
            int month = r.i("PageNo");
            List<Map<String, String>> issues = new ArrayList<>();
            for (Map<String, String> b : db.where("bookissue", "StudentID", r.p("IssueToTypeID"))) {
                LocalDate on = LocalDate.parse(b.get("IssuedDate"));
                if (b.get("SessionID").equals(session) && (month == 0
                        || on.getMonthValue() == month && on.getYear() == Store.yearOf(month))) {
                    issues.add(b);
                }
            }
            issues.sort(Comparator.comparing((Map<String, String> b) -> b.get("IssuedDate")).reversed());
            int finePerDay = Integer.parseInt(db.t("library").get(0).get("FinePerDay"));
            Xml x = new Xml();
            for (Map<String, String> b : issues) {
                String back = b.get("ReceivedDate");
                long late = ChronoUnit.DAYS.between(LocalDate.parse(b.get("DueDate")),
                        back.isEmpty() ? LocalDate.now() : LocalDate.parse(back));
                x.row("Table", "TitleBook", db.one("book", "BookID", b.get("BookID")).get("BookName"),
                        "IssuedDate", Store.shown(b.get("IssuedDate")), "ReceivedDate", back.isEmpty() ? "" : Store.shown(back),
                        "FineAmount", late > 0 ? String.valueOf(late * finePerDay) : "", "Description", b.get("Description"));
            }
            return x.toString();
        });
        s.op("getBook", r -> {
            Xml x = new Xml();
            if (r.p("GetType").equals("3")) {
                Map<String, Integer> due = new TreeMap<>();
                for (Map<String, String> b : out(db, r.p("bookID"))) {
                    due.merge(b.get("DueDate"), 1, Integer::sum);
                }
                due.forEach((date, qty) -> x.row("Table", "ReceiveDate", Store.shown(date), "qty", String.valueOf(qty)));
                return x.toString();
            }
            String name = r.p("BookName").trim().toLowerCase();
            for (Map<String, String> b : db.t("book")) {
                if (b.get("BookName").toLowerCase().contains(name)) {
                    int issued = out(db, b.get("BookID")).size();
                    x.row("Table", "BookID", b.get("BookID"), "BookName", b.get("BookName"),
                            "TotalBooks", b.get("TotalBooks"), "Issued", String.valueOf(issued),
                            "Available", String.valueOf(Integer.parseInt(b.get("TotalBooks")) - issued));
                }
            }
            return x.toString();
        });
    }

    /** The fee heads a receipt paid, with their amounts: the heads of every cycle it paid. */
    static Map<String, Integer> heads(Store db, Map<String, String> st, Map<String, String> receipt) {
        Map<String, Integer> heads = new LinkedHashMap<>();
        for (Map<String, String> c : paidCycles(db, receipt)) {
            cycleFee(db, st, c).forEach((name, amount) -> heads.merge(name, amount, Integer::sum));
        }
        return heads;
    }

    /** The heads charged to the student's class for one cycle (a head without FeeCycleID: every cycle). */
    static Map<String, Integer> cycleFee(Store db, Map<String, String> st, Map<String, String> cycle) {
        Map<String, Integer> heads = new LinkedHashMap<>();
        for (Map<String, String> h : db.where("feehead", "ClassID", st.get("ClassID"))) {
            if (h.get("FeeCycleID").isEmpty() || h.get("FeeCycleID").equals(cycle.get("FeeCycleID"))) {
                heads.merge(h.get("FeeHeadName"), Integer.parseInt(h.get("Amount")), Integer::sum);
            }
        }
        return heads;
    }

    static int sum(Map<String, Integer> amounts) {
        return amounts.values().stream().mapToInt(Integer::intValue).sum();
    }

    static List<Map<String, String>> paidCycles(Store db, Map<String, String> receipt) {
        List<Map<String, String>> cycles = new ArrayList<>();
        for (Map<String, String> p : db.where("feepaid", "CollectFeePaymentID", receipt.get("CollectFeePaymentID"))) {
            cycles.add(db.one("feecycle", "FeeCycleID", p.get("FeeCycleID")));
        }
        return cycles;
    }

    /** The copies of a book that are out now. */
    static List<Map<String, String>> out(Store db, String bookId) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> b : db.where("bookissue", "BookID", bookId)) {
            if (b.get("ReceivedDate").isEmpty()) {
                l.add(b);
            }
        }
        return l;
    }
}
