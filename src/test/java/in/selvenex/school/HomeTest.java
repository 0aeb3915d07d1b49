/*
 * Tests the home screen after sign-in. For admin, the data load fills several Room tables and sets
 * SUBJECTEXISTS and ACCOUNTEXISTS, and the staff chat button stays disabled until the load is
 * done. A parent sees only some buttons. Three tests cover sign-out: a NOTAUTHORIZED or
 * ISORGANIZATIONDELETED flag noticed on resume, and a revoked token on the first load. Each ends
 * with the activity finishing, a toast and a new screen started.
 */
package in.selvenex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import in.selvenex.school.schoolnew.DB.MainDatabase;
import in.selvenex.school.schoolnew.FirstScreenActivity;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.common.Gc;
import in.selvenex.school.schoolnew.student.StudentActivity;

public class HomeTest extends SignedInTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Counts every SchoolStudentEntity row; used both as a sign that the load stored students and
     * that sign-out cleared them.
     */
    private int studentsInRoom() {
        return MainDatabase.getDatabase(app).query("SELECT * FROM SchoolStudentEntity", null).getCount();
    }

    @Test
    public void homeLoadsTheSchoolDataIntoRoomAndOpensScreens() {
        AdminNavigationDrawerNew home = start(AdminNavigationDrawerNew.class, signIn("admin", "admin123"));
        // Right after start the staff chat button is disabled; waiting for it to be enabled, along
        // with the tables, shows the load has finished.
        assertFalse(home.findViewById(R.id.btn_chat_staff).isEnabled());
        TestSupport.waitFor(() -> home.findViewById(R.id.btn_chat_staff).isEnabled() && studentsInRoom() > 0
                && MainDatabase.getDatabase(app).query("SELECT * FROM MasterEntryEntity WHERE MasterEntryName = 'AccountType'", null).getCount() > 0);
        assertTrue(MainDatabase.getDatabase(app).query("SELECT * FROM SchoolClassSectionEntity", null).getCount() > 0);
        assertTrue(MainDatabase.getDatabase(app).query("SELECT * FROM SchoolSubjectsEntity", null).getCount() > 0);
        assertTrue(MainDatabase.getDatabase(app).query("SELECT * FROM SchoolAccountsEntity", null).getCount() > 0);
        assertEquals("EXISTS", Gc.getSharedPreference("SUBJECTEXISTS", app));
        assertEquals("EXISTS", Gc.getSharedPreference("ACCOUNTEXISTS", app));
        home.findViewById(R.id.btn_students).performClick();
        assertEquals(StudentActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void parentIsOfferedOnlyTheirScreens() {
        AdminNavigationDrawerNew home = start(AdminNavigationDrawerNew.class, signIn("parent1", "parent123"));
        assertEquals(View.GONE, home.findViewById(R.id.btn_students).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.btn_accounts).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_fee_payment).getVisibility());
    }

    private void assertSignsOutOn(String flag, int message) {
        ActivityController<AdminNavigationDrawerNew> controller =
                Robolectric.buildActivity(AdminNavigationDrawerNew.class, signIn("admin", "admin123")).setup();
        // Waiting for students first means the final zero count shows that sign-out cleared Room,
        // not that the load never ran.
        TestSupport.waitFor(() -> studentsInRoom() > 0);
        HashMap<String, String> map = new HashMap<>();
        map.put(flag, "TRUE");
        Gc.setSharedPreference(map, app);
        // The flag is set after setup, so the pause and resume is where the screen notices it.
        AdminNavigationDrawerNew home = controller.pause().resume().get();
        assertTrue(home.isFinishing());
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FirstScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", Gc.getSharedPreference("accessToken", app));
        assertEquals(0, studentsInRoom());
    }

    @Test
    public void notAuthorizedFlagSignsOut() {
        assertSignsOutOn("NOTAUTHORIZED", R.string.not_authorized_sign_out);
    }

    @Test
    public void deletedOrganisationFlagSignsOut() {
        assertSignsOutOn("ISORGANIZATIONDELETED", R.string.organization_deleted_sign_out);
    }

    @Test
    public void revokedTokenOnTheDataLoadSignsOut() {
        // The sign-in intent is built before the token is replaced, so the home's first data load
        // uses "revoked".
        Intent home = signIn("admin", "admin123");
        HashMap<String, String> map = new HashMap<>();
        map.put("accessToken", "revoked");
        Gc.setSharedPreference(map, app);
        AdminNavigationDrawerNew activity = start(AdminNavigationDrawerNew.class, home);
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(app.getString(R.string.not_authorized_sign_out), ShadowToast.getTextOfLatestToast());
        // HostName is expected to be cleared, checked as having no length.
        assertFalse(Gc.getSharedPreference("HostName", app).length() > 0);
        // Only that some next screen was started is checked.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
