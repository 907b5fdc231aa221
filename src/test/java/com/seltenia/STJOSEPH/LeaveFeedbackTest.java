/*
 * Exercises the leave list, the add_leave form used for both new and edited leave, the
 * ReplyMessages thread and the AddFeedBack form, all against server.db. Small helpers send a date
 * into a field, feed the form a document whose path cannot be resolved, and delete the first leave
 * with confirmation. The tests combine these with AppTestBase helpers. Failure cases either call
 * server.stop() or pick an empty file. They then check the toast, that no further screen started,
 * that typed text stayed, and through sent() that no request of that kind went out.
 */
package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.Store;

public class LeaveFeedbackTest extends AppTestBase {

    private long sent(String op) {
        // Only requests whose text starts with op followed by "~" are counted, so
        // sent("addfeedback") counts "addfeedback~…" but not a longer op that shares the prefix,
        // such as "addfeedbackx~…".
        return server.requests.stream().filter(s -> s.startsWith(op + "~")).count();
    }
    /** Focuses a date field and applies the day in the date dialog it opens. */
    private void pickDate(add_leave a, int fieldId, LocalDate day) {
        a.findViewById(fieldId).requestFocus();
        pickDate(day);
    }

    private Leave leave() {
        return drawer(signIn(), R.id.nav_Leave, Leave.class);
    }

    /** Taps the upload button and answers the chooser with a document whose path can't be had. */
    private void pickUnresolvable(Activity a) {
        click(a, R.id.biUpload);
        // The chooser intent the upload button started is answered with RESULT_OK and a
        // downloads-provider content URI.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/7")));
        // The helper asserts the refusal toast itself. Used after a good pick(), it lets callers
        // check that the refused document leaves the earlier attachment in place.
        assertEquals("Cannot upload file to server", ShadowToast.getTextOfLatestToast());
    }

    /** Deletes the first row, confirmed; the row's view. */
    private View deleteFirstRow(Leave leave) {
        View first = row(leave, R.id.lvleave, 0);
        first.findViewById(R.id.ibDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The view is returned because callers inspect it after the delete, including as a
        // convertView.
        return first;
    }

    @Test
    public void leaveListDeleteDownloadAndMessages() {
        Leave leave = leave();
        assertEquals(2, rowCount(leave, R.id.lvleave));
        // The pending leave, LeaveID 2, is expected in row 0. It supplies the date range, the
        // creation time and the reason text the row shows.
        Map<String, String> pending = server.db.one("leave", "LeaveID", "2");
        View first = row(leave, R.id.lvleave, 0);
        // tvName joins the two shown dates with " to ", and tvCategory reads "<reason> is
        // <status>.".
        assertEquals(Store.shown(pending.get("DateFrom")) + " to " + Store.shown(pending.get("DateTo")), text(first, R.id.tvName));
        assertEquals("Family function is Pending.", text(first, R.id.tvCategory));
        assertEquals("Requested on " + Store.shownTime(pending.get("PostDate")) + ".", text(first, R.id.tvCreatedDetails));
        // The pending row has no download, and the approved row below has no delete, but it does
        // have a download.
        assertEquals(View.GONE, first.findViewById(R.id.ibDownload).getVisibility());
        View second = row(leave, R.id.lvleave, 1);
        assertEquals("Sick leave is Approved.", text(second, R.id.tvCategory));
        assertEquals(View.GONE, second.findViewById(R.id.ibDelete).getVisibility());
        assertEquals(Common.FileUrl + "leave_medical_note.pdf", download(second.findViewById(R.id.ibDownload)));

        second.findViewById(R.id.ibReply).performClick();
        // Reply on the approved row passes leaveid "1", which ties row 1 to LeaveID 1.
        assertEquals("1", shadowOf(leave).getNextStartedActivity().getStringExtra("leaveid"));
        // The approved row's view, reused for the pending row, offers edit again.
        ListView list = leave.findViewById(R.id.lvleave);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, second, list).findViewById(R.id.ibEdit).getVisibility());

