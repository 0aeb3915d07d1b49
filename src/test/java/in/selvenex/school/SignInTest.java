/*
 * Checks sign-in through the app's first screen against the server. The admin and parent tests
 * check which preferences a session leaves behind. Another test checks that a new sign-in removes
 * the earlier user's recent chats. The last two expect a wrong password, an unknown organisation
 * or an empty field to end with no started activity and no stored token.
 */
package in.selvenex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import in.selvenex.school.FCM.Config;
import in.selvenex.school.schoolnew.FirstScreenActivity;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.chatdb.ChatDatabase;
import in.selvenex.school.schoolnew.chatdb.ChatListEntity;
import in.selvenex.school.schoolnew.common.Gc;

public class SignInTest extends SignedInTestBase {

    /**
     * Returns the SharedPreferences behind Prefs, which the checks read directly under keys such
     * as organization_name and accessToken.
     */
    private SharedPreferences prefs() {
        return Prefs.with(RuntimeEnvironment.getApplication()).getSharedPreferences();
    }

    @Test
    public void adminSignsInAndTheSessionIsStored() {
        Intent next = signIn("admin", "admin123");
        assertNotNull(next);
        assertEquals(AdminNavigationDrawerNew.class.getName(), next.getComponent().getClassName());
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The host typed into the form is kept as HostName, including the trailing slash that
        // host() adds.
        assertEquals(host(), Gc.getSharedPreference("HostName", app));
        assertEquals(Config.applicationVersionNameValue, prefs().getString(Config.applicationVersionName, ""));
        assertEquals("demoschool", prefs().getString("organization_name", ""));
        assertEquals("ADMIN", Gc.getSharedPreference("SIGNEDINUSERROLE", app));
        assertFalse(Gc.getSharedPreference("accessToken", app).isEmpty());
        // The session stored under session must equal the one stored as APPSESSION.
        assertEquals(prefs().getString("session", ""), Gc.getSharedPreference("APPSESSION", app));
        // An admin is expected to be granted student setup and fee payment permission.
        assertEquals("TRUE", Gc.getSharedPreference("STUDENTSETUPALLOWED", app));
        assertTrue(prefs().getBoolean(Config.FEE_PAYMENT_PERMISSION, false));
    }

    @Test
    public void parentSignInStoresTheirStudent() {
        assertNotNull(signIn("parent1", "parent123"));
        assertEquals("STUDENTPARENT", Gc.getSharedPreference("SIGNEDINUSERROLE", RuntimeEnvironment.getApplication()));
        assertFalse(prefs().getString("loggedUserID", "").isEmpty());
        // The parent's student is stored as JSON object text.
        assertTrue(prefs().getString("StudentData", "").startsWith("{"));
    }

    @Test
    public void aNewSignInDropsThePreviousUsersRecentChats() {
        assertNotNull(signIn("staff1", "staff123"));
        // A chat row stored during the staff session must be gone after the parent signs in.
        ChatListEntity chat = new ChatListEntity();
        chat.with = "A2";
        chat.withType = "student";
        ChatDatabase.getDatabase(RuntimeEnvironment.getApplication()).chatListModel().insertChatList(chat);
        assertNotNull(signIn("parent1", "parent123"));
        assertEquals(0, ChatDatabase.getDatabase(RuntimeEnvironment.getApplication()).query("SELECT * FROM ChatListEntity", null).getCount());
    }

    @Test
    public void wrongPasswordOrOrganisationIsRefusedWithTheServersMessage() {
        // signIn returns null when the progress bar hides without any activity having been
        // started.
        assertNull(signIn("admin", "wrong"));
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("accessToken", ""));
        // A new first screen is built for the attempt with an unknown organisation.
        FirstScreenActivity activity = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        assertNull(signIn(activity, "noschool", "admin", "admin123"));
        assertEquals("Organisation not found", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("accessToken", ""));
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() {
        FirstScreenActivity activity = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        // An empty password is refused before any request: the field gets an error, the progress
        // bar is hidden and no token is stored.
        assertNull(signIn(activity, "demoschool", "admin", ""));
        assertNotNull(((EditText) activity.findViewById(R.id.et_password)).getError());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("", prefs().getString("accessToken", ""));
    }
}
