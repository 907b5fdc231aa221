/*
 * Checks the fee and library screens against rows seeded in the stub server's store. Expected rows
 * are built from that store, and dates are shown through Store.shown, so the assertions follow the
 * seeded data rather than fixed dates. The helpers flatten list rows, TableLayout detail tables
 * and book rows into '|'-joined strings. They also drive the book search dialog and watch adapters
 * for change notices while the server is stopped.
 */
package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Store;

/** Fee history, the online fee page, issued books and book availability. */
public class FeesLibraryTest extends AppTestBase {

    @Test
    public void feeHistoryShowsReceiptsAndTheirHeadsAndMonths() {
        FeeHistory fh = drawer(signIn(), R.id.nav_FeeHistory, FeeHistory.class);
        ListView lv = fh.findViewById(R.id.lvFeeHistoryList);
        // Receipt 1 paid Apr-Jun (4500 + 1200 + 2000, less 500); receipt 2 Jul-Sep (5700) and the 200 left.
        assertEquals(Arrays.asList(
                day("feereceipt", "CollectFeePaymentID", "1", "ReceiptDate") + "|0|7700|500|0|7200|7000|200|Receipt 1041, paid in cash",
                day("feereceipt", "CollectFeePaymentID", "2", "ReceiptDate") + "|200|5700|0|100|6000|6000|0|Receipt 1187, paid online"),
                rows(lv, R.id.tvDate, R.id.tvPrevbalance, R.id.tvFee, R.id.tvConcession, R.id.tvFine, R.id.tvTotal,
                        R.id.tvPaid, R.id.tvBalance, R.id.tvCreatedDetails));

        // A fresh row view is used so that its click listeners can be triggered directly.
        View first = lv.getAdapter().getView(0, null, lv);
        first.findViewById(R.id.tvFeeHead).performClick();
        settle();
        // Tapping the fee head fills the shared details table with each head and its amount for
        // receipt 1, which add up to the 7700 above.
        assertEquals(Arrays.asList("Tuition Fee|Rs. 4500", "Transport Fee|Rs. 1200", "Annual Charges|Rs. 2000"), table(fh.tbDetails));
        first.findViewById(R.id.tvFeeCycle).performClick();
        settle();
        // Tapping the fee cycle replaces the previous contents of the same table, leaving only the
        // months paid.
        assertEquals(Arrays.asList("Apr-Jun"), table(fh.tbDetails));
    }

    @Test
    public void feeAndLibraryScreensClosedWhileLoadingCloseTheirDialog() {
        signIn();
        closedWhileLoadingDialogGoes(Arrays.asList(FeeHistory.class, IssuedBook.class, CheckBookAvailability.class));
    }