        first.findViewById(R.id.ibDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The confirmed delete removes LeaveID 2 from the db, and the list drops to the single
        // approved row.
        assertNull(server.db.one("leave", "LeaveID", "2"));
        assertEquals(1, rowCount(leave, R.id.lvleave));
        assertEquals("Sick leave is Approved.", text(row(leave, R.id.lvleave, 0), R.id.tvCategory));
    }

    @Test
    public void deletingTheLastLeaveShowsNoRecordsInItsReusedRow() {
        // With LeaveID 1 removed before the screen opens, only the pending leave is listed, so
        // deleting it empties the list.
        server.db.t("leave").remove(server.db.one("leave", "LeaveID", "1"));
        Leave leave = leave();
        ListView list = leave.findViewById(R.id.lvleave);
        View deleted = deleteFirstRow(leave);
        // The deleted row's own view is hidden.
        assertEquals(View.GONE, deleted.getVisibility());

        // Asking for position 0 again with that hidden view as convertView must make it visible.
        // It must then show "No Recrods." with an empty category, not the deleted leave.
        View reused = list.getAdapter().getView(0, deleted, list);
        assertEquals(View.VISIBLE, reused.getVisibility());
        assertEquals("No Recrods.", text(reused, R.id.tvName));
        assertEquals("", text(reused, R.id.tvCategory));
    }

