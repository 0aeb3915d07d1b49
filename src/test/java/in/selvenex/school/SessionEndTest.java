/*
 * Checks the session-end path. With the admin signed in and the student table filled, the stored
 * organisation name is switched so that the fee receipt screen's request gets the session-end
 * answer, and the alert's Exit is pressed. The test then expects the first screen to be started,
 * the token to be empty and the student table to be empty, and a second sign-in to fill the table
 * again.
 */
package in.selvenex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import in.selvenex.school.managefee.feereceipt.FeeReceiptActivity;
import in.selvenex.school.schoolnew.DB.MainDatabase;
import in.selvenex.school.schoolnew.FirstScreenActivity;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.common.Gc;

/** J18: a V4 session-end answer (511) raises the alert; Exit signs out and a new sign-in works. */
public class SessionEndTest extends SignedInTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Counts every row of the student table in the app's Room database; this shows the home
     * screen's load landing and the sign-out emptying it.
     */
    private int studentsInRoom() {
        return MainDatabase.getDatabase(app).query("SELECT * FROM SchoolStudentEntity", null).getCount();
    }

    @Test
    public void sessionEndExitClearsEverythingAndANewSignInReloads() {
        AdminNavigationDrawerNew home = start(AdminNavigationDrawerNew.class, signIn("admin", "admin123"));
        TestSupport.waitFor(() -> studentsInRoom() > 0);
        HashMap<String, String> closed = new HashMap<>();
        // Setting the stored organisation to "closedschool" makes the next server request come
        // back as a session end.
        closed.put("organization_name", "closedschool");
        Gc.setSharedPreference(closed, app);
        home.findViewById(R.id.btn_fee_receipts).performClick();
        Intent receipts = shadowOf(home).getNextStartedActivity();
        FeeReceiptActivity screen = start(FeeReceiptActivity.class, receipts);
        AlertDialog alert = TestSupport.waitForAlert();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the Exit handler's work run before the started activity and
        // the cleared state are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FirstScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", Gc.getSharedPreference("accessToken", app));
        assertEquals(0, studentsInRoom());

        // The second sign-in goes through a freshly built first screen, with the same organisation
        // and admin account as before.
        FirstScreenActivity signInScreen = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        Intent again = signIn(signInScreen, "demoschool", "admin", "admin123");
        assertNotNull(again);
        assertFalse(signInScreen.isFinishing()); // stays below home for the next Exit's FLAG_ACTIVITY_CLEAR_TOP
        start(AdminNavigationDrawerNew.class, again);
        TestSupport.waitFor(() -> studentsInRoom() > 0);
    }
}
