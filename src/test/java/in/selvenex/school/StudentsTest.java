/*
 * Drives the students list screen under Robolectric, opening it the way the home screen does.
 * students() signs in as admin and waits until Room holds the synced students and class sections.
 * It then clicks the home button and builds the started StudentActivity by hand. Helpers read the
 * laid-out RecyclerView rows as strings, tap a row and pick an item from its action dialog, and
 * hand a finished form's result back to the list. Tests compare the screen with Room queries and
 * with the server's V4 answers. students() sets the controller and home fields that later steps
 * use, so each test calls it, directly or through addZara, before using them.
 */
package in.selvenex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import in.selvenex.school.managefee.feereceipt.FeeReceiptActivity;
import in.selvenex.school.schoolnew.DB.MainDatabase;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.attendance.StudentMonthAttendanceActivity;
import in.selvenex.school.schoolnew.common.Gc;
import in.selvenex.school.schoolnew.communicate.SendSMSActivity;
import in.selvenex.school.schoolnew.exam.ExamResultStudentActivity;
import in.selvenex.school.schoolnew.feesetup.feetype.StudentFeeListActivity;
import in.selvenex.school.schoolnew.feesetup.feetype.receive.FeeReceiptsActivity;
import in.selvenex.school.schoolnew.reviewlog.ViewFeedback;
import in.selvenex.school.schoolnew.student.StudentActivity;
import in.selvenex.school.schoolnew.student.StudentCreateActivity;
import in.selvenex.school.schoolnew.student.StudentTerminateActivity;

/** J3-J7: the students screen as the home screen opens it, on the stand-in server. */
public class StudentsTest extends SignedInTestBase {

    /**
     * Application context shared by the Room queries and by the shared-preference reads and
     * writes.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by students(); tests drive the list screen's lifecycle through it, for example a
     * pause, stop, restart and resume round trip.
     */
    private ActivityController<StudentActivity> controller;

