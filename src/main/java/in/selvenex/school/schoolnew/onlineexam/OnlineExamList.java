/*
 * Fetches the exam list in onResume, with the session headers from
 * AdminNavigationDrawerNew.authHeaders, so coming back from an exam refreshes each status. Two
 * lists stay index-aligned: exams holds each exam's JSON and the adapter its display row, and both
 * are filled in the same loop, so a tapped position picks the matching JSON. Codes "401" and "500"
 * set a session flag and return to the home screen; any other code shows the server's message;
 * Volley errors go to Config.responseVolleyErrorHandler.
 */
package in.selvenex.school.schoolnew.onlineexam;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.common.Gc;

/**
 * The online exams assigned to the signed-in student or parent (GET V5/onlineExam/onlineExams,
 * reloaded whenever the screen shows); tapping one starts it in StartOnlineExam with its JSON as
 * the "exam" extra. A submitted exam can be opened again: the server refuses its second submit.
 */
public class OnlineExamList extends AppCompatActivity {

    /**
     * Kept in step with the adapter's rows; the click listener indexes this list by the list view
     * position.
     */
    private final ArrayList<JSONObject> exams = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_exam_list);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.lv_online_exams);
        list.setAdapter(adapter);
        // The whole exam JSON travels as a string, so StartOnlineExam can start the exam from it
        // without fetching it again.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, StartOnlineExam.class).putExtra("exam", exams.get(position).toString())));
    }

    @Override
    protected void onResume() {
        super.onResume();
        String url = Gc.getSharedPreference("HostName", this) + "V5/onlineExam/onlineExams";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            String code = response.optString("code");
            switch (code) {
                case "200":
                    // Both lists are cleared together and only on success, so a failed reload
                    // keeps the previous rows and their alignment.
                    exams.clear();
                    adapter.clear();
                    JSONArray result = response.optJSONObject("result").optJSONArray("onlineExams");
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject exam = result.optJSONObject(i);
                        exams.add(exam);
                        adapter.add(getString(R.string.online_exam_row, exam.optString("onlineExamName"), exam.optString("examStatus")));
                    }
                    break;
                case "401":
                case "500":
                    HashMap<String, String> flag = new HashMap<>();
                    // "401" stores NOTAUTHORIZED and "500" stores ISORGANIZATIONDELETED, each with
                    // the value "TRUE", for the home screen to act on.
                    flag.put(code.equals("401") ? "NOTAUTHORIZED" : "ISORGANIZATIONDELETED", "TRUE");
                    Gc.setSharedPreference(flag, this);
                    // CLEAR_TOP with SINGLE_TOP brings back a home screen already in the task
                    // instead of stacking a new one, and finish removes this screen.
                    startActivity(new Intent(this, AdminNavigationDrawerNew.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                    break;
                default:
                    Config.responseSnackBarHandler(response.optString("message"), findViewById(R.id.lv_online_exams));
                    break;
            }
        }, error -> Config.responseVolleyErrorHandler(this, error, findViewById(R.id.lv_online_exams))) {
            @Override
            public Map<String, String> getHeaders() {
                return AdminNavigationDrawerNew.authHeaders(OnlineExamList.this);
            }
        };
        AppRequestQueueController.getInstance(this).addToRequestQueue(request, "onlineExams");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only finishes, returning to whichever screen opened the list.
        finish();
        return true;
    }
}
