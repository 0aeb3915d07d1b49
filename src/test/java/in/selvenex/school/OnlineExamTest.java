/*
 * Drives the online exam screens under Robolectric against the server that SignedInTestBase
 * starts, pressing real views and building each next activity from the intent the previous one
 * recorded. openList goes from the home screen to the exam list and checks its single row, and
 * openExam carries on into the exam screen. tap mixes option positions with view ids, and confirm
 * checks a dialog's title before pressing its positive button. One test answers, submits, reads
 * the marks back from the result screen and the server, then reopens the completed exam and
 * expects a refusal; the other two check the countdown's first value and that a revoked token
 * sends the list back home.
 */
package in.selvenex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.common.Gc;
import in.selvenex.school.schoolnew.onlineexam.OnlineExamList;
import in.selvenex.school.schoolnew.onlineexam.OnlineExamResult;
import in.selvenex.school.schoolnew.onlineexam.StartOnlineExam;

/** J12: a parent takes the seed's exam from the home screen; the server's marks; 403; the timer. */
public class OnlineExamTest extends SignedInTestBase {

    /**
     * Clicks the home screen's exam button, builds the list from the intent that click recorded,
     * and waits until the list holds exactly one row; row is that row's expected text, e.g.
     * "Science Quiz (Pending)" before submission and "Science Quiz (Completed)" after it.
     */
    private OnlineExamList openList(AdminNavigationDrawerNew home, String row) {
        home.findViewById(R.id.btn_online_exams).performClick();
        OnlineExamList list = start(OnlineExamList.class, shadowOf(home).getNextStartedActivity());
        ListView exams = list.findViewById(R.id.lv_online_exams);
        TestSupport.waitFor(() -> exams.getCount() == 1);
        assertEquals(row, exams.getItemAtPosition(0));
        return list;
    }

    private StartOnlineExam openExam(AdminNavigationDrawerNew home, String row) {
        OnlineExamList list = openList(home, row);
        // Tapping row 0 is expected to record the exam screen's intent, and that screen is built
        // from it here.
        shadowOf((ListView) list.findViewById(R.id.lv_online_exams)).performItemClick(0);
        return start(StartOnlineExam.class, shadowOf(list).getNextStartedActivity());
    }

    /**
     * Each value below 10 is taken as a child position in the answer container, and anything else
     * as a view id; generated resource ids are far above 10, so tap(exam, 1, R.id.nextQuestion)
     * ticks the second option and then moves on.
     */
    private static void tap(StartOnlineExam exam, int... ids) {
        for (int id : ids) {
            if (id < 10) ((LinearLayout) exam.findViewById(R.id.ll_checkboxes)).getChildAt(id).performClick();
            else exam.findViewById(id).performClick();
        }
    }

