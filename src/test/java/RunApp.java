/*
 * Drives the app inside a Robolectric test to write one screenshot. It opens FirstScreenActivity
 * and fills the host field. Only when app.user is set does it fill the sign-in fields, tap sign in
 * and build the activity that sign-in starts. With app.open also set, it clicks the named view on
 * that screen and builds the activity the click starts. Whichever activity was reached last goes
 * to TestSupport.picture with the file from app.picture.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import in.selvenex.school.R;
import in.selvenex.school.TestSupport;
import in.selvenex.school.schoolnew.FirstScreenActivity;

/**
 * Starts the app's launcher activity on this machine (Robolectric is the host), pointed at a running
 * server (-Dapp.host), optionally signs in (-Dapp.org, -Dapp.user, -Dapp.password), and writes a
 * picture of the screen shown (-Dapp.picture); -Dapp.open=<a home button's id> then opens that screen.
 * Run by name only: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume so its views exist and can
        // be filled.
        Activity shown = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        ((EditText) shown.findViewById(R.id.et_host_name)).setText(System.getProperty("app.host", FirstScreenActivity.DEFAULT_HOST));
        String user = System.getProperty("app.user");
        if (user != null) {
            ((EditText) shown.findViewById(R.id.et_organization_name)).setText(System.getProperty("app.org", "demoschool"));
            ((EditText) shown.findViewById(R.id.et_user_name)).setText(user);
            ((EditText) shown.findViewById(R.id.et_password)).setText(System.getProperty("app.password", ""));
            shown.findViewById(R.id.btn_sign_in).performClick();
            final Activity signIn = shown;
            Intent[] next = new Intent[1];
            // Sign-in either starts a next activity or finishes the first screen. The one-slot
            // array lets the lambda hand back the intent it found. If the screen finishes with no
            // intent, the picture is of the sign-in screen.
            TestSupport.waitFor(() -> (next[0] = shadowOf(signIn).getNextStartedActivity()) != null || signIn.isFinishing());
            if (next[0] != null) {
                // Robolectric records started intents but does not launch them, so the target
                // class is built by hand with that same intent.
                shown = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
                // A fixed three-second wait gives the new screen time to load before the picture;
                // the condition only turns true once the clock passes end.
                long end = System.currentTimeMillis() + 3000;
                TestSupport.waitFor(() -> System.currentTimeMillis() > end);
                String open = System.getProperty("app.open");
                if (open != null) {
                    // app.open is a resource id name looked up in the app's package at run time
                    // with getIdentifier.
                    shown.findViewById(shown.getResources().getIdentifier(open, "id", shown.getPackageName())).performClick();
                    Intent screen = shadowOf(shown).getNextStartedActivity();
                    shown = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup().get();
                    long shownAt = System.currentTimeMillis() + 3000;
                    TestSupport.waitFor(() -> System.currentTimeMillis() > shownAt);
                }
            }
        }
        // Without app.picture the file is target/screen.png, relative to the working directory.
        File picture = new File(System.getProperty("app.picture", "target/screen.png"));
        TestSupport.picture(shown, picture);
        System.out.println("Screen " + shown.getClass().getSimpleName() + " written to " + picture.getAbsolutePath());
    }
}
