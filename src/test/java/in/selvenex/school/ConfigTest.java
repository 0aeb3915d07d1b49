/*
 * Tests the app's Config helpers under Robolectric. They cover the custom toast layout, the app
 * colour read from its own preference file, and permission checks with checkbox and switch tints.
 * They also cover the connectivity check, the chat counters and group id list on the application
 * object, and the country-code download from a stub server on port 80.
 */
package in.selvenex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import in.selvenex.school.FCM.Config;
import in.selvenex.school.schoolnew.FirstScreenActivity;
import stubserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void customToastShowsTheMessageAndItsImage() {
        Activity activity = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        Config.myToast(activity, "ic_attendance", "Attendance saved", Gravity.CENTER);
        android.view.View view = ShadowToast.getLatestToast().getView();
        assertEquals("Attendance saved", ((TextView) view.findViewById(R.id.tv_of_toast)).getText().toString());
        // Only the presence of some drawable is checked for the image named ic_attendance.
        assertNotNull(((ImageView) view.findViewById(R.id.iv_of_toast)).getDrawable());
    }

    @Test
    public void appColourComesFromItsOwnPreferenceFile() {
        Activity activity = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        // With nothing stored, the colour is rgb(230, 74, 25).
        assertEquals(Color.rgb(230, 74, 25), Config.getAppColor(activity, false));
        // commit writes synchronously, so the next read already sees Color.BLUE; the call with
        // true is the one after which the status bar colour is checked.
        app.getSharedPreferences(Config.APP_COLOR_PREF, Context.MODE_PRIVATE).edit().putInt(Config.APP_COLOR, Color.BLUE).commit();
        assertEquals(Color.BLUE, Config.getAppColor(activity, true));
        assertEquals(Color.BLUE, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void permissionCheckAndWidgetColours() {
        // Robolectric grants no runtime permissions by default, so CAMERA starts denied.
        assertFalse(Config.hasPermissions(app, Manifest.permission.CAMERA));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(Config.hasPermissions(app, Manifest.permission.CAMERA));
        // The checked state gives the colour passed in, and any other state gives light grey.
        assertEquals(Color.RED, Config.getCheckBoxColor(Color.RED).getColorForState(new int[]{android.R.attr.state_checked}, 0));
        assertEquals(Color.LTGRAY, Config.getCheckBoxColor(Color.RED).getColorForState(new int[]{}, 0));
        Activity activity = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        SwitchCompat switchView = new SwitchCompat(activity);
        Config.setSwitchCompactColor(switchView, Color.RED);
        // Only that the switch ends up with a thumb drawable is checked.
        assertNotNull(switchView.getThumbDrawable());
    }

    @Test
    public void internetCheckOnADeviceWithWifiAlone() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile has no network info, so Wi-Fi alone decides: connected gives true, disconnected
        // gives false.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Config.checkInternet(app));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Config.checkInternet(app));
    }

    @Test
    public void chatCountersCountMessagesAndGroupsOnce() {
        // The Robolectric application is the app's Config class, so the counters and group list
        // live on that application object.
        Config config = (Config) RuntimeEnvironment.getApplication();
        // Worked: set to 2, increased to 3, decreased by 1 back to 2.
        config.setNumberOfMessageCounter(2);
        config.increaseNumberOfMessageCounter();
        config.decreaseNumberOfMessageCounter(1);
        assertEquals(2, config.getNumberOfMessageCounter());
        // Adding 7 twice keeps a single 7, and removing it twice does not fail, so only 9 remains.
        config.addGroupIdChatList(7);
        config.addGroupIdChatList(7);
        config.addGroupIdChatList(9);
        config.removeGroupIdChatList(7);
        config.removeGroupIdChatList(7);
        assertEquals(java.util.Collections.singletonList(9), config.getGroupIdsList());
    }

    /** The fixed host is pointed at this machine by jdk.net.hosts.file (set in the pom's argLine). */
    @Test
    public void countryCodesAreFetchedAndStored() throws Exception {
        // The server is stopped in finally so the port is freed even when an assertion fails.
        SchoolServer server = SchoolServer.start(80);
        try {
            Config.getCountryCode(app);
            // The fetch finishes in the background; the wait ends once the stored string is
            // non-empty, and that string is then parsed as JSON whose Code is "200".
            TestSupport.waitFor(() -> !app.getSharedPreferences(Config.COUNTRY_CODE, Context.MODE_PRIVATE)
                    .getString(Config.COUNTRY_CODE, "").isEmpty());
            String stored = app.getSharedPreferences(Config.COUNTRY_CODE, Context.MODE_PRIVATE).getString(Config.COUNTRY_CODE, "");
            assertEquals("200", new org.json.JSONObject(stored).getString("Code"));
        } finally {
            server.stop();
        }
    }
}