    /**
     * Takes the most recent dialog, asserts that its window shows the given title text, and
     * presses its positive button; this fails with a cast or null error if no appcompat dialog has
     * been shown.
     */
    private static void confirm(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ElibraryTest.shows(dialog.getWindow().getDecorView(), title));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void parentTakesTheExamAndSeesTheServersMarksAndCannotSubmitTwice() throws Exception {
        AdminNavigationDrawerNew home = start(AdminNavigationDrawerNew.class, signIn("parent1", "parent123"));
        StartOnlineExam exam = openExam(home, "Science Quiz (Pending)");
        TextView question = exam.findViewById(R.id.tv_test_question);
        assertEquals("Which planet is closest to the Sun?", question.getText().toString());
        // Q1 Mercury (right), Q2 Bat + Whale after a change of mind (right: sent "3,1"), Q3 False (wrong)
        tap(exam, 1, R.id.nextQuestion, 2, 1, 0, 1, R.id.nextQuestion, 1, R.id.prevQuestion);
        // After moving back from the third question, the serial label is expected to read "1-2"
        // again.
        assertEquals("1-2", ((TextView) exam.findViewById(R.id.tv_test_s_no)).getText().toString());
        // Two moves forward land on the fourth question, a text question whose answer container
        // holds a single EditText at position 0.
        tap(exam, R.id.nextQuestion, R.id.nextQuestion);
        EditText answer = (EditText) ((LinearLayout) exam.findViewById(R.id.ll_checkboxes)).getChildAt(0);
        // The answer field is made the screen's current focus before its text is set, as it would
        // be when a user types into it.
        shadowOf(exam).setCurrentFocus(answer);
        answer.setText("Carbon dioxide");
        // Pressing not-attempted on the last question is expected to bring up the dialog titled
        // all_questions_finished, which confirm accepts.
        tap(exam, R.id.notAttemptedQuestion);
        confirm(exam.getString(R.string.all_questions_finished));
        RecyclerView sections = exam.findViewById(R.id.rv_exam_sections);
        // The section list fills asynchronously; it is expected to show two sections, with three
        // answered questions in the first and one in the second.
        TestSupport.waitFor(() -> sections.getChildCount() == 2);
        assertEquals("3", ((TextView) sections.getChildAt(0).findViewById(R.id.section_completed_questions)).getText().toString());
        assertEquals("1", ((TextView) sections.getChildAt(1).findViewById(R.id.section_completed_questions)).getText().toString());
        tap(exam, R.id.btn_submit_exam);
        confirm(exam.getString(R.string.finish));
        // Once the finish dialog is accepted, the exam screen is expected to start the result
        // screen and finish; the lambda keeps the first non-null intent so that the result screen
        // can be built from it.
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(exam).getNextStartedActivity()) != null);
        assertTrue(exam.isFinishing());
        OnlineExamResult result = start(OnlineExamResult.class, next[0]);
        // Marks come from the server: of four questions, two are right, one is wrong and one typed
        // answer awaits evaluation, which gives 2 / 4, and the section line counts the three
        // marked answers, 2 of 3.
        assertEquals("Marks: 2 / 4", ((TextView) result.findViewById(R.id.tv_marks)).getText().toString());
        assertEquals("Correct: 2, wrong: 1, not attempted: 0, to be evaluated: 1", ((TextView) result.findViewById(R.id.tv_counts)).getText().toString());
        assertTrue(ElibraryTest.shows(result.getWindow().getDecorView(), "Section A (Science): 2 / 3 marks, 2 correct of 3 attempted"));
        // the typed text answer is kept by the server with the submission, to be evaluated
        HttpURLConnection exams = (HttpURLConnection) new URL(host() + "V5/onlineExam/onlineExams").openConnection();
        AdminNavigationDrawerNew.authHeaders(home).forEach(exams::setRequestProperty);
        assertTrue(new String(exams.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"answer\":\"Carbon dioxide\",\"status\":\"Attempted\""));

        // The same exam, now listed as Completed, is opened again and must end in the server's
        // refusal.
        StartOnlineExam again = openExam(home, "Science Quiz (Completed)");
        TestSupport.waitForNoSnackbar(); // the first screen's "completed" would hold the refusal in the queue
        tap(again, R.id.btn_submit_exam);
        // Pressing submit on this second screen brings up the dialog titled not_attempted_question
        // before any request is sent.
        confirm(again.getString(R.string.not_attempted_question));
        TestSupport.waitFor(() -> ElibraryTest.shows(again.getWindow().getDecorView(), "This exam has already been submitted"));
        // Advancing the main looper by three seconds runs the delayed work after the refusal
        // message, which is expected to close the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(again.isFinishing());
    }

    @Test
    public void timerCountsDownFromTheTimerOrTheDuration() {
        // Minimal exam JSON written with single quotes: examDuration and examTimer are filled in
        // for each case, and one section holds a single unanswered text question so that the
        // screen can build.
        String exam = "{'examDuration':'%s','examTimer':'%s','examSectionDetails':[{'sectionQuestions':"
                + "[{'qustion':'Q','questionType':'Text','status':'NotAttempted'}]}]}";
        // Each case is duration, timer, expected text: a set timer of "45:30" is shown as it is
        // and the duration is ignored, while an empty timer falls back to the duration, so 90
        // gives "1:30:0", that is 90 minutes.
        String[][] cases = {{"10", "45:30", "45:30"}, {"90", "", "1:30:0"}};
        for (String[] c : cases) {
            // At most five attempts are made; on the fifth the reading is asserted even if the
            // clock moved.
            for (int attempt = 1; ; attempt++) {
                // created only: the first tick then comes before any frame of this screen moves the clock
                long before = SystemClock.elapsedRealtime();
                StartOnlineExam screen = Robolectric.buildActivity(StartOnlineExam.class, new Intent(RuntimeEnvironment.getApplication(),
                        StartOnlineExam.class).putExtra("exam", String.format(exam, c[0], c[1]))).create().get();
                // Running the main looper once lets the first timer tick write the label before it
                // is read.
                shadowOf(Looper.getMainLooper()).idle();
                // A late answer to an earlier test's screen can ask for a frame, which moves the clock:
                // such a reading says nothing about the start and is taken again.
                if (SystemClock.elapsedRealtime() != before && attempt < 5) continue;
                assertEquals("Time left : " + c[2], ((TextView) screen.findViewById(R.id.tv_total_test_timer)).getText().toString());
                break;
            }
        }
    }

    @Test
    public void revokedTokenOnTheListFlagsAndGoesHome() {
        AdminNavigationDrawerNew home = start(AdminNavigationDrawerNew.class, signIn("parent1", "parent123"));
        // the home's own load reads the token when Volley sends it: revoked only once that load is stored
        TestSupport.waitFor(() -> home.findViewById(R.id.btn_chat_recent).isEnabled());
        // The stored access token becomes "revoked", which the server is expected to refuse when
        // the list loads.
        HashMap<String, String> revoked = new HashMap<>();
        revoked.put("accessToken", "revoked");
        Gc.setSharedPreference(revoked, home);
        home.findViewById(R.id.btn_online_exams).performClick();
        OnlineExamList list = start(OnlineExamList.class, shadowOf(home).getNextStartedActivity());
        // The refusal is expected to finish the list, set NOTAUTHORIZED to "TRUE" in the app's
        // preferences and start the home screen.
        TestSupport.waitFor(list::isFinishing);
        assertEquals("TRUE", Gc.getSharedPreference("NOTAUTHORIZED", home));
        assertEquals(AdminNavigationDrawerNew.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
