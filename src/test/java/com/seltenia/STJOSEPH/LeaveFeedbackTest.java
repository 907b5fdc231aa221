package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import stubserver.Store;

public class LeaveFeedbackTest extends AppTestBase {

    private long sent(String op) {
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

    @Test
    public void leaveListDeleteDownloadAndMessages() {
        Leave lv = leave();
        assertEquals(2, rows(lv, R.id.lvleave));
        Map<String, String> pending = server.db.one("leave", "LeaveID", "2");
        View first = row(lv, R.id.lvleave, 0);
        assertEquals(Store.shown(pending.get("DateFrom")) + " to " + Store.shown(pending.get("DateTo")), text(first, R.id.tvName));
        assertEquals("Family function is Pending.", text(first, R.id.tvCategory));
        assertEquals("Requested on " + Store.shownTime(pending.get("PostDate")) + ".", text(first, R.id.tvCreatedDetails));
        assertEquals(View.GONE, first.findViewById(R.id.ibDownload).getVisibility());
        View second = row(lv, R.id.lvleave, 1);
        assertEquals("Sick leave is Approved.", text(second, R.id.tvCategory));
        assertEquals(View.GONE, second.findViewById(R.id.ibDelete).getVisibility());
        assertEquals(Common.FileUrl + "leave_medical_note.pdf", download(second.findViewById(R.id.ibDownload)));

        second.findViewById(R.id.ibReply).performClick();
        assertEquals("1", shadowOf(lv).getNextStartedActivity().getStringExtra("leaveid"));

        first.findViewById(R.id.ibDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(server.db.one("leave", "LeaveID", "2"));
        assertEquals(1, rows(lv, R.id.lvleave));
        assertEquals("Sick leave is Approved.", text(row(lv, R.id.lvleave, 0), R.id.tvCategory));
    }

    @Test
    public void newLeaveIsSavedAndListed() {
        Leave lv = leave();
        click(lv, R.id.fab);
        add_leave add = follow(lv, add_leave.class);
        Spinner reasons = add.findViewById(R.id.spLeaveReason);
        assertEquals(3, reasons.getCount());
        reasons.setSelection(2);
        LocalDate from = LocalDate.now().plusDays(10);
        pickDate(add, R.id.etToDate, from.plusDays(1));
        pickDate(add, R.id.etFromDate, from);
        ((EditText) add.findViewById(R.id.tvContent)).setText("Eye check-up.");
        click(add, R.id.btnSave);
        assertEquals("Saved Successfully!!!", ShadowToast.getTextOfLatestToast());

        Map<String, String> saved = server.db.one("leave", "ReaonsforLeave", "Eye check-up.");
        assertEquals(from.toString(), saved.get("DateFrom"));
        assertEquals(from.plusDays(1).toString(), saved.get("DateTo"));
        assertEquals("", saved.get("AttachmentUrl"));
        Leave again = follow(add, Leave.class);
        assertEquals(3, rows(again, R.id.lvleave));
        assertEquals("Medical appointment is Pending.", text(row(again, R.id.lvleave, 0), R.id.tvCategory));
    }

    @Test
    public void editedLeaveKeepsItsNewTextAndAttachment() throws Exception {
        Leave lv = leave();
        row(lv, R.id.lvleave, 0).findViewById(R.id.ibEdit).performClick();
        add_leave edit = follow(lv, add_leave.class);
        Map<String, String> leave2 = server.db.one("leave", "LeaveID", "2");
        assertEquals(leave2.get("DateFrom"), ((EditText) edit.findViewById(R.id.etFromDate)).getText().toString());
        assertEquals("Family function", ((Spinner) edit.findViewById(R.id.spLeaveReason)).getSelectedItem());
        ((EditText) edit.findViewById(R.id.tvContent)).setText("Wedding of my cousin.");
        pick(edit, "invitation.jpg", new byte[] {1, 2, 3});
        click(edit, R.id.btnSave);

        assertEquals("Wedding of my cousin.", leave2.get("ReaonsforLeave"));
        assertArrayEquals(new byte[] {1, 2, 3}, server.db.files.get(leave2.get("AttachmentUrl")));
        View listed = row(follow(edit, Leave.class), R.id.lvleave, 0);
        assertEquals("Wedding of my cousin.", text(listed, R.id.tvType_));
        assertEquals(View.VISIBLE, listed.findViewById(R.id.ibDownload).getVisibility());
    }

    @Test
    public void leaveWithoutTextSendsNothing() {
        Leave lv = leave();
        click(lv, R.id.fab);
        add_leave add = follow(lv, add_leave.class);
        pickDate(add, R.id.etToDate, LocalDate.now());
        pickDate(add, R.id.etFromDate, LocalDate.now());
        click(add, R.id.btnSave);
        assertEquals(0, sent("updateleave"));
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void leaveMessagesShowTheThreadAndPostAReply() {
        Leave lv = leave();
        row(lv, R.id.lvleave, 1).findViewById(R.id.ibReply).performClick();
        ReplyMessages rm = follow(lv, ReplyMessages.class);
        assertEquals(2, rows(rm, R.id.lvReplyMessage));
        Map<String, String> first = server.db.one("leaveremark", "RemarkID", "1");
        View row = row(rm, R.id.lvReplyMessage, 0);
        assertEquals(first.get("Remark"), text(row, R.id.tvRemarks));
        assertEquals("Posted by Aarav Mehta on " + Store.shownTime(first.get("PostDate")) + ".", text(row, R.id.tvOther));
        assertEquals("Posted by Mrs. Anita Rao on " + Store.shownTime(server.db.one("leaveremark", "RemarkID", "2").get("PostDate")) + ".",
                text(row(rm, R.id.lvReplyMessage, 1), R.id.tvOther));

        int toasts = ShadowToast.shownToastCount();
        ((EditText) rm.findViewById(R.id.etReply)).setText("Thank you.");
        click(rm, R.id.ibReplyM);
        assertEquals(3, rows(rm, R.id.lvReplyMessage));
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
        assertEquals("", text(fb.getWindow().getDecorView(), R.id.etSubject));

        ((EditText) fb.findViewById(R.id.etSubject)).setText("Library");
        ((EditText) fb.findViewById(R.id.etContent)).setText("Please add more books.");
        pick(fb, "booklist.pdf", "list".getBytes());
        click(fb, R.id.btnSave);

        List<Map<String, String>> saved = server.db.t("feedback");
        assertEquals(2, saved.size());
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
        assertEquals(0, sent("addfeedback"));

        ((EditText) fb.findViewById(R.id.etContent)).setText("The bus comes late.");
        pick(fb, "empty.pdf", new byte[0]);
        click(fb, R.id.btnSave);
        assertEquals("This attachement is not in good format...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent("addfeedback"));
        assertTrue(server.db.t("feedback").isEmpty());
    }
}
