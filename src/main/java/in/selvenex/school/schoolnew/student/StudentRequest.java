/*
 * Every students screen calls send with an HTTP method, a path under V5/ on the HostName
 * preference and an optional body; send shows the activity's progressBar until an answer or error
 * arrives. Headers are read from the session preferences when Volley asks for them, so they carry
 * the values stored at that moment. The onSuccess listener runs only for code "200", on the main
 * thread where Volley delivers answers, and the caller decides what happens next. Volley errors go
 * to Config.responseVolleyErrorHandler with the same screen view.
 */
package in.selvenex.school.schoolnew.student;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.common.Gc;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One V5 request of the students screens (their layouts hold ll_student_screen and progressBar):
 * the session headers, and the body's "code": "200" goes to onSuccess, "401" and "500" set
 * NOTAUTHORIZED or ISORGANIZATIONDELETED and go back to the home screen, any other code shows
 * "message".
 */
public final class StudentRequest {

    /**
     * Only static helpers; no instance is ever made.
     */
    private StudentRequest() {
    }

    public static void send(Activity activity, int method, String path, JSONObject body,
                            Response.Listener<JSONObject> onSuccess) {
        View screen = activity.findViewById(R.id.ll_student_screen);
        View progressBar = activity.findViewById(R.id.progressBar);
        // Hidden again on both the answer and the error path, so every finished request leaves the
        // bar gone.
        progressBar.setVisibility(View.VISIBLE);
        JsonObjectRequest request = new JsonObjectRequest(method,
                Gc.getSharedPreference("HostName", activity) + "V5/" + path, body, response -> {
            progressBar.setVisibility(View.GONE);
            // The switch reads "code" from the JSON body, not the HTTP status; a body without
            // "code" falls to the default case.
            switch (response.optString("code")) {
                case "200":
                    onSuccess.onResponse(response);
                    break;
                case "401":
                    backHome(activity, "NOTAUTHORIZED");
                    break;
                case "500":
                    backHome(activity, "ISORGANIZATIONDELETED");
                    break;
                default:
                    // Any code other than the three above, e.g. "400", shows the server's text on
                    // ll_student_screen.
                    Config.responseSnackBarHandler(response.optString("message"), screen, screen.getResources().getColor(R.color.fragment_first_blue));
                    break;
            }
        }, error -> {
            progressBar.setVisibility(View.GONE);
            Config.responseVolleyErrorHandler(activity, error, screen);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("APPKEY", "YOUR_APP_KEY");
                headers.put("ORGKEY", Gc.getSharedPreference("organizationKey", activity));
                headers.put("DBNAME", Gc.getSharedPreference("organization_name", activity));
                headers.put("DEVICE", "ANDROID");
                headers.put("DEVICEID", Gc.id(activity));
                headers.put("USERID", Gc.getSharedPreference("USERID", activity));
                headers.put("USERTYPE", Gc.getSharedPreference("UserTypeId", activity));
                headers.put("ACCESSTOKEN", Gc.getSharedPreference("accessToken", activity));
                headers.put("PLANTYPE", Gc.getSharedPreference(Gc.ERPPLANTYPE, activity));
                return headers;
            }
        };
        // No retry: a create or a message must not be sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppRequestQueueController.getInstance(activity).addToRequestQueue(request);
    }

    /** Sets the flag and returns to the home screen, which tells the user and signs out. */
    private static void backHome(Activity activity, String flag) {
        // The flag is stored before the home screen starts, since apply updates the in-memory
        // preferences at once.
        HashMap<String, String> map = new HashMap<>();
        map.put(flag, "TRUE");
        Gc.setSharedPreference(map, activity);
        // CLEAR_TOP with SINGLE_TOP returns to a home screen already in the task instead of
        // stacking another one.
        activity.startActivity(new Intent(activity, AdminNavigationDrawerNew.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Finishing removes the screen that got the answer, so back does not return to it.
        activity.finish();
    }
}
