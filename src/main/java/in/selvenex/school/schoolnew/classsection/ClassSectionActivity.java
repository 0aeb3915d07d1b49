/*
 * Creates a class from a name and comma-separated sections, and lists the session's existing class
 * sections below the form. The list comes from an observed Room query for the APPSESSION
 * preference, so it redraws on its own once createClass's answer rows are inserted on a background
 * thread. createClass sends the trimmed fields with that same session and clears the form only on
 * success. Other codes show the server's message or, for 401 and 500, set a flag and return to the
 * admin drawer.
 */
package in.selvenex.school.schoolnew.classsection;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.DB.MainDatabase;
import in.selvenex.school.schoolnew.DB.SchoolClassSectionEntity;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.common.Gc;
import in.selvenex.school.schoolnew.model.ClassNameSectionName;

/**
 * Creates a class with its sections (POST V5/classSection/classSections, body {ClassName,
 * Sections: "A,B", Session}). The server answers with every class section of the session, which
 * replaces the local rows, so the subject assignment dialog and the student screens list them.
 */
public class ClassSectionActivity extends AppCompatActivity {

    /**
     * Main Room database, shared by the list observer and the insert of the server's answer.
     */
    private MainDatabase mDb;
    /**
     * Not cancelable, so the dialog stays up until the response or error handler cancels it.
     */
    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_section);
        mDb = MainDatabase.getDatabase(this);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Config.getAppColor(this, true)));
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(false);
        EditText className = findViewById(R.id.et_class_name), sections = findViewById(R.id.et_section_names);
        findViewById(R.id.btn_create_class).setOnClickListener(v -> {
            if (className.getText().toString().trim().isEmpty()) {
                className.setError(getString(R.string.error_field_required));
            } else if (sections.getText().toString().replace(",", "").trim().isEmpty()) {
                sections.setError(getString(R.string.error_field_required));
            } else {
                createClass(className.getText().toString().trim(), sections.getText().toString().trim());
            }
        });
        TextView list = findViewById(R.id.tv_class_section_list);
        // The observer is tied to this activity's lifecycle and queries the session read here, the
        // same one createClass sends, so rows returned for it show up in the list.
        mDb.schoolClassSectionModel().getClassNameSectionList(Gc.getSharedPreference("APPSESSION", this))
                .observe(this, rows -> {
                    StringBuilder text = new StringBuilder();
                    for (ClassNameSectionName row : rows) text.append(row.ClassName).append(" ").append(row.SectionName).append("\n");
                    // trim drops the newline after the last row, and an empty result shows empty
                    // text.
                    list.setText(text.toString().trim());
                });
    }

    private void createClass(String className, String sections) {
        JSONObject body = new JSONObject();
        try {
            body.put("ClassName", className);
            body.put("Sections", sections);
            body.put("Session", Gc.getSharedPreference("APPSESSION", this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressBar.show();
        String url = Gc.getSharedPreference("HostName", this) + "V5/classSection/classSections";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, response -> {
            progressBar.cancel();
            switch (response.optString("code")) {
                case "200":
                    // TypeToken keeps the List element type for Gson, which erasure would
                    // otherwise lose. The JSON array is re-serialized to text for it.
                    List<SchoolClassSectionEntity> rows = new Gson().fromJson(response.optJSONObject("result")
                            .optJSONArray("classSections").toString(), new TypeToken<List<SchoolClassSectionEntity>>() {}.getType());
                    // The insert runs on a plain thread rather than the main one, and the observer
                    // above then redraws the list.
                    new Thread(() -> mDb.schoolClassSectionModel().insertClassSections(rows)).start();
                    ((EditText) findViewById(R.id.et_class_name)).setText("");
                    ((EditText) findViewById(R.id.et_section_names)).setText("");
                    // Success uses the green color and every other non-401/500 code the blue one
                    // below. The form is cleared only on 200, so failed input stays for
                    // correction.
                    Config.responseSnackBarHandler(response.optString("message"), findViewById(R.id.ll_class_section_activity),
                            getResources().getColor(R.color.fragment_first_green));
                    break;
                case "401":
                case "500":
                    HashMap<String, String> flag = new HashMap<>();
                    // 401 stores NOTAUTHORIZED and 500 stores ISORGANIZATIONDELETED as TRUE. The
                    // existing admin drawer is then brought back with the screens above it
                    // cleared.
                    flag.put(response.optString("code").equals("401") ? "NOTAUTHORIZED" : "ISORGANIZATIONDELETED", "TRUE");
                    Gc.setSharedPreference(flag, this);
                    startActivity(new Intent(this, AdminNavigationDrawerNew.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                    break;
                default:
                    Config.responseSnackBarHandler(response.optString("message"), findViewById(R.id.ll_class_section_activity),
                            getResources().getColor(R.color.fragment_first_blue));
                    break;
            }
        }, error -> {
            // The dialog is cancelled on network errors too, since being uncancellable it would
            // otherwise block the screen.
            progressBar.cancel();
            Config.responseVolleyErrorHandler(this, error, findViewById(R.id.ll_class_section_activity));
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AdminNavigationDrawerNew.authHeaders(ClassSectionActivity.this);
            }
        };
        AppRequestQueueController.getInstance(this).addToRequestQueue(request, "createClass");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this screen.
        finish();
        return true;
    }
}