    /**
     * Runs raw SQL on the app's Room database and returns the first column of the first row as a
     * string, or null when the result has no rows; a COUNT(*) query always yields one row, so it
     * gives a value such as "4".
     */
    private String room(String sql) {
        // Try-with-resources closes the cursor even when an assertion inside a waitFor lambda
        // fails.
        try (Cursor c = MainDatabase.getDatabase(app).query(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Fetches a V4 endpoint from the server at host() with a plain GET and returns the body as
     * UTF-8 text; tests search it for JSON fragments instead of parsing it.
     */
    private String v4(String query) throws Exception {
        try (InputStream in = new URL(host() + "V4/" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Gc.setSharedPreference takes a map, so one key is wrapped in a single-entry map; used to
     * swap the token, the organisation name or a permission flag mid-test.
     */
    private static void pref(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        Gc.setSharedPreference(map, RuntimeEnvironment.getApplication());
    }

    /**
     * Home screen from the latest students() call; the review-log test presses another of its
     * buttons to open the picker.
     */
    private AdminNavigationDrawerNew home;

    private StudentActivity students() {
        home = start(AdminNavigationDrawerNew.class, signIn("admin", "admin123"));
        // Without this wait the list could open before the sync has filled Room and show no rows;
        // 4 students and 3 class sections are the seeded counts.
        TestSupport.waitFor(() -> room("SELECT COUNT(*) FROM SchoolStudentEntity").equals("4")
                && room("SELECT COUNT(*) FROM SchoolClassSectionEntity").equals("3"));
        // The click only records the start intent; Robolectric does not launch it, so the next
        // line builds the activity from that intent, which getNextStartedActivity also removes
        // from the queue.
        home.findViewById(R.id.btn_students).performClick();
        controller = Robolectric.buildActivity(StudentActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        StudentActivity students = controller.get();
        // Rows are filled asynchronously, so the screen is not handed out until at least one is
        // bound.
        TestSupport.waitFor(() -> !rows(students).isEmpty());
        return students;
    }

    /**
     * Requests a layout and idles the main looper so the RecyclerView binds children for its
     * current data; only laid-out children are counted, so rows outside the layout area would not
     * appear.
     */
    private static RecyclerView list(StudentActivity students) {
        RecyclerView list = students.findViewById(R.id.rv_student_list);
        list.requestLayout();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list;
    }

    /** The shown rows: "name | class : section | admission no", + " (gray)" for gray ones. */
    private static List<String> rows(StudentActivity students) {
        // Each row reads as title | subtitle | admission number, for example "Chen Li | Class 1 :
        // B | ADM003".
        RecyclerView list = list(students);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every row's background is cast to ColorDrawable; a gray one marks a terminated
            // student and adds " (gray)".
            rows.add(text(row, R.id.tv_item_title) + " | " + text(row, R.id.tv_item_subtitle) + " | " + text(row, R.id.tv_admission_no)
                    + (((ColorDrawable) row.getBackground()).getColor() == Color.GRAY ? " (gray)" : ""));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the student's row and, with the action dialog shown, picks its item. */
    private static void tap(StudentActivity students, String name, int item) {
        // Clicks every row whose title equals the name, so duplicate names would all be clicked.
        RecyclerView list = list(students);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.tv_item_title).equals(name)) list.getChildAt(i).performClick();
        }
        // A negative item stops after the click, which is used when the dialog is to be inspected
        // or when the click opens a screen directly, as in the picker.
        if (item < 0) return;
        // Reads the list of the most recent dialog, so the row click must have shown the action
        // dialog; performItemClick gets a view built by the adapter and uses the position as the
        // id too.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
    }

    private static void waitForSnack(Activity activity, String text) {
        // Finds Material's snackbar text view in the activity's decor view; waitFor moves the
        // looper clock, so a queued snackbar gets its turn before the match is tried again.
        TestSupport.waitFor(() -> {
            TextView snack = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            return snack != null && snack.getText().toString().equals(text);
        });
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Peeks first so a wrong screen fails on a class-name mismatch; getNextStartedActivity
        // then consumes the intent and open builds it.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, shadowOf(from).getNextStartedActivity());
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so the returned activity is already showing.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs a form opened for a result; returns the message it returned to the students screen. */
    private static String saveForm(StudentActivity students, Activity form, int button) {
        // The for-result record is taken before the click; its intent identifies the request when
        // the result is handed back.
        ShadowActivity.IntentForResult opened = shadowOf(students).getNextStartedActivityForResult();
        form.findViewById(button).performClick();
        // The form finishes asynchronously after its save request is answered.
        TestSupport.waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Results are not passed between activities built separately, so the list's result
        // handling is triggered by hand with the form's result intent.
        shadowOf(students).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // The form returns its message in the "message" extra; the list must show exactly that
        // text as a snackbar.
        String message = shadowOf(form).getResultIntent().getStringExtra("message");
        waitForSnack(students, message);
        return message;
    }

    private StudentCreateActivity form(StudentActivity students, String name, String number, int section) {
        // next asserts that the add or edit click started StudentCreateActivity.
        StudentCreateActivity form = next(students, StudentCreateActivity.class);
        Spinner sections = form.findViewById(R.id.sp_student_class_section);
        // The section spinner's adapter is set once sections load; selecting before that would
        // find no items.
        TestSupport.waitFor(() -> sections.getAdapter() != null);
        ((EditText) form.findViewById(R.id.et_student_name)).setText(name);
        ((EditText) form.findViewById(R.id.et_admission_no)).setText(number);
        // section is a spinner position: 0 gives "Class 1 : A" in addZara's row and 2 gives "Class
        // 2 : A" in the edit test.
        sections.setSelection(section);
        return form;
    }

    /**
     * Adds a student with admission number ADM900 in section position 0 and waits for its row,
     * returning the list for further steps.
     */
    private StudentActivity addZara() {
        StudentActivity students = students();
        students.findViewById(R.id.fb_student_add).performClick();
        assertEquals("Student Zara Ali saved", saveForm(students, form(students, "Zara Ali", "ADM900", 0), R.id.btn_student_save));
        TestSupport.waitFor(() -> rows(students).contains("Zara Ali | Class 1 : A | ADM900"));
        return students;
    }

    @Test
    public void listsCurrentStudentsSearchesAndTogglesTerminated() {
        StudentActivity students = students();
        // Only the three studying students are shown at first, in this order; the fourth seeded
        // student is terminated and hidden.
        assertEquals(List.of("Asha Kumar | Class 1 : A | ADM001", "Ben Carter | Class 1 : A | ADM002",
                "Chen Li | Class 1 : B | ADM003"), rows(students));
        // The test builds a MenuBuilder and calls onCreateOptionsMenu on it directly to reach the
        // SearchView action view.
        MenuBuilder menu = new MenuBuilder(students);
        students.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search1).getActionView();
        // Matching ignores case and looks at the name, the admission number and the class text:
        // "adm002" finds ADM002, "CLASS 1" finds all three and "class 2" finds none among the
        // shown students.
        search.setQuery("chen", false);
        assertEquals(List.of("Chen Li | Class 1 : B | ADM003"), rows(students));
        search.setQuery("adm002", false);
        assertEquals(List.of("Ben Carter | Class 1 : A | ADM002"), rows(students));
        search.setQuery("CLASS 1", false);
        assertEquals(3, rows(students).size());
        search.setQuery("class 2", false);
        assertEquals(List.of(), rows(students));
        // An empty query brings back every shown row.
        search.setQuery("", false);
        assertEquals(3, rows(students).size());

        // The toggle adds terminated students, appended after the studying ones and drawn gray.
        students.findViewById(R.id.btn_terminated_student).performClick();
        TestSupport.waitFor(() -> rows(students).size() == 4);
        assertEquals("Dev Patel | Class 2 : A | ADM004 (gray)", rows(students).get(3));
        // A lifecycle round trip followed by a full second of moving the clock must not reload the
        // list without the terminated row, so the toggle's state outlives the restart.
        controller.pause().stop().restart().resume();
        long end = System.currentTimeMillis() + 1000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(4, rows(students).size());
        // A second press hides the terminated students again, leaving three rows.
        students.findViewById(R.id.btn_terminated_student).performClick();
        TestSupport.waitFor(() -> rows(students).size() == 3);
    }

    @Test
    public void addsAStudentTheV4ListSeesAndEditsIt() throws Exception {
        StudentActivity students = addZara();
        // The new student appears in the server's V4 student list, so the save reached the server
        // and was not only stored in Room.
        assertTrue(v4("StudentRegistrationApi.php?databaseName=demoschool&action=studentParentGet").contains("\"StudentName\":\"Zara Ali\""));

        // Action item 0 opens the same create form in edit mode, filled with the stored name and
        // section.
        tap(students, "Zara Ali", 0);
        StudentCreateActivity edit = next(students, StudentCreateActivity.class);
        Spinner sections = edit.findViewById(R.id.sp_student_class_section);
        TestSupport.waitFor(() -> sections.getAdapter() != null);
        assertEquals("Zara Ali", text(edit.getWindow().getDecorView(), R.id.et_student_name));
        assertEquals(0, sections.getSelectedItemPosition());
        ((EditText) edit.findViewById(R.id.et_student_name)).setText("Zara Khan");
        // Position 2 moves the student to "Class 2 : A"; the admission number is kept.
        sections.setSelection(2);
        assertEquals("Student Zara Khan saved", saveForm(students, edit, R.id.btn_student_save));
        TestSupport.waitFor(() -> rows(students).contains("Zara Khan | Class 2 : A | ADM900"));
        // Four rows, the three seeded studying ones plus this one, show the edit replaced the row
        // instead of adding another.
        assertEquals(4, rows(students).size());
    }

    @Test
    public void refusesEmptyFieldsAndServerRefusalsAndLeavesOn401And500() {
        StudentActivity students = students();
        students.findViewById(R.id.fb_student_add).performClick();
        // All fields start empty; each save click flags only the first empty field, the name
        // before the admission number.
        StudentCreateActivity form = form(students, "", "", 0);
        form.findViewById(R.id.btn_student_save).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.et_student_name)).getError());
        ((EditText) form.findViewById(R.id.et_student_name)).setText("Eva Stone");
        form.findViewById(R.id.btn_student_save).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.et_admission_no)).getError());
        ((EditText) form.findViewById(R.id.et_admission_no)).setText("adm001");
        form.findViewById(R.id.btn_student_save).performClick();
        waitForSnack(form, "Admission number adm001 already exists");
        assertFalse(form.isFinishing());
        assertEquals("0", room("SELECT COUNT(*) FROM SchoolStudentEntity WHERE StudentName = 'Eva Stone'"));

