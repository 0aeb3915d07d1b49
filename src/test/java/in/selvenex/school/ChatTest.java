/*
 * Checks the chat screens end to end for seeded users. Each test signs in, opens a tab of the home
 * screen and compares the visible list rows, read as "name" or "name: message", with the expected
 * ones in order. Conversations are opened from the intent the home screen starts. Messages are
 * sent by filling et_message and clicking send, and rows are polled until they match. The tests
 * cover role text in another case, lists that depend on role and permissions, blank messages and a
 * revoked access token.
 */
package in.selvenex.school;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import in.selvenex.school.schoolnew.DB.MainDatabase;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.chat.ChatConversationActivity;
import in.selvenex.school.schoolnew.common.Gc;

public class ChatTest extends SignedInTestBase {

    /**
     * Application context used for the Room queries and for setting stored values.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Kept so home() can destroy the previous home screen before signing in as another user within
     * one test.
     */
    private ActivityController<AdminNavigationDrawerNew> shown;

    /** Signs in and waits for the home screen's data load; the previous home screen is closed. */
    private AdminNavigationDrawerNew home(String user, String password) {
        // The old screen is torn down in lifecycle order: pause, stop, destroy.
        if (shown != null) shown.pause().stop().destroy();
        shown = Robolectric.buildActivity(AdminNavigationDrawerNew.class, signIn(user, password)).setup();
        AdminNavigationDrawerNew home = shown.get();
        // The home counts as loaded once CommunicationPermissionsEntity has any row.
        TestSupport.waitFor(() -> MainDatabase.getDatabase(app).query("SELECT * FROM CommunicationPermissionsEntity", null).getCount() > 0);
        return home;
    }