    @Test
    public void feeBalanceLoadsThePayPageOfTheSignedInStudent() throws Exception {
        Dashboard dash = signIn();
        FeeDueList fd = drawer(dash, R.id.nav_FeeBalance, FeeDueList.class);
        String url = shadowOf(fd.webView).getLastLoadedUrl();
        // The pay page is loaded in a WebView with the stored username and password as query
        // parameters.
        assertEquals(Common.Url + "login/PayOnlineFee?&username=aarav&pwd=pass123", url);

        String page = page(url);
        assertTrue(page, page.contains("Fee dues of Aarav Mehta"));
        // The dues are Oct-Dec and Jan-Mar at 5700 each, 11400 in all; Apr-Jun and Jul-Sep were
        // paid by the two receipts, so the next check expects them to be absent.
        assertTrue(page, page.contains("<td>Oct-Dec</td><td>5700</td>") && page.contains("<td>Jan-Mar</td><td>5700</td>"));
        assertTrue(page, page.contains("<th>Total</th><th>11400</th>"));
        assertFalse(page, page.contains("Apr-Jun") || page.contains("Jul-Sep"));

        // After a change to a password with '&', which ChangePassword accepts, the page still signs in.
        server.db.one("login", "LoginID", "201").put("Password", "Sun&Moon7");
        // The stored password is changed both on the server and in the app's preference file, so
        // the next load must use the new one.
        RuntimeEnvironment.getApplication().getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE)
                .edit().putString("pwd", "Sun&Moon7").commit();
        url = shadowOf(drawer(dash, R.id.nav_FeeBalance, FeeDueList.class).webView).getLastLoadedUrl();
        // '&' must be sent as %26, otherwise the password would be cut at '&' and the rest read as
        // a new parameter.
        assertEquals(Common.Url + "login/PayOnlineFee?&username=aarav&pwd=Sun%26Moon7", url);
        assertTrue(page(url).contains("Fee dues of Aarav Mehta"));
    }

    @Test
    public void feePageFileFieldGetsThePickedFile() {
        FeeDueList fd = drawer(signIn(), R.id.nav_FeeBalance, FeeDueList.class);
        List<Uri> given = new ArrayList<>();
        // onShowFileChooser must return true to accept the request; the callback gathers the Uris
        // the page is given.
        assertTrue(shadowOf(fd.webView).getWebChromeClient().onShowFileChooser(fd.webView, uris -> given.addAll(Arrays.asList(uris)), null));
        Uri receipt = Uri.parse("content://com.android.providers.downloads.documents/document/12");
        // The picker's result is delivered to the activity, which must hand the chosen Uri to the
        // waiting callback.
        shadowOf(fd).receiveResult(shadowOf(fd).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(receipt));
        assertEquals(Arrays.asList(receipt), given);
    }

    @Test
    public void issuedBooksListAndMonthDialog() {
        IssuedBook ib = drawer(signIn(), R.id.nav_IssuedBook, IssuedBook.class);
        ListView lv = ib.findViewById(R.id.lvIssuedBook);
        // Book 2 is out 14 days past its due date, book 3 came back 5 days late: 2 a day.
        List<String[]> issues = Arrays.asList(
                new String[] {"1", "Wings of Fire||||Hardback copy"},
                new String[] {"2", "The Jungle Book|||28|"},
                new String[] {"3", "Malgudi Days||" + day("bookissue", "IssueID", "3", "ReceivedDate") + "|10|Returned with a torn cover"});
        assertEquals(issueRows(issues, null), rows(lv, R.id.tvTitle, R.id.tvIssedDate, R.id.tvReceivedDate, R.id.tvFineAmount, R.id.tvDescription));

        // The value from applyOtherMonth is taken as a month offset from now; Store.yearOf
        // supplies the year to pair with that month number.
        int m = YearMonth.now().plusMonths(applyOtherMonth(ib)).getMonthValue();
        assertEquals(issueRows(issues, YearMonth.of(Store.yearOf(m), m)),
                rows(lv, R.id.tvTitle, R.id.tvIssedDate, R.id.tvReceivedDate, R.id.tvFineAmount, R.id.tvDescription));
    }

    @Test
    public void bookAvailabilityListSearchAndNextAvailability() {
        CheckBookAvailability cb = drawer(signIn(), R.id.nav_CheckBookAvailability, CheckBookAvailability.class);
        ListView lv = cb.findViewById(R.id.lvBookAvailable);
        assertEquals(Arrays.asList(
                "Wings of Fire|Total Books : 3|Issued : 2|Available : 1|0",
                "The Jungle Book|Total Books : 2|Issued : 1|Available : 1|0",
                "Malgudi Days|Total Books : 4|Issued : 0|Available : 4|8",
                "Fire and Ice Poems|Total Books : 1|Issued : 0|Available : 1|8"), books(lv));

        search(cb, "fIRe");
        assertEquals(Arrays.asList(
                "Wings of Fire|Total Books : 3|Issued : 2|Available : 1|0",
                "Fire and Ice Poems|Total Books : 1|Issued : 0|Available : 1|8"), books(lv));

        // Next availability for Wings of Fire, with 2 copies issued, lists the due dates of issues
        // 4 and 1, one copy each.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvNextAvailability).performClick();
        settle();
        assertEquals(Arrays.asList(day("bookissue", "IssueID", "4", "DueDate") + "|1",
                day("bookissue", "IssueID", "1", "DueDate") + "|1"), table(cb.tbDetails));
    }

    @Test
    public void libraryListsAreToldOfTheirChangeWhenTheServerCannotBeReached() {
        Dashboard dash = signIn();
        IssuedBook ib = drawer(dash, R.id.nav_IssuedBook, IssuedBook.class);
        CheckBookAvailability cb = drawer(dash, R.id.nav_CheckBookAvailability, CheckBookAvailability.class);
        boolean[] issuedTold = told(ib.findViewById(R.id.lvIssuedBook));
        boolean[] booksTold = told(cb.findViewById(R.id.lvBookAvailable));
        // With the server stopped, the month change and the search both fail, yet each list's
        // adapter must still report a change.
        server.stop();
        applyOtherMonth(ib);
        search(cb, "Fire");
        assertTrue(issuedTold[0]);
        assertTrue(booksTold[0]);
    }

    @Test
    public void bookSearchWithoutMatchShowsNoRecords() {
        CheckBookAvailability cb = drawer(signIn(), R.id.nav_CheckBookAvailability, CheckBookAvailability.class);
        search(cb, "Atlas");
        // "No Recrods." is the text the screen shows, spelled as it is, and the next-availability
        // row is gone (8).
        assertEquals(Arrays.asList("No Recrods.||||8"), books(cb.findViewById(R.id.lvBookAvailable)));
    }

    // ---- helpers ----

    /** A flag set when the list's adapter tells it of a change. */
    private boolean[] told(ListView lv) {
        boolean[] told = {false};
        // notifyDataSetChanged on the adapter calls onChanged, which sets the flag.
        lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        return told;
    }

    private void search(CheckBookAvailability cb, String name) {
        click(cb, R.id.fab);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txtName)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Book rows with the next-availability row's visibility (0 shown, 8 gone). */
    private List<String> books(ListView lv) {
        List<String> l = new ArrayList<>();
        int i = 0;
        for (String row : rows(lv, R.id.tvTitle, R.id.tvTotalBook, R.id.tvIssued, R.id.tvAvailable)) {
            // A fresh view for each position gives the next-availability row's visibility:
            // View.VISIBLE is 0 and View.GONE is 8.
            l.add(row + "|" + lv.getAdapter().getView(i++, null, lv).findViewById(R.id.tablerow3).getVisibility());
        }
        return l;
    }

    /** The seeded issues (IssueID, row with the issued date left out), newest first, of a month if given. */
    private List<String> issueRows(List<String[]> issues, YearMonth ym) {
        List<String> l = new ArrayList<>();
        for (String[] issue : issues) {
            String on = server.db.one("bookissue", "IssueID", issue[0]).get("IssuedDate");
            // A null month keeps every issue; otherwise only issues whose issued date falls in
            // that year and month are kept.
            if (ym == null || YearMonth.from(LocalDate.parse(on)).equals(ym)) {
                // The date goes after the title's first '|': "Wings of Fire||||Hardback copy"
                // becomes "Wings of Fire|<date>|||Hardback copy", matching the title, issued,
                // received, fine and description columns.
                l.add(issue[1].replaceFirst("\\|", "|" + Store.shown(on)));
            }
        }
        // A month without issues expects a single row that holds only "No Recrods." in the
        // description column.
        return l.isEmpty() ? Arrays.asList("||||No Recrods.") : l;
    }

    private String day(String table, String idField, String id, String field) {
        // Store.shown turns the stored value into the form it is compared with on screen.
        return Store.shown(server.db.one(table, idField, id).get(field));
    }

    private List<String> table(TableLayout t) {
        List<String> l = new ArrayList<>();
        // Every table row is a ViewGroup whose children are TextViews; each row's cells are joined
        // with '|'.
        for (int i = 0; i < t.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) t.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                cells.add(((TextView) row.getChildAt(j)).getText().toString());
            }
            l.add(String.join("|", cells));
        }
        return l;
    }

}
