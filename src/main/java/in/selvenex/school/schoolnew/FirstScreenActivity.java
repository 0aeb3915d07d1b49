/*
 * Collects server address, organisation, user name and password, and posts them as JSON to
 * V5/user/login. On code "200" it wipes the previous user's local data, stores the login result as
 * preferences and opens the home screen. A blank field stops the request with an error on the
 * first blank one. Any other code shows the server's message, and a network failure shows a Volley
 * error toast. The progress bar shows while the request runs and hides on either outcome.
 */
package in.selvenex.school.schoolnew;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.Prefs;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.common.Gc;

/**
 * Sign-in (the launcher): server address, organisation, user name and password are checked by the
 * school's server (POST V5/user/login); on "200" the session's preferences are stored and the
 * home screen opens. The server address is the setting that points HostName at a machine.
 */
public class FirstScreenActivity extends AppCompatActivity {

    /**
     * Prefilled when the stored host name is empty; the user may overwrite it.
     */
    public static final String DEFAULT_HOST = "http://127.0.0.1:8080/";
    private EditText et_host_name, et_organization_name, et_user_name, et_password;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_screen);
        et_host_name = findViewById(R.id.et_host_name);
        et_organization_name = findViewById(R.id.et_organization_name);
        et_user_name = findViewById(R.id.et_user_name);
        et_password = findViewById(R.id.et_password);
        progressBar = findViewById(R.id.progressBar);
        String host = Gc.getSharedPreference("HostName", this);
        et_host_name.setText(host.isEmpty() ? DEFAULT_HOST : host);
        et_organization_name.setText(Gc.getSharedPreference("organization_name", this));
        Button btn_sign_in = findViewById(R.id.btn_sign_in);
        btn_sign_in.setOnClickListener(v -> signIn());
    }

    /**
     * Returns true and marks the field when its text is blank after trimming, so a field of spaces
     * alone counts as empty.
     */
    private boolean refuseEmpty(EditText field) {
        if (field.getText().toString().trim().isEmpty()) {
            field.setError(getString(R.string.field_required));
            field.requestFocus();
            return true;
        }
        return false;
    }

    void signIn() {
        // Short-circuit order checks the fields top to bottom and stops at the first empty one, so
        // only that field gets the error and the focus.
        if (refuseEmpty(et_host_name) || refuseEmpty(et_organization_name)
                || refuseEmpty(et_user_name) || refuseEmpty(et_password)) return;
        String host = et_host_name.getText().toString().trim();
        // Ensures a trailing slash, so "V5/user/login" and the later paths are appended as a path
        // segment rather than joined onto the port or host text.
        final String hostName = host.endsWith("/") ? host : host + "/";
        JSONObject body = new JSONObject();
        try {
            body.put("OrganizationName", et_organization_name.getText().toString().trim());
            body.put("UserName", et_user_name.getText().toString().trim());
            // The password is sent untrimmed, so leading or trailing spaces are part of it.
            body.put("Password", et_password.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Config.hideKeyboard(this);
        progressBar.setVisibility(View.VISIBLE);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, hostName + "V5/user/login", body,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    // optString also turns a numeric 200 into "200", so either form matches. A
                    // missing code gives "" and goes to the message branch.
                    if ("200".equals(response.optString("code"))) {
                        // Drops what the previous user left on the device, as Config's Exit does.
                        AdminNavigationDrawerNew.dropLocalData(this);
                        // Order matters: dropLocalData clears the whole preference file, so the
                        // new session has to be stored after it, not before.
                        storeSession(hostName, response.optJSONObject("result"));
                        // Stays below home, so that Config's Exit (FLAG_ACTIVITY_CLEAR_TOP) clears everything above it.
                        startActivity(new Intent(this, AdminNavigationDrawerNew.class));
                    } else {
                        Config.showToast(this, response.optString("message"));
                    }
                }, error -> {
                    progressBar.setVisibility(View.GONE);
                    Config.responseVolleyErrorToast(this, error);
                }) {
            // Unlike authHeaders for later screens, login sends no organisation key, user id or
            // access token.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("APPKEY", "YOUR_APP_KEY");
                headers.put("Content-Type", "application/json");
                headers.put("DEVICE", "ANDROID");
                headers.put("DEVICEID", Gc.id(getApplicationContext()));
                return headers;
            }
        };
        AppRequestQueueController.getInstance(this).addToRequestQueue(request, "signIn");
    }

    /** Stores what the screens read: Gc strings and Prefs values live in the same file. */
    private void storeSession(String hostName, JSONObject result) {
        HashMap<String, String> map = new HashMap<>();
        map.put("HostName", hostName);
        map.put(Config.applicationVersionName, Config.applicationVersionNameValue);
        map.put("organization_name", result.optString("organizationName"));
        map.put("organizationKey", result.optString("organizationKey"));
        map.put("USERID", result.optString("userId"));
        map.put("UserTypeId", result.optString("userTypeId"));
        map.put("accessToken", result.optString("accessToken"));
        map.put(Gc.ERPPLANTYPE, result.optString("planType"));
        map.put("ERPADDVERTISEMENTSTATUS", result.optString("advertisementStatus"));
        // The same session value is stored under both APPSESSION and Config.SESSION.
        map.put("APPSESSION", result.optString("session"));
        map.put(Config.SESSION, result.optString("session"));
        map.put(Config.SESSION_DATA, result.optString("sessionData"));
        map.put("SIGNEDINUSERROLE", result.optString("role"));
        map.put("userTypeValue", result.optString("userTypeValue"));
        map.put("user_type", result.optString("userType"));
        // A login answer without admissionId stores "" here.
        map.put("loggedUserID", result.optString("admissionId"));
        // An absent studentData stores "". A JSON object or array under that key is stored as its
        // text.
        map.put("StudentData", result.has("studentData") ? result.optString("studentData") : "");
        // Both sign-out flags start as FALSE, so the home screen does not sign the new user out at
        // once.
        map.put("NOTAUTHORIZED", "FALSE");
        map.put("ISORGANIZATIONDELETED", "FALSE");
        SharedPreferences.Editor editor = Prefs.with(this).getSharedPreferences().edit();
        JSONObject permissions = result.optJSONObject("permissions");
        if (permissions != null) {
            for (Iterator<String> keys = permissions.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = permissions.opt(key);
                // Boolean permissions are stored as booleans so getBoolean can read them, as the
                // home screen does for the fee payment permission. Every other value is stored as
                // text: 5 becomes "5" and a JSON null becomes "null".
                if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                else map.put(key, String.valueOf(value));
            }
        }
        // commit() writes synchronously, so the boolean permissions are saved before the string
        // map is written.
        editor.commit();
        Gc.setSharedPreference(map, this);
    }
}
