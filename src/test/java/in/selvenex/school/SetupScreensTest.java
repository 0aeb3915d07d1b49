/*
 * Exercises the subject, class-section and finance account screens, each opened from an admin home
 * screen whose first load has filled MasterEntryEntity. Each change is checked in the rows on
 * screen, in the app's Room tables through count, and for some also in the server's V4 answers
 * read by v4. The dialog helpers fill the latest shown dialog and press its positive button, while
 * layout forces a fixed measure so that list rows exist to be read. refusal and the account loop
 * store values the server refuses, then expect the screen to set a flag, finish and return home.
 */
package in.selvenex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.Menu;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.HashMap;

import in.selvenex.school.schoolnew.DB.MainDatabase;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.classsection.ClassSectionActivity;
import in.selvenex.school.schoolnew.common.Gc;
import in.selvenex.school.schoolnew.finance.setup.AccountActivity;
import in.selvenex.school.schoolnew.subject.SubjectActivity;

/** J8 subjects, J9 class sections and J10 finance accounts, opened from the home screen. */
public class SetupScreensTest extends SignedInTestBase {

    /**
     * Application context used for the database queries, the preference writes and string lookups.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs raw SQL against the app's Room database and returns the row count; try-with-resources
     * closes the cursor, so each poll inside a waitFor opens a fresh one.
     */
    int count(String sql, Object... args) {
        try (android.database.Cursor c = MainDatabase.getDatabase(app).query(sql, args)) {
            return c.getCount();
        }
    }

    /**
     * Signs in as admin, builds the home screen and waits until its load has stored at least one
     * master entry row, so that the screens opened next find their setup data.
     */
    AdminNavigationDrawerNew home() {
        AdminNavigationDrawerNew home = start(AdminNavigationDrawerNew.class, signIn("admin", "admin123"));
        TestSupport.waitFor(() -> count("SELECT * FROM MasterEntryEntity") > 0);
        return home;
    }

    <T extends Activity> T open(AdminNavigationDrawerNew home, int button, Class<T> type) {
        // The button's click only records the intent; the target screen is built and set up from
        // that intent here.
        home.findViewById(button).performClick();
        return start(type, shadowOf(home).getNextStartedActivity());
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Measures and lays out the view at exactly 1000 by 3000 pixels, because without a layout pass
     * a RecyclerView or ListView creates no child views; rows beyond that height stay unbound.
     */
    static <V extends View> V layout(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 3000);
        return view;
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // would surface here as a NullPointerException.
        return layout(list).findViewHolderForAdapterPosition(position).itemView;
    }

    String v4(String path) throws Exception {
        // Reads a V4 endpoint's body as text, decoded with the platform default charset and
        // fetched without the app.
        return new String(new URL(host() + "V4/" + path).openStream().readAllBytes());
    }

