/*
 * Drives the homework and class-work screens against the records in server.db. It checks what
 * their list rows show, what their buttons start, and what happens once server.stop() has been
 * called. Each test signs in and opens a screen from the drawer through AppTestBase helpers.
 * Expected text is built from the same db rows, with Store.shown and Store.shownTime producing the
 * displayed dates and times. The upload tests go from a homework row to UploadHomework and, where
 * the save succeeds, back to HomeWork. They check the submission row and the stored file bytes as
 * well as the toast.
 */
package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;

import stubserver.Store;

public class HomeworkTest extends AppTestBase {

    private HomeWork homework() {
        return drawer(signIn(), R.id.nav_Homework, HomeWork.class);
    }

    @Test
    public void homeworkListDateAttachmentsAndRemarks() {
        HomeWork hw = homework();
        assertEquals(2, rowCount(hw, R.id.lvHomeworkList));
        // The expected date, message and creation time for row 0 all come from the NoticeBoardID 1
        // record, so the test relies on that record being listed first.
        Map<String, String> maths = server.db.one("homework", "NoticeBoardID", "1");
        View first = row(hw, R.id.lvHomeworkList, 0);
        assertEquals(Store.shown(maths.get("HomeWorkDate")), text(first, R.id.tvNoticeBoradeName));
        assertEquals("Mathematics", text(first, R.id.tvSubject));
        assertEquals(maths.get("ContentText"), text(first, R.id.tvMessage));
        assertEquals("Posted By Mrs. Anita Rao on " + Store.shownTime(maths.get("CreatedDate")), text(first, R.id.tvCreatedDetails));
        // Row 0 is expected to offer upload and hide remarks, and row 1 the reverse, so each
        // visibility choice is seen both ways.
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvUploadHomeWork).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.tvTeacherRemarks).getVisibility());

        View second = row(hw, R.id.lvHomeworkList, 1);
        assertEquals(View.GONE, second.findViewById(R.id.tvUploadHomeWork).getVisibility());
        // The remarks link opens a dialog, and the remark text is read from its
        // android.R.id.message view.
        second.findViewById(R.id.tvTeacherRemarks).performClick();
        assertEquals("Well written; check the spelling.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

        first.findViewById(R.id.ibDownload).performClick();
        // The attachment dialog is read only after settle(), and it is expected to hold two rows
        // in its tbDetails table.
        settle();
        TableLayout files = ShadowDialog.getLatestDialog().findViewById(R.id.tbDetails);
        assertEquals(2, files.getChildCount());
        ((TableRow) files.getChildAt(0)).getChildAt(0).performClick();
        // Tapping the first cell of the first row starts a view whose data is Common.FileUrl
        // followed by the file name, as in Common.FileUrl + "hw_fractions_sheet.pdf".
        assertEquals(Common.FileUrl + "hw_fractions_sheet.pdf", shadowOf(hw).getNextStartedActivity().getDataString());
        // Opening a file must leave both list rows in place.
        assertEquals(2, rowCount(hw, R.id.lvHomeworkList));

        // Yesterday's date narrows the list to the one English row.
        searchDate(hw, LocalDate.now().minusDays(1));
        assertEquals(1, rowCount(hw, R.id.lvHomeworkList));
        assertEquals("English", text(row(hw, R.id.lvHomeworkList, 0), R.id.tvSubject));
        server.stop(); // a date search that fails empties the list and the list shows that
        searchDate(hw, LocalDate.now());
        // The ListView's own count is read here, so an adapter that still held the earlier rows
        // would fail.
        assertEquals(0, ((ListView) hw.findViewById(R.id.lvHomeworkList)).getCount());
    }

    @Test
    public void uploadedHomeworkShowsAsSubmitted() throws Exception {
        HomeWork hw = homework();
        row(hw, R.id.lvHomeworkList, 0).findViewById(R.id.tvUploadHomeWork).performClick();
        UploadHomework up = follow(hw, UploadHomework.class);
        byte[] content = "my answers".getBytes();
        // The file named answers.pdf holds the ten bytes of "my answers".
        pick(up, "answers.pdf", content);
        click(up, R.id.btnSave);
        assertEquals("Homework submitted.", ShadowToast.getTextOfLatestToast());

        // The submission for HomeworkID 1 is stored with student 101, and the attachment's bytes
        // are kept in server.db.files under its AttachmentUrl.
        Map<String, String> sub = server.db.one("homeworksubmission", "HomeworkID", "1");
        assertEquals("101", sub.get("StudentID"));
        assertArrayEquals(content, server.db.files.get(sub.get("AttachmentUrl")));
        // Masking with FLAG_ACTIVITY_CLEAR_TOP checks that this flag is set, whatever other flags
        // the intent also carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(up).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        HomeWork again = follow(up, HomeWork.class);
        // Once a submission exists for the homework, the reopened list hides its upload link.
        assertEquals(View.GONE, row(again, R.id.lvHomeworkList, 0).findViewById(R.id.tvUploadHomeWork).getVisibility());
    }

    @Test
    public void refusedUploadShowsItsMessageAndSavesNothing() throws Exception {
        HomeWork hw = homework();
        row(hw, R.id.lvHomeworkList, 0).findViewById(R.id.tvUploadHomeWork).performClick();
        UploadHomework up = follow(hw, UploadHomework.class);
        // A zero-byte file is expected to be refused with a toast.
        pick(up, "answers.pdf", new byte[0]);
        click(up, R.id.btnSave);
        assertEquals("This attachement is not in good format...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(up).getNextStartedActivity());
        // No request starting with "submithomework" may reach the server, so the refusal happens
        // before anything is sent.
        assertTrue(server.requests.stream().noneMatch(s -> s.startsWith("submithomework")));
    }

    @Test
    public void submissionWithoutFileShowsTheServersReason() {
        HomeWork hw = homework();
        row(hw, R.id.lvHomeworkList, 0).findViewById(R.id.tvUploadHomeWork).performClick();
        UploadHomework up = follow(hw, UploadHomework.class);
        click(up, R.id.btnSave);
        assertEquals("Please attach your homework file.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(up).getNextStartedActivity());
        // The failed save leaves no submission row for HomeworkID 1.
        assertNull(server.db.one("homeworksubmission", "HomeworkID", "1"));
    }

    @Test
    public void recycledHomeworkRowDropsTheOtherRowsRemarks() {
        HomeWork hw = homework();
        ListView lv = hw.findViewById(R.id.lvHomeworkList);
        // Row 1's view, which shows remarks, is passed back as the convertView for row 0. This
        // checks that the adapter sets remarks to GONE for a row without them instead of keeping
        // the recycled state.
        View reused = lv.getAdapter().getView(0, lv.getAdapter().getView(1, null, lv), lv);
        assertEquals(View.GONE, reused.findViewById(R.id.tvTeacherRemarks).getVisibility());
    }

    @Test
    public void classWorkListDateAndDownload() {
        class_work cw = drawer(signIn(), R.id.nav_Classwork, class_work.class);
        assertEquals(2, rowCount(cw, R.id.lvclass_workList));
        View first = row(cw, R.id.lvclass_workList, 0);
        // In class work the date field holds the label "Class Work".
        assertEquals("Class Work", text(first, R.id.tvNoticeBoradeName));
        assertEquals("Mathematics", text(first, R.id.tvSubject));
        ListView lv = cw.findViewById(R.id.lvclass_workList);
        assertEquals(View.GONE, lv.getAdapter().getView(1, first, lv).findViewById(R.id.ibDownload).getVisibility());

        assertEquals(Common.FileUrl + "cw_fraction_notes.pdf", download(row(cw, R.id.lvclass_workList, 0).findViewById(R.id.ibDownload)));

        // A search two days back leaves only the Geography row.
        searchDate(cw, LocalDate.now().minusDays(2));
        assertEquals(1, rowCount(cw, R.id.lvclass_workList));
        assertEquals("Geography", text(row(cw, R.id.lvclass_workList, 0), R.id.tvSubject));
        server.stop(); // a date search that fails empties the list and the list shows that
        searchDate(cw, LocalDate.now());
        // The failed search shows the same "Enter valid details?" toast that the leave and
        // feedback forms use.
        assertEquals("Enter valid details?", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lv.getCount());
    }

    @Test
    public void homeworkScreensClosedWhileLoadingCloseTheirDialog() {
        signIn();
        // Both class-work screens go through the shared closed-while-loading check.
        closedWhileLoadingDialogGoes(Arrays.asList(HomeWork.class, class_work.class));
    }
}