        // With the token replaced, the server refuses the save; the form finishes, sets the
        // NOTAUTHORIZED flag and starts the home screen.
        pref("accessToken", "revoked");
        ((EditText) form.findViewById(R.id.et_admission_no)).setText("ADM901");
        form.findViewById(R.id.btn_student_save).performClick();
        TestSupport.waitFor(form::isFinishing);
        assertEquals("TRUE", Gc.getSharedPreference("NOTAUTHORIZED", app));
        assertEquals(AdminNavigationDrawerNew.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        // With the organisation name switched, opening exam results (action item 5) ends that
        // screen and sets the ISORGANIZATIONDELETED flag.
        pref("organization_name", "closedschool");
        tap(students, "Asha Kumar", 5);
        ExamResultStudentActivity results = next(students, ExamResultStudentActivity.class);
        TestSupport.waitFor(results::isFinishing);
        assertEquals("TRUE", Gc.getSharedPreference("ISORGANIZATIONDELETED", app));
    }

    @Test
    public void terminatesAStudentAndCancelsTheTermination() throws Exception {
        StudentActivity students = students();
        // Action item 6 opens the termination screen for a studying student.
        tap(students, "Ben Carter", 6);
        StudentTerminateActivity terminate = next(students, StudentTerminateActivity.class);
        // Saving without a reason is refused with an error on the reason field.
        terminate.findViewById(R.id.btn_student_save).performClick();
        assertNotNull(((EditText) terminate.findViewById(R.id.et_termination_reason)).getError());
        ((EditText) terminate.findViewById(R.id.et_termination_reason)).setText("Moved to another city");
        assertEquals("Ben Carter terminated", saveForm(students, terminate, R.id.btn_student_save));
        // Two rows remain: the terminated student leaves the studying list, where the seeded
        // terminated one was already hidden.
        TestSupport.waitFor(() -> rows(students).size() == 2);
        // Room marks the student with admission id A2 as Terminated, and the server's V4 list no
        // longer includes them.
        assertEquals("Terminated", room("SELECT Status FROM SchoolStudentEntity WHERE AdmissionId = 'A2'"));
        assertFalse(v4("StudentRegistrationApi.php?databaseName=demoschool&action=studentParentGet").contains("Ben Carter"));

        students.findViewById(R.id.btn_terminated_student).performClick();
        TestSupport.waitFor(() -> rows(students).contains("Ben Carter | Class 1 : A | ADM002 (gray)"));
        // With item -1 only the dialog is opened, to check that for a terminated student item 6 is
        // the cancel-termination entry.
        tap(students, "Ben Carter", -1);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.cancel_termination), menu.getListView().getAdapter().getItem(6));
        // Picking item 6 this time shows a confirmation alert, whose positive button is pressed
        // below.
        tap(students, "Ben Carter", 6);
        // Sizes of the list each time it is refilled: only the query of the shown list may refill it.
        List<Integer> refills = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = list(students).getAdapter();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // onChanged fires on each full refresh, so the recorded item counts show the size
                // of every refill.
                refills.add(adapter.getItemCount());
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Studying".equals(room("SELECT Status FROM SchoolStudentEntity WHERE AdmissionId = 'A2'")));
        long end = System.currentTimeMillis() + 1000;
        // A full second more lets any late refill arrive before the rows and counts are checked.
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(List.of("Asha Kumar | Class 1 : A | ADM001", "Ben Carter | Class 1 : A | ADM002",
                "Chen Li | Class 1 : B | ADM003", "Dev Patel | Class 2 : A | ADM004 (gray)"), rows(students));
        // Every refill held 4 rows, the list with terminated students included; a refill from the
        // studying-only query would have recorded 3.
        assertEquals(List.of(4), refills.stream().distinct().collect(java.util.stream.Collectors.toList()));
        assertTrue(v4("StudentRegistrationApi.php?databaseName=demoschool&action=studentParentGet").contains("Ben Carter"));
    }

    @Test
    public void perStudentScreensShowTheStudentsRecords() {
        StudentActivity students = students();
        // Action items 3, 4 and 5 open SMS, monthly attendance and exam results for the same
        // student.
        tap(students, "Asha Kumar", 3);
        SendSMSActivity sms = next(students, SendSMSActivity.class);
        ((EditText) sms.findViewById(R.id.et_sms_message)).setText("Parents meeting on Friday");
        sms.findViewById(R.id.btn_sms_send).performClick();
        waitForSnack(sms, "Message sent to Asha Kumar");

        tap(students, "Asha Kumar", 4);
        StudentMonthAttendanceActivity attendance = next(students, StudentMonthAttendanceActivity.class);
        attendance.findViewById(R.id.btn_student_month).performClick();
        // The month is chosen in the date picker; the attendance list for that month then has four
        // day entries, the third marked Absent.
        DatePickerDialog month = (DatePickerDialog) ShadowDialog.getLatestDialog();
        month.updateDate(2026, 3, 1);
        month.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView days = attendance.findViewById(R.id.lv_student_records);
        TestSupport.waitFor(() -> days.getAdapter() != null && days.getAdapter().getCount() == 4);
        assertEquals("03-04-2026    Absent", days.getAdapter().getItem(2));

        tap(students, "Asha Kumar", 5);
        ListView results = next(students, ExamResultStudentActivity.class).findViewById(R.id.lv_student_records);
        TestSupport.waitFor(() -> results.getAdapter() != null);
        // The first exam result line combines exam and subject, then marks, maximum and grade.
        assertEquals("Unit Test 1, Mathematics\nMarks 42 of 50, grade A", results.getAdapter().getItem(0));

        // With messaging not allowed, item 3 shows the permission-denied snackbar instead of
        // starting the SMS screen.
        pref("SENDMESSAGEALLOWED", "FALSE");
        TestSupport.waitForNoSnackbar(); // "Message sent" would hold the refusal in the queue
        tap(students, "Asha Kumar", 3);
        waitForSnack(students, app.getString(R.string.permission_denied));
        assertNull(shadowOf(students).getNextStartedActivity());

        // Another home button opens the same StudentActivity as a picker, which hides the add
        // button.
        home.findViewById(R.id.btn_pick_review_log).performClick();
        StudentActivity picker = next(home, StudentActivity.class);
        TestSupport.waitFor(() -> !rows(picker).isEmpty());
        assertFalse(picker.findViewById(R.id.fb_student_add).isShown());
        // In the picker a row click goes straight to the feedback screen, so no action item is
        // picked.
        tap(picker, "Asha Kumar", -1);
        ListView log = next(picker, ViewFeedback.class).findViewById(R.id.lv_student_records);
        TestSupport.waitFor(() -> log.getAdapter() != null);
        assertEquals("15-04-2026, Ravi Shah\nGood progress in mathematics; should read more at home.", log.getAdapter().getItem(0));
    }

    @Test
    public void feeScreensOpenOnAStudentAddedHere() throws Exception {
        StudentActivity students = addZara();
        // AdmissionId is the record key assigned on save, separate from the admission number typed
        // in the form.
        String id = room("SELECT AdmissionId FROM SchoolStudentEntity WHERE AdmissionNo = 'ADM900'");
        // Action item 1 opens the fee list with the new student already selected in its spinner.
        tap(students, "Zara Ali", 1);
        StudentFeeListActivity fees = next(students, StudentFeeListActivity.class);
        Spinner student = fees.findViewById(R.id.sp_fee_payment_student);
        View feeList = fees.findViewById(R.id.ll_fee_payment_student_fee_list);
        // The fee rows arrive after the spinner's selection, so both are waited for before the
        // amount is typed.
        TestSupport.waitFor(() -> "Zara Ali (ADM900)".equals(student.getSelectedItem()) && feeList.findViewById(R.id.et_item_amount) != null);
        ((EditText) feeList.findViewById(R.id.et_item_amount)).setText("1100");
        fees.findViewById(R.id.btn_fee_payment_pay_fee).performClick();
        // The filter is percent-encoded JSON of the form {"filter":{"admissionId":"<id>"}}, built
        // from the id read above.
        String query = "UpdateFees.php?databaseName=demoschool&data=%7B%22filter%22:%7B%22admissionId%22:%22" + id + "%22%7D%7D";
        TestSupport.waitFor(() -> {
            try {
                return v4(query).contains("\"StudentFeeAmount\":\"1100\"");
            } catch (Exception e) {
                // The supplier cannot throw a checked exception, so a failed fetch ends the wait
                // at once as an AssertionError instead of being retried.
                throw new AssertionError(e);
            }
        });

        // Action item 2 opens FeeReceiptsActivity, which finishes at once and starts
        // FeeReceiptActivity with the same student preselected.
        tap(students, "Zara Ali", 2);
        FeeReceiptsActivity receipts = next(students, FeeReceiptsActivity.class);
        assertTrue(receipts.isFinishing());
        FeeReceiptActivity paid = next(receipts, FeeReceiptActivity.class);
        Spinner paidFor = paid.findViewById(R.id.spinner_fee_receipt_student);
        TestSupport.waitFor(() -> "Zara Ali (ADM900)".equals(paidFor.getSelectedItem()));
    }
}