    @Test
    public void leaveScreensShowTheFailureWhenTheServerCannotBeReached() throws Exception {
        Leave leave = leave();
        click(leave, R.id.fab);
        add_leave add = follow(leave, add_leave.class);
        ((Spinner) add.findViewById(R.id.spLeaveReason)).setSelection(1);
        pickDate(add, R.id.etToDate, LocalDate.now());
        pickDate(add, R.id.etFromDate, LocalDate.now());
        ((EditText) add.findViewById(R.id.tvContent)).setText("Fever.");
        server.stop();
        // With the server stopped, saving must show the failure toast, start nothing, and keep the
        // typed reason.
        click(add, R.id.btnSave);
        assertEquals("Enter valid details?", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(add).getNextStartedActivity());
        assertEquals("Fever.", text(add.getWindow().getDecorView(), R.id.tvContent));
        pick(add, "certificate.pdf", "fever".getBytes());
        click(add, R.id.btnSave);
        // With the server still stopped, a save that carries a non-empty attachment ends in the
        // attachment-format toast instead.
        assertEquals("This attachement is not in good format...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(add).getNextStartedActivity());

        // The form that can't load its leave and reasons is not left behind its progress dialog.
        click(leave, R.id.fab);
        follow(leave, add_leave.class);
        // The latest dialog belongs to the second add_leave, which could not load while the server
        // was stopped.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A failed delete changes the list's rows and tells the list, so it shows no stale rows.
        boolean[] told = {false};
        ((ListView) leave.findViewById(R.id.lvleave)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        // The server is still stopped here, so this delete fails.
        deleteFirstRow(leave);
        assertTrue(told[0]);
    }

    @Test
    public void leaveScreensClosedWhileLoadingCloseTheirDialog() {
        signIn();
        // All three leave screens go through the shared closed-while-loading check.
        closedWhileLoadingDialogGoes(Arrays.asList(Leave.class, add_leave.class, ReplyMessages.class));
    }

    @Test
    public void newLeaveIsSavedAndListed() {
        Leave leave = leave();
        click(leave, R.id.fab);
        add_leave add = follow(leave, add_leave.class);
        Spinner reasons = add.findViewById(R.id.spLeaveReason);
        // Three reasons are offered, and index 2 is the one listed later as "Medical appointment".
        assertEquals(3, reasons.getCount());
        reasons.setSelection(2);
        // The leave starts ten days ahead and ends a day later. The db stores both dates as
        // LocalDate.toString() text, for example "2030-01-10" and "2030-01-11".
        LocalDate from = LocalDate.now().plusDays(10);
        pickDate(add, R.id.etToDate, from.plusDays(1));
        pickDate(add, R.id.etFromDate, from);
        ((EditText) add.findViewById(R.id.tvContent)).setText("Eye check-up.");
        click(add, R.id.btnSave);
        assertEquals("Saved Successfully!!!", ShadowToast.getTextOfLatestToast());

        // The saved leave is found through its ReaonsforLeave column, which holds the typed text.
        Map<String, String> saved = server.db.one("leave", "ReaonsforLeave", "Eye check-up.");
        assertEquals(from.toString(), saved.get("DateFrom"));
        assertEquals(from.plusDays(1).toString(), saved.get("DateTo"));
        // A leave saved without an attachment stores an empty AttachmentUrl.
        assertEquals("", saved.get("AttachmentUrl"));
        Leave again = follow(add, Leave.class);
        assertEquals(3, rowCount(again, R.id.lvleave));
        // The new leave is listed first of the three rows, shown as pending.
        assertEquals("Medical appointment is Pending.", text(row(again, R.id.lvleave, 0), R.id.tvCategory));
    }

    @Test
    public void editedLeaveKeepsItsNewTextAndAttachment() throws Exception {
        Leave leave = leave();
        row(leave, R.id.lvleave, 0).findViewById(R.id.ibEdit).performClick();
        add_leave edit = follow(leave, add_leave.class);
        Map<String, String> leave2 = server.db.one("leave", "LeaveID", "2");
        // Editing row 0, which is LeaveID 2, fills the form with that leave's stored DateFrom and
        // selects its reason.
        assertEquals(leave2.get("DateFrom"), ((EditText) edit.findViewById(R.id.etFromDate)).getText().toString());
        assertEquals("Family function", ((Spinner) edit.findViewById(R.id.spLeaveReason)).getSelectedItem());
        ((EditText) edit.findViewById(R.id.tvContent)).setText("Wedding of my cousin.");
        pick(edit, "invitation.jpeg", new byte[] {1, 2, 3});
        // After the refused document, the earlier three-byte jpeg is still the attachment that
        // gets saved.
        pickUnresolvable(edit);
        click(edit, R.id.btnSave);

        assertEquals("Wedding of my cousin.", leave2.get("ReaonsforLeave"));
        assertArrayEquals(new byte[] {1, 2, 3}, server.db.files.get(leave2.get("AttachmentUrl")));
        View listed = row(follow(edit, Leave.class), R.id.lvleave, 0);
        // In the reopened list, tvType_ shows the new reason text, and the download button appears
        // now that an attachment exists.
        assertEquals("Wedding of my cousin.", text(listed, R.id.tvType_));
        assertEquals(View.VISIBLE, listed.findViewById(R.id.ibDownload).getVisibility());
    }

    @Test
    public void leaveWithoutTextSendsNothing() {
        Leave leave = leave();
        click(leave, R.id.fab);
        add_leave add = follow(leave, add_leave.class);
        pickDate(add, R.id.etToDate, LocalDate.now());
        pickDate(add, R.id.etFromDate, LocalDate.now());
        click(add, R.id.btnSave);
        // With dates set but no text, saving sends no "updateleave" request and opens no screen.
        assertEquals(0, sent("updateleave"));
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void leaveMessagesShowTheThreadAndPostAReply() {
        Leave leave = leave();
        row(leave, R.id.lvleave, 1).findViewById(R.id.ibReply).performClick();
        ReplyMessages rm = follow(leave, ReplyMessages.class);
        // The thread for LeaveID 1 has two remarks. The first is credited to the student and the
        // second to the teacher, each with its shown post time.
        assertEquals(2, rowCount(rm, R.id.lvReplyMessage));
        Map<String, String> first = server.db.one("leaveremark", "RemarkID", "1");
        View row = row(rm, R.id.lvReplyMessage, 0);
        assertEquals(first.get("Remark"), text(row, R.id.tvRemarks));
        assertEquals("Posted by Aarav Mehta on " + Store.shownTime(first.get("PostDate")) + ".", text(row, R.id.tvOther));
        assertEquals("Posted by Mrs. Anita Rao on " + Store.shownTime(server.db.one("leaveremark", "RemarkID", "2").get("PostDate")) + ".",
                text(row(rm, R.id.lvReplyMessage, 1), R.id.tvOther));

        int toasts = ShadowToast.shownToastCount();
        ((EditText) rm.findViewById(R.id.etReply)).setText("Thank you.");
        click(rm, R.id.ibReplyM);
        // The posted reply appears as a third row without the screen being reopened. It is stored
        // under LoginID 201, the login the sign-in helper uses.
        assertEquals(3, rowCount(rm, R.id.lvReplyMessage));
        assertEquals("Thank you.", text(row(rm, R.id.lvReplyMessage, 2), R.id.tvRemarks));
        assertEquals("201", server.db.one("leaveremark", "Remark", "Thank you.").get("LoginID"));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void feedbackIsSavedWithAndWithoutAnAttachment() throws Exception {
        AddFeedBack fb = drawer(signIn(), R.id.nav_AddFeedback, AddFeedBack.class);
        ((EditText) fb.findViewById(R.id.etSubject)).setText("Bus timing");
        ((EditText) fb.findViewById(R.id.etContent)).setText("The bus comes late.");
        click(fb, R.id.btnSave);
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
        // A successful save clears the subject field.
        assertEquals("", text(fb.getWindow().getDecorView(), R.id.etSubject));

        ((EditText) fb.findViewById(R.id.etSubject)).setText("Library");
        ((EditText) fb.findViewById(R.id.etContent)).setText("Please add more books.");
        pick(fb, "booklist.jpeg", "list".getBytes());
        pickUnresolvable(fb);
        // The refused pick on the line above must not replace the jpeg already attached.
        click(fb, R.id.btnSave);

        List<Map<String, String>> saved = server.db.t("feedback");
        assertEquals(2, saved.size());
        // Rows are stored in save order. The first has an empty Attachments value and CreatedID
        // 201, while the second's Attachments key finds the four bytes of "list" in
        // server.db.files.
        assertEquals("The bus comes late.", saved.get(0).get("FeedBackMessage"));
        assertEquals("", saved.get(0).get("Attachments"));
        assertEquals("201", saved.get(0).get("CreatedID"));
        assertEquals("Library", saved.get(1).get("FeedBackSubject"));
        assertArrayEquals("list".getBytes(), server.db.files.get(saved.get(1).get("Attachments")));
    }

    @Test
    public void feedbackWithEmptyFieldOrRefusedFileSendsNothing() throws Exception {
        AddFeedBack fb = drawer(signIn(), R.id.nav_AddFeedback, AddFeedBack.class);
        ((EditText) fb.findViewById(R.id.etSubject)).setText("Bus timing");
        click(fb, R.id.btnSave);
        // With only a subject filled in, no "addfeedback" request is sent.
        assertEquals(0, sent("addfeedback"));

        ((EditText) fb.findViewById(R.id.etContent)).setText("The bus comes late.");
        pick(fb, "empty.pdf", new byte[0]);
        click(fb, R.id.btnSave);
        assertEquals("This attachement is not in good format...", ShadowToast.getTextOfLatestToast());
        // An empty file is refused before sending, so the feedback table stays empty.
        assertEquals(0, sent("addfeedback"));
        assertTrue(server.db.t("feedback").isEmpty());
    }

    @Test
    public void feedbackIsKeptWhenTheServerCannotBeReached() throws Exception {
        AddFeedBack fb = drawer(signIn(), R.id.nav_AddFeedback, AddFeedBack.class);
        ((EditText) fb.findViewById(R.id.etSubject)).setText("Bus timing");
        ((EditText) fb.findViewById(R.id.etContent)).setText("The bus comes late.");
        server.stop();
        click(fb, R.id.btnSave);
        // Unreachable server: the failure toast shows and the typed content is kept.
        assertEquals("Enter valid details?", ShadowToast.getTextOfLatestToast());
        assertEquals("The bus comes late.", text(fb.getWindow().getDecorView(), R.id.etContent));

        pick(fb, "timetable.pdf", "bus".getBytes());
        click(fb, R.id.btnSave);
        // With an attachment as well, the format toast shows instead, and the content is still
        // kept.
        assertEquals("This attachement is not in good format...", ShadowToast.getTextOfLatestToast());
        assertEquals("The bus comes late.", text(fb.getWindow().getDecorView(), R.id.etContent));
    }
}
