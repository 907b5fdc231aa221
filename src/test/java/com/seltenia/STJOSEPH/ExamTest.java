/*
 * Covers the report card link, the online exam flow and the answer sheet against the stub server.
 * The live-exam test walks ExamList, StartTest and ExamAttend, answering one choice and one
 * written question with an attached image, then checks the stored answers, the marks message and
 * that the time limit never submits twice. Other tests build ExamAttend directly through attend,
 * which starts it with an activity id and lets loading settle, and then check the time-limit
 * submission, failed uploads, cancelling on leave, a single-question test and a test that is not
 * live. The helpers find pager pages by their question number and read Aarav's stored answers.
 */
package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubserver.Store;

public class ExamTest extends AppTestBase {

    @Test
    public void termOpensTheStudentsReportCard() throws Exception {
        Examination exam = drawer(signIn(), R.id.nav_Examination, Examination.class);
        ListView lv = exam.findViewById(R.id.lvExaminationList);
        assertEquals(1, lv.getAdapter().getCount()); // the Annual term has no results yet
        View row = row(lv, 0);
        assertEquals("Half Yearly Examination", text(row, R.id.tvTermName));
        // The download button opens the report in a browser through an ACTION_VIEW intent instead
        // of starting an app screen.
        row.findViewById(R.id.ibDownload).performClick();
        Intent i = shadowOf(exam).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        String url = i.getData().toString();
        // The Params value joins key and value pairs with '~', and splits each key from its value
        // with the U+0152 character; the ids here are those of the signed-in student and session.
        assertEquals(Common.Url + "file/StudentReportPartialView/?Params=reportcard~Schoolid\u01521~SessionID\u01527"
                + "~StudentID\u0152101~termid\u01521~UserID\u0152201", url);
        // The report URL is fetched from the stub server, so the rendered report itself is
        // checked, not just the link. The totals row shows 254 marks of 300.
        String page = page(url);
        assertTrue(page, page.contains("Aarav Mehta") && page.contains("<td>Mathematics</td><td>91</td>")
                && page.contains("<th>254</th><th>300</th>"));
    }

    @Test
    public void liveExamIsAnsweredPageByPageSubmittedAndMarked() throws Exception {
        Dashboard dash = signIn();
        ExamList list = drawer(dash, R.id.nav_OnineExam, ExamList.class);
        View live = row(list.findViewById(R.id.lvExam_List), 0);
        assertEquals("Science", text(live, R.id.tvSubject));
        live.findViewById(R.id.btnStart).performClick();
        StartTest start = follow(list, StartTest.class);
        assertTrue(text(start.getWindow().getDecorView(), R.id.tvAboutExam).startsWith("Science, Unit Test 2"));
        click(start, R.id.btnStartExam);
        ExamAttend attend = follow(start, ExamAttend.class);

        // page(attend, 0) finds the pager child whose question text starts with "1. ", whatever
        // its child index is.
        assertEquals("1. Which gas do green plants take in for photosynthesis?", text(page(attend, 0), R.id.tvQuestion));
        page(attend, 0).findViewById(R.id.radioButton2).performClick(); // Carbon dioxide
        // With two questions, Save stays hidden on the first page and appears only after moving to
        // the last one.
        assertEquals(View.GONE, attend.findViewById(R.id.btnSave).getVisibility());
        click(attend, R.id.btnNaxt);
        assertEquals(View.VISIBLE, attend.findViewById(R.id.btnSave).getVisibility());
        View typed = page(attend, 1);
        EditText ans = typed.findViewById(R.id.etSubjectAns);
        ans.requestFocus();
        ans.setText("Cell wall, nucleus & chloroplasts");
        // The fake image lives in the app's cache directory; its four bytes are later compared
        // with the file stored on the server.
        File sketch = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cell_sketch.png");
        Files.write(sketch.toPath(), new byte[] {1, 2, 3, 4});
        typed.findViewById(R.id.biUploadPhot).performClick();
        // The image picker's intent is answered as if the user had chosen the sketch, so the
        // written answer gets an attachment.
        shadowOf(attend).receiveResult(shadowOf(attend).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(sketch)));

