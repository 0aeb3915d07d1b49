package in.selvenex.school;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.selvenex.school.schoolnew.FirstScreenActivity;
import stubserver.SchoolServer;

/** Starts the stand-in server in-process and signs in through the app's own sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInTestBase {

    protected SchoolServer server;

    @Before
    public void startServer() throws Exception {
        // Material's snackbar queue is a static singleton; a snackbar left showing by an earlier
        // test (whose main-looper messages were dropped) would hold back every later one.
        java.lang.reflect.Field queue = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        queue.setAccessible(true);
        queue.set(null, null);
        server = SchoolServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String host() {
        return "http://127.0.0.1:" + server.port() + "/";
    }

    /** Fills the sign-in form and presses the button; returns the activity it started, or null. */
    protected Intent signIn(FirstScreenActivity activity, String organization, String user, String password) {
        ((EditText) activity.findViewById(R.id.et_host_name)).setText(host());
        ((EditText) activity.findViewById(R.id.et_organization_name)).setText(organization);
        ((EditText) activity.findViewById(R.id.et_user_name)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_sign_in).performClick();
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                || activity.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE);
        return next[0];
    }

    protected Intent signIn(String user, String password) {
        return signIn(Robolectric.buildActivity(FirstScreenActivity.class).setup().get(), "demoschool", user, password);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