    /** Lays the screen out and reads each row of the list as "name" or "name: message". */
    private static List<String> rows(Activity activity, int listId) {
        View root = activity.getWindow().getDecorView();
        // Measuring at exactly 1000x3000 px and laying out makes the RecyclerView bind its
        // children; without a size it has none and getChildCount stays 0.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 3000);
        RecyclerView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // A list view that is not found gives an empty row list rather than failing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.tv_chat_message);
            // Example: a row named Ravi Shah with a visible message Hello Meera reads "Ravi Shah:
            // Hello Meera"; with the message view not visible it reads "Ravi Shah".
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_chat_name)).getText()
                    + (message.getVisibility() == View.VISIBLE ? ": " + message.getText() : ""));
        }
        return rows;
    }

    private static void assertRows(Activity activity, int listId, String... expected) {
        try {
            // Polls until the rows equal expected in order; with no expected rows it waits for an
            // empty list.
            TestSupport.waitFor(() -> Arrays.asList(expected).equals(rows(activity, listId)));
        } catch (AssertionError e) {
            // When the wait ends in an AssertionError, the comparison is repeated with
            // assertEquals so the failure shows expected and actual rows.
            assertEquals(Arrays.asList(expected), rows(activity, listId));
        }
    }

    /** Shows a chat tab of the home screen and checks its rows. */
    private static void tab(Activity home, int button, int listId, String... expected) {
        home.findViewById(button).performClick();
        assertRows(home, listId, expected);
    }

    /** Taps a row of the shown list and opens the conversation it starts. */
    private ChatConversationActivity tap(Activity home, int listId, int row) {
        ((RecyclerView) home.findViewById(listId)).getChildAt(row).performClick();
        // The click only records an intent; it must target ChatConversationActivity before that
        // activity is built from it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatConversationActivity.class.getName(), intent.getComponent().getClassName());
        return start(ChatConversationActivity.class, intent);
    }

    private static void send(ChatConversationActivity chat, String text, String... expected) {
        ((EditText) chat.findViewById(R.id.et_message)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        assertRows(chat, R.id.rv_messages, expected);
    }

    @Test
    public void adminListsSectionsStaffAndStudents() {
        AdminNavigationDrawerNew home = home("admin", "admin123");
        // With nothing sent yet, the recent tab is expected to show no rows.
        tab(home, R.id.btn_chat_groups, R.id.staffList, "Class 1 A", "Class 1 B", "Class 2 A");
        tab(home, R.id.btn_chat_staff, R.id.staffList, "Lena Ortiz", "Meera Iyer", "Ravi Shah");
        tab(home, R.id.btn_chat_students, R.id.staffList, "Asha Kumar", "Ben Carter", "Chen Li");
        tab(home, R.id.btn_chat_recent, R.id.rv_recent_chat);

        // A role stored in another case is the same role.
        HashMap<String, String> map = new HashMap<>();
        map.put("SIGNEDINUSERROLE", "Admin");
        Gc.setSharedPreference(map, app);
        tab(home, R.id.btn_chat_staff, R.id.staffList, "Lena Ortiz", "Meera Iyer", "Ravi Shah");
        tab(home, R.id.btn_chat_students, R.id.staffList, "Asha Kumar", "Ben Carter", "Chen Li");
    }

    @Test
    public void messagesGoBothWaysAndReachTheRecentList() {
        // staff1's staff list leaves out Ravi Shah, and staff1's message appears under that name,
        // so staff1 is Ravi Shah; row 1 is Meera Iyer.
        AdminNavigationDrawerNew home = home("staff1", "staff123");
        tab(home, R.id.btn_chat_staff, R.id.staffList, "Lena Ortiz", "Meera Iyer");
        send(tap(home, R.id.staffList, 1), "Hello Meera", "Ravi Shah: Hello Meera");
        tab(home, R.id.btn_chat_recent, R.id.rv_recent_chat, "Meera Iyer: Hello Meera");

        // Admin's reply appears as Meera Iyer, so admin opens row 2, Ravi Shah, and first sees
        // staff1's message.
        home = home("admin", "admin123");
        tab(home, R.id.btn_chat_staff, R.id.staffList, "Lena Ortiz", "Meera Iyer", "Ravi Shah");
        ChatConversationActivity chat = tap(home, R.id.staffList, 2);
        assertRows(chat, R.id.rv_messages, "Ravi Shah: Hello Meera");
        send(chat, "Hi Ravi", "Ravi Shah: Hello Meera", "Meera Iyer: Hi Ravi");
        // A recent row carries the other person's name and the latest message, here the reply.
        tab(home, R.id.btn_chat_recent, R.id.rv_recent_chat, "Ravi Shah: Hi Ravi");
        // Recent row 0 opens the same conversation, with both messages in the order they were
        // sent.
        assertRows(tap(home, R.id.rv_recent_chat, 0), R.id.rv_messages, "Ravi Shah: Hello Meera", "Meera Iyer: Hi Ravi");
    }

    @Test
    public void listsFollowRoleAndPermissions() {
        // Staff sees all three class sections, while parent1 below sees only two.
        tab(home("staff1", "staff123"), R.id.btn_chat_groups, R.id.staffList, "Class 1 A", "Class 1 B", "Class 2 A");
        AdminNavigationDrawerNew home = home("parent1", "parent123");
        tab(home, R.id.btn_chat_staff, R.id.staffList, "Lena Ortiz", "Meera Iyer", "Ravi Shah");
        tab(home, R.id.btn_chat_students, R.id.staffList);
        // For a parent the students tab lists nothing; the empty view shows the permission text
        // joined directly to the student label.
        String denied = app.getString(R.string.you_dont_have_permission_to_send_messages_to) + app.getString(R.string.student);
        TestSupport.waitFor(() -> denied.equals(((TextView) home.findViewById(R.id.textViewNoRecentChat)).getText().toString()));
        tab(home, R.id.btn_chat_groups, R.id.staffList, "Class 1 A", "Class 1 B");
        // In the group conversation parent1's message appears under Asha Kumar.
        send(tap(home, R.id.staffList, 0), "Hi class", "Asha Kumar: Hi class");
        tab(home, R.id.btn_chat_recent, R.id.rv_recent_chat, "Class 1 A: Hi class");
    }

    @Test
    public void emptyMessageIsRefusedAndRevokedTokenGoesHome() {
        AdminNavigationDrawerNew home = home("staff1", "staff123");
        tab(home, R.id.btn_chat_students, R.id.staffList, "Asha Kumar", "Ben Carter", "Chen Li");
        ChatConversationActivity chat = tap(home, R.id.staffList, 1);
        // Calling send with no expected rows waits for an empty message list, so the blank text
        // adds no row.
        send(chat, "   ");
        assertEquals(app.getString(R.string.error_field_required), ((EditText) chat.findViewById(R.id.et_message)).getError().toString());
        send(chat, "Homework?", "Ravi Shah: Homework?");

        HashMap<String, String> map = new HashMap<>();
        // With the token replaced, the next send is expected to be refused: the chat finishes,
        // NOTAUTHORIZED becomes "TRUE" and the home activity is started.
        map.put("accessToken", "revoked");
        Gc.setSharedPreference(map, app);
        ((EditText) chat.findViewById(R.id.et_message)).setText("Again");
        chat.findViewById(R.id.btn_send).performClick();
        TestSupport.waitFor(chat::isFinishing);
        assertEquals("TRUE", Gc.getSharedPreference("NOTAUTHORIZED", app));
        assertEquals(AdminNavigationDrawerNew.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }
}