        // Save asks for confirmation; the positive button of the AlertDialog sends the answers,
        // and settle waits for the request to finish.
        click(attend, R.id.btnSave);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Dialog done = ShadowDialog.getLatestDialog();
        // The message reports 2 marks of 5 because only the choice question is marked on
        // submission; the written answer is left for the teacher.
        assertEquals("Hi,\nYour exam has been submitted successfully!!\nMarks so far: 2 of 5. Written answers are marked"
                + " by your teacher.", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        // Question 2 is the written one: its stored text and its image file name are checked.
        Map<String, String> written = answer("2");
        assertEquals("Cell wall, nucleus & chloroplasts", written.get("Ans"));
        // SubAnsImage holds the name the server stored the upload under, and the stored bytes must
        // equal the four written above.
        assertTrue(Arrays.equals(new byte[] {1, 2, 3, 4}, server.db.files.get(written.get("SubAnsImage"))));
        // The choice answer is stored as "2", the option picked with radioButton2.
        assertEquals("2", answer("1").get("Ans"));

        idle(Duration.ofMinutes(50)); // the time limit passes: no second submission
        // The same dialog is still the latest one, so no second submission result appeared once
        // the time limit passed.
        assertSame(done, ShadowDialog.getLatestDialog());
        ((AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the result dialog leads back to the Dashboard; reopening the exam list shows
        // the test completed with the marks given above.
        list = drawer(follow(attend, Dashboard.class), R.id.nav_OnineExam, ExamList.class);
        assertEquals("Completed. Obtain marks is 2", text(row(list.findViewById(R.id.lvExam_List), 0), R.id.tvStatus));
    }

    @Test
    public void completedExamShowsTheAnswerSheet() {
        // A classmate submitted the same test earlier, with other answers.
        server.db.add("student", "StudentID", "StudentName", "Kabir Rao", "ClassID", "12");
        // The classmate's attempt is inserted at the head of the table, before the seeded rows,
        // and its answer to question 3 differs from Aarav's, so the checks below show that Aarav's
        // own answers are shown.
        server.db.t("examattempt").add(0, new HashMap<>(Map.of("AttemptID", "2", "TestID", "42", "StudentID", "103",
                "Started", Store.now(), "Submitted", Store.now(), "Message", "")));
        server.db.add("examanswer", "AnswerID", "AttemptID", "2", "QuestionID", "3", "Ans", "5", "QuestionType", "1",
                "SubAnsImage", "", "Marks", "0");
        ExamList list = drawer(signIn(), R.id.nav_OnineExam, ExamList.class);
        ListView rows = list.findViewById(R.id.lvExam_List);
        // Passing the live row's view as convertView checks that the adapter resets the status
        // text and its width limit when a completed row reuses it.
        View done = rows.getAdapter().getView(1, row(rows, 0), rows); // the LIVE row's view, reused
        assertEquals("Completed. Obtain marks is 5", text(done, R.id.tvStatus));
        // Integer.MAX_VALUE is TextView's default maximum width, so any width limit set for the
        // live row must be cleared.
        assertEquals(Integer.MAX_VALUE, ((TextView) done.findViewById(R.id.tvStatus)).getMaxWidth());
        done.findViewById(R.id.btnStart).performClick();
        ShowAnswerPaper sheet = follow(list, ShowAnswerPaper.class);
        ListView lv = sheet.findViewById(R.id.lvAnsSheet_List);
        View choice = row(lv, 0);
        assertEquals("1. What is 15 percent of 200?", text(choice, R.id.tvQuestionName));
        assertEquals("Actual Ans: 30", text(choice, R.id.tvQuestionAns));
        assertEquals("Your Ans: 30", text(choice, R.id.tvStudentAns));
        assertEquals("2", text(choice, R.id.tvStudentMarks));
        View written = row(lv, 1);
        assertEquals("Your Ans: 3x = 20 - 5 = 15, so x = 5", text(written, R.id.tvStudentAns));
        assertEquals(View.VISIBLE, written.findViewById(R.id.imgQuestionAns).getVisibility());
        // Reusing the written-answer row, whose answer image is shown, for a question without
        // images must hide that image again.
        View reused = lv.getAdapter().getView(0, written, lv); // a question without images
        assertEquals(View.GONE, reused.findViewById(R.id.imgQuestionAns).getVisibility());
    }

    @Test
    public void examListsClosedWhileLoadingCloseTheirDialog() {
        signIn();
        // Each listed screen is closed while its loading dialog is showing, and the dialog must go
        // with it.
        closedWhileLoadingDialogGoes(Arrays.asList(ExamList.class, ShowAnswerPaper.class, Examination.class,
                StartTest.class, ExamAttend.class));
    }

    @Test
    public void timeLimitSubmitsWithTheAnswerTypedOnTheShownPage() {
        // Activity id "31" opens the live test whose attempt rows carry TestID 41 in the checks
        // below.
        ExamAttend attend = attend("31").get();
        click(attend, R.id.btnNaxt);
        EditText ans = page(attend, 1).findViewById(R.id.etSubjectAns);
        ans.requestFocus();
        ans.setText("Nucleus");
        String url = Common.Url;
        // The altered URL makes the save request fail; Url is restored before the time limit runs,
        // so the automatic submission reaches the stub server.
        Common.Url = url + "down/"; // a save that fails leaves the time limit in force
        submit(attend);
        // This toast shows that the failed save left the test open.
        assertEquals("Enter valid details?", ShadowToast.getTextOfLatestToast());
        Common.Url = url;
        // Forty-five minutes of main-looper time pass, long enough for the time-limit submission
        // to run.
        idle(Duration.ofMinutes(45));
        // The automatic submission took "Nucleus" from the edit field on the shown page, even
        // though no Save had succeeded.
        assertEquals("Nucleus", answer("2").get("Ans"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void attachmentNotUploadedKeepsTheTestOpenAndAJpegIsUploaded() throws Exception {
        ExamAttend attend = attend("31").get();
        click(attend, R.id.btnNaxt);
        // The picked file is deleted before the save, so the upload cannot read it. The attempt
        // must then stay unsubmitted, which the empty Submitted field confirms.
        attach(attend, "cell_sketch.png").delete(); // gone before the save
        submit(attend);
        assertEquals("Enter valid details?", ShadowToast.getTextOfLatestToast());
        assertEquals("", server.db.one("examattempt", "TestID", "41").get("Submitted"));

        // A second pick on the same page replaces the missing file; the name stored on the server
        // ends in .jpg even though the picked file ends in .jpeg.
        attach(attend, "cell_sketch.jpeg");
        submit(attend);
        String name = answer("2").get("SubAnsImage");
        assertTrue(name, name.endsWith(".jpg"));
        assertTrue(Arrays.equals(new byte[] {1, 2, 3, 4}, server.db.files.get(name)));
    }

    @Test
    public void leavingTheExamCancelsTheTimeLimit() {
        ActivityController<ExamAttend> c = attend("31");
        // Destroying the activity before the limit must cancel it: fifty minutes later the attempt
        // is still unsubmitted.
        c.pause().stop().destroy();
        idle(Duration.ofMinutes(50));
        assertEquals("", server.db.one("examattempt", "TestID", "41").get("Submitted"));
    }

    @Test
    public void singleQuestionShowsSubmitAtOnce() {
        // Removing question 2 leaves the test with one question, so its only page is also its
        // last.
        server.db.t("examquestion").removeIf(q -> q.get("QuestionID").equals("2"));
        ExamAttend attend = attend("31").get();
        assertEquals(View.VISIBLE, attend.findViewById(R.id.btnSave).getVisibility());
        assertEquals(View.GONE, attend.findViewById(R.id.btnNaxt).getVisibility());
    }

    @Test
    public void examNotLiveShowsNoRecordsPage() {
        ExamAttend attend = attend("33").get(); // upcoming
        // The test that is not live gets a single placeholder page and no Save button.
        assertEquals("1. No Records.", text(page(attend, 0), R.id.tvQuestion));
        assertEquals(View.GONE, attend.findViewById(R.id.btnSave).getVisibility());
    }

    /**
     * Builds ExamAttend directly with an "activityid" extra, skipping ExamList and StartTest;
     * signIn runs first so the screen starts as the signed-in student.
     */
    private ActivityController<ExamAttend> attend(String activityId) {
        signIn();
        ActivityController<ExamAttend> c = Robolectric.buildActivity(ExamAttend.class,
                new Intent(RuntimeEnvironment.getApplication(), ExamAttend.class).putExtra("activityid", activityId)).setup();
        // Loading must finish before callers look for pages or buttons.
        settle();
        return c;
    }

    /** Attaches a new file of that name to the typed answer on the shown page. */
    private File attach(ExamAttend a, String name) throws Exception {
        File f = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.write(f.toPath(), new byte[] {1, 2, 3, 4});
        // The upload button is taken from the current pager item, so the file is attached to the
        // answer on the page the student sees.
        page(a, a.mViewPager.getCurrentItem()).findViewById(R.id.biUploadPhot).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return f;
    }

    private void submit(ExamAttend a) {
        // Clicks Save and confirms the dialog, then settle lets the save request and its result
        // finish.
        click(a, R.id.btnSave);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void idle(Duration d) {
        // idleFor advances the main looper's clock and runs tasks that fall due in that span, such
        // as a time limit; settle then completes any work they started.
        shadowOf(Looper.getMainLooper()).idleFor(d);
        settle();
    }

    private View row(ListView lv, int pos) {
        // A null convertView makes the adapter inflate a fresh row view.
        return lv.getAdapter().getView(pos, null, lv);
    }

    /** The ViewPager page of the question at pos (numbered pos + 1 on screen). */
    private View page(ExamAttend a, int pos) {
        ViewPager vp = a.findViewById(R.id.questioner);
        // A ViewPager's child order need not follow page positions, and only pages near the
        // current one are attached, so the page is matched by its "n. " prefix.
        for (int i = 0; i < vp.getChildCount(); i++) {
            if (text(vp.getChildAt(i), R.id.tvQuestion).startsWith((pos + 1) + ". ")) {
                return vp.getChildAt(i);
            }
        }
        // An AssertionError here means that no attached page carries that question number.
        throw new AssertionError("no page " + pos);
    }

    /** Aarav's stored answer to a question of the live test. */
    private Map<String, String> answer(String questionId) {
        Map<String, String> a = server.db.one("examanswer", "QuestionID", questionId);
        assertNotNull("no answer to " + questionId, a);
        // The answer must belong to an attempt of student 101, so a classmate's answer to the same
        // question cannot satisfy the checks.
        assertEquals("101", server.db.one("examattempt", "AttemptID", a.get("AttemptID")).get("StudentID"));
        return a;
    }
}