    static AlertDialog dialog() {
        // Casts the latest dialog to the appcompat AlertDialog the subject screens show; the
        // account screen's framework dialogs are reached through ShadowAlertDialog instead.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the create/rename dialog and presses its positive button. */
    static AlertDialog subjectDialog(String name, String abbreviation) {
        AlertDialog d = dialog();
        type(d.getWindow().getDecorView(), R.id.et_subject_name, name);
        type(d.getWindow().getDecorView(), R.id.et_subject_abbr, abbreviation);
        // The same dialog is returned so that a caller can check that it stays open with an error
        // when a field is blank.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return d;
    }

    /** Taps a subject row, then item 0 (classes) or 1 (rename) of its menu. */
    static void choose(RecyclerView list, int position, int item) {
        row(list, position).performClick();
        // The tap opens a list dialog; its item at the given position, also passed as the id, is
        // clicked to pick classes or rename.
        dialog().getListView().performItemClick(null, item, item);
    }

    /** Opens the class dialog of the row, sets the given sections' ticks and saves. */
    void assign(RecyclerView list, int position, boolean tick, String... sections) {
        choose(list, position, 0);
        // The class dialog's list is laid out so that its items and their checked states can be
        // read.
        ListView items = layout(dialog().getListView());
        for (String section : sections) {
            // Every item whose label equals a named section is checked to be in the opposite state
            // from the one wanted and is then toggled once; if two items had the same label, both
            // would be toggled.
            for (int i = 0; i < items.getCount(); i++) {
                if (items.getItemAtPosition(i).toString().equals(section)) {
                    assertEquals(!tick, items.isItemChecked(i));
                    items.performItemClick(null, i, i);
                }
            }
        }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void classCreatedHereTakesASubjectCreatedAndRenamedHere() throws Exception {
        AdminNavigationDrawerNew home = home();
        ClassSectionActivity classes = open(home, R.id.btn_class_sections, ClassSectionActivity.class);
        // "A, B" is expected to become two rows, "Class 9 A" and "Class 9 B", both stored under
        // the session '2026-2027'.
        type(classes.getWindow().getDecorView(), R.id.et_class_name, "Class 9");
        type(classes.getWindow().getDecorView(), R.id.et_section_names, "A, B");
        classes.findViewById(R.id.btn_create_class).performClick();
        TestSupport.waitFor(() -> ((TextView) classes.findViewById(R.id.tv_class_section_list)).getText().toString().contains("Class 9 B"));
        assertEquals(2, count("SELECT * FROM SchoolClassSectionEntity WHERE ClassName = 'Class 9' AND Session = '2026-2027'"));
        // The server's V4 class join must now contain the new class too.
        String v4 = v4("ClassApi.php?databaseName=demoschool&action=join");
        assertTrue(v4, v4.contains("\"ClassName\":\"Class 9\""));

        SubjectActivity subjects = open(home, R.id.btn_subjects, SubjectActivity.class);
        RecyclerView list = subjects.findViewById(R.id.rv_subject_list);
        // Three seeded subjects are expected to be listed before the new one is added.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);
        subjects.findViewById(R.id.fb_subject_add).performClick();
        subjectDialog("Geography", "GEO");
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 4);
        // The new subject is expected at position 1, not at the end.
        assertEquals("Geography", ((TextView) row(list, 1).findViewById(R.id.tv_subject_name)).getText().toString());

        // Item 1 of the row menu is rename; after renaming, the subject is expected at position 3,
        // so its id is read from that row.
        choose(list, 1, 1);
        subjectDialog("World Geography", "WGEO");
        TestSupport.waitFor(() -> count("SELECT * FROM SchoolSubjectsEntity WHERE SubjectName = 'World Geography' AND SubjectAbb = 'WGEO'") == 1);
        TestSupport.waitFor(() -> ((TextView) row(list, 3).findViewById(R.id.tv_subject_name)).getText().toString().equals("World Geography"));
        String id = ((TextView) row(list, 3).findViewById(R.id.tv_subject_id)).getText().toString();

        // Ticking both sections must store two subject-class rows joined to Class 9; unticking
        // them again must remove every mapping row for the subject.
        assign(list, 3, true, "Class 9 A", "Class 9 B");
        String mapped = "SELECT * FROM SchoolSubjectsClassEntity m JOIN SchoolClassSectionEntity s ON s.SectionId = m.SectionId"
                + " WHERE m.SubjectId = ? AND s.ClassName = 'Class 9'";
        TestSupport.waitFor(() -> count(mapped, id) == 2);
        assign(list, 3, false, "Class 9 A", "Class 9 B");
        TestSupport.waitFor(() -> count("SELECT * FROM SchoolSubjectsClassEntity WHERE SubjectId = ?", id) == 0);
    }

    @Test
    public void searchEmptyFieldsAndTheBackGate() {
        AdminNavigationDrawerNew home = home();
        SubjectActivity loaded = open(home, R.id.btn_subjects, SubjectActivity.class);
        RecyclerView seeded = loaded.findViewById(R.id.rv_subject_list);
        TestSupport.waitFor(() -> seeded.getAdapter().getItemCount() == 3);
        // With subjects present, back closes the screen.
        loaded.onBackPressed();
        assertTrue(loaded.isFinishing());
        // Clearing the SUBJECTEXISTS flag and deleting every stored subject makes the reopened
        // screen start without subjects, so its next action must be refused.
        HashMap<String, String> map = new HashMap<>();
        map.put("SUBJECTEXISTS", "");
        Gc.setSharedPreference(map, app);
        MainDatabase.getDatabase(app).schoolSubjectsModel().deleteSubjects();
        SubjectActivity subjects = open(home, R.id.btn_subjects, SubjectActivity.class);
        RecyclerView list = subjects.findViewById(R.id.rv_subject_list);
        shadowOf(subjects).clickMenuItem(R.id.menu_next);
        assertFalse(subjects.isFinishing());
        // The refusal appears as a snackbar whose text is the subjects_not_available string.
        TestSupport.waitFor(() -> subjects.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.subjects_not_available),
                ((TextView) subjects.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        subjects.findViewById(R.id.fb_subject_add).performClick();
        // A whitespace-only name keeps the dialog open with an error on the name, a whitespace
        // abbreviation then does the same on its own field, and only "Drawing" with "ART" closes
        // the dialog.
        AlertDialog d = subjectDialog(" ", "");
        assertTrue(d.isShowing());
        assertNotNull(((EditText) d.findViewById(R.id.et_subject_name)).getError());
        subjectDialog("Drawing", " ");
        assertTrue(d.isShowing());
        assertNotNull(((EditText) d.findViewById(R.id.et_subject_abbr)).getError());
        subjectDialog("Drawing", "ART");
        assertFalse(d.isShowing());
        // Four rows are expected once the new subject is listed.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 4);

        // The options menu is built by hand through the activity's own onCreateOptionsMenu so that
        // its SearchView can be driven directly.
        Menu menu = new MenuBuilder(subjects);
        subjects.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search1).getActionView();
        // The filter runs on each query change: "art" leaves only Drawing, whose abbreviation is
        // ART, "SCI" puts Science first, and an empty query restores all four rows.
        search.setQuery("art", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Drawing", ((TextView) row(list, 0).findViewById(R.id.tv_subject_name)).getText().toString());
        search.setQuery("SCI", false);
        assertEquals("Science", ((TextView) row(list, 0).findViewById(R.id.tv_subject_name)).getText().toString());
        search.setQuery("", false);
        assertEquals(4, list.getAdapter().getItemCount());

        // The help menu item shows a dialog titled with the help string, and back afterwards
        // closes the screen.
        shadowOf(subjects).clickMenuItem(R.id.action_help);
        assertEquals(app.getString(R.string.help), ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        subjects.onBackPressed();
        assertTrue(subjects.isFinishing());
    }

    /** A 401 or 500 answer sets its flag and goes back to the home screen (which then signs out). */
    void refusal(String key, String value, String flag, boolean subject) {
        // Each call signs in anew, stores one refused value, triggers one server write on the
        // subject or class screen, and then expects the screen to finish, the flag to read "TRUE"
        // and the home screen to be started.
        AdminNavigationDrawerNew home = home();
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        Gc.setSharedPreference(map, app);
        Activity screen;
        if (subject) {
            screen = open(home, R.id.btn_subjects, SubjectActivity.class);
            screen.findViewById(R.id.fb_subject_add).performClick();
            subjectDialog("Music", "MUS");
        } else {
            screen = open(home, R.id.btn_class_sections, ClassSectionActivity.class);
            type(screen.getWindow().getDecorView(), R.id.et_class_name, "Class 10");
            type(screen.getWindow().getDecorView(), R.id.et_section_names, "A");
            screen.findViewById(R.id.btn_create_class).performClick();
        }
        TestSupport.waitFor(screen::isFinishing);
        assertEquals("TRUE", Gc.getSharedPreference(flag, app));
        assertEquals(AdminNavigationDrawerNew.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverRefusalsAndEmptyClassNames() {
        // The subject screen is checked with both a revoked token and a closed organisation, and
        // the class screen with the revoked token only.
        refusal("accessToken", "revoked", "NOTAUTHORIZED", true);
        refusal("organization_name", "closedschool", "ISORGANIZATIONDELETED", true);
        refusal("accessToken", "revoked", "NOTAUTHORIZED", false);

        // The class form rejects a missing name first, then a section list made only of commas and
        // spaces, and neither attempt may store a Class 10 row.
        ClassSectionActivity classes = open(home(), R.id.btn_class_sections, ClassSectionActivity.class);
        EditText name = classes.findViewById(R.id.et_class_name), sections = classes.findViewById(R.id.et_section_names);
        sections.setText("A");
        classes.findViewById(R.id.btn_create_class).performClick();
        assertNotNull(name.getError());
        name.setText("Class 10");
        sections.setText(" , ");
        classes.findViewById(R.id.btn_create_class).performClick();
        assertNotNull(sections.getError());
        assertEquals(0, count("SELECT * FROM SchoolClassSectionEntity WHERE ClassName = 'Class 10'"));
    }

    /** Fills the account dialog (type by spinner position, date by the picker unless day is 0) and presses Add. */
    static android.app.AlertDialog accountDialog(String name, String balance, int type, int day) {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        type(d.getWindow().getDecorView(), R.id.et_fee_account_account_name, name);
        type(d.getWindow().getDecorView(), R.id.et_fee_account_opening_balance, balance);
        ((Spinner) d.findViewById(R.id.sp_fee_account_account_type)).setSelection(type);
        // A day of 0 skips the picker, which leaves a new account without a date and an edited
        // account with its existing date, so the missing-date error can be reached.
        if (day > 0) {
            d.findViewById(R.id.btn_fee_account_account_start_date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from 0, so 3 is April; day 15 then shows in the row as
            // "15-04-2026".
            picker.updateDate(2026, 3, day);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The idle delivers the picked date to the account dialog before Add is pressed.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return d;
    }

    /**
     * Joins the texts of the given views with a "|" after each, so five ids give five separators,
     * including a trailing one.
     */
    static String texts(View row, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(((TextView) row.findViewById(id)).getText()).append("|");
        return s.toString();
    }

    /**
     * Field order of an account row: name, type, start date, opening balance and current balance.
     */
    static final int[] ACCOUNT_ROW = {R.id.account_name, R.id.account_type, R.id.accountStartDate, R.id.opening_balance, R.id.current_balance};

    /**
     * The list is handed back through a one-element array so that lambdas can read it; the two
     * seeded accounts must be shown before anything else is done.
     */
    AccountActivity accounts(RecyclerView[] list) {
        AccountActivity accounts = open(home(), R.id.btn_accounts, AccountActivity.class);
        list[0] = accounts.findViewById(R.id.rv_account_list);
        TestSupport.waitFor(() -> list[0].getAdapter().getItemCount() == 2);
        return accounts;
    }

    @Test
    public void accountCreatedHereIsListedStoredAndOfferedToFeePayment() throws Exception {
        RecyclerView[] list = new RecyclerView[1];
        accounts(list).findViewById(R.id.fb_account_add).performClick();
        // Spinner position 2 is expected to show as "Online" and to be stored with the type 'M3',
        // and the new account's current balance starts at 0.
        accountDialog("Library Fund", "2500", 2, 15);
        TestSupport.waitFor(() -> list[0].getAdapter().getItemCount() == 3);
        assertEquals("Library Fund|Online|15-04-2026|2500|0|", texts(row(list[0], 1), ACCOUNT_ROW));
        assertEquals(1, count("SELECT * FROM SchoolAccountsEntity WHERE AccountName = 'Library Fund' AND AccountType = 'M3'"));
        // The account must also appear in the server's V4 account list.
        assertTrue(v4("ManageAccount.php?databaseName=demoschool").contains("\"AccountName\":\"Library Fund\""));
    }

    @Test
    public void accountUpdatedHereKeepsItsIdAndShowsTheNewValues() {
        RecyclerView[] list = new RecyclerView[1];
        accounts(list);
        // Tapping the first row opens a list dialog, and its item 0 opens the account dialog
        // filled with that account.
        row(list[0], 0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cash Counter", ((EditText) d.findViewById(R.id.et_fee_account_account_name)).getText().toString());
        // Position 0 and day 0 keep the type Bank and the existing start date, while the name and
        // balance change.
        accountDialog("Front Desk Cash", "750", 0, 0);
        // The account keeps its id AC2 and the list still has two rows, so the edit is stored as
        // an update, not an insert.
        TestSupport.waitFor(() -> count("SELECT * FROM SchoolAccountsEntity WHERE AccountId = 'AC2' AND AccountName = 'Front Desk Cash'") == 1);
        TestSupport.waitFor(() -> texts(row(list[0], 0), ACCOUNT_ROW).equals("Front Desk Cash|Bank|01-04-2026|750|0|"));
        assertEquals(2, list[0].getAdapter().getItemCount());
    }

    @Test
    public void accountEmptyFieldsAndServerRefusals() {
        // Each refusal gets its own sign-in and screen, because the screen finishes at the end of
        // the loop body.
        for (String[] refusal : new String[][]{{"accessToken", "revoked", "NOTAUTHORIZED"}, {"organization_name", "closedschool", "ISORGANIZATIONDELETED"}}) {
            RecyclerView[] list = new RecyclerView[1];
            AccountActivity accounts = accounts(list);
            accounts.findViewById(R.id.fb_account_add).performClick();
            // A blank name, a blank balance and a missing date are rejected in that order, and
            // each keeps the dialog open.
            android.app.AlertDialog d = accountDialog(" ", "", 0, 0);
            assertNotNull(((EditText) d.findViewById(R.id.et_fee_account_account_name)).getError());
            accountDialog("Hostel", " ", 0, 0);
            assertNotNull(((EditText) d.findViewById(R.id.et_fee_account_opening_balance)).getError());
            accountDialog("Hostel", "100", 0, 0);
            assertNotNull(((TextView) d.findViewById(R.id.btn_fee_account_account_start_date)).getError());
            assertTrue(d.isShowing());
            HashMap<String, String> map = new HashMap<>();
            map.put(refusal[0], refusal[1]);
            Gc.setSharedPreference(map, app);
            // Only the complete form reaches the server, which refuses it under the stored value.
            accountDialog("Hostel", "100", 0, 20);
            TestSupport.waitFor(accounts::isFinishing);
            assertEquals("TRUE", Gc.getSharedPreference(refusal[2], app));
            assertEquals(AdminNavigationDrawerNew.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
        }
        // After both refusals, no Hostel account may be stored locally.
        assertEquals(0, count("SELECT * FROM SchoolAccountsEntity WHERE AccountName = 'Hostel'"));
    }
}
