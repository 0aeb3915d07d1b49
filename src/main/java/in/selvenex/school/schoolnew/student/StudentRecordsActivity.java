/*
 * Subclasses call load from their own onCreate after super.onCreate, which has set the shared
 * layout and parsed student; load needs that order because it reads student.AdmissionId and the
 * layout's views. Each subclass supplies only the path, any extra key fields, the result array's
 * name and a row formatter.
 */
package in.selvenex.school.schoolnew.student;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.google.gson.Gson;

import in.selvenex.school.FCM.Config;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.DB.SchoolStudentEntity;

import java.util.ArrayList;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of the "student" extra's records (a SchoolStudentEntity as JSON) fetched from the server:
 * the base of the attendance, exam result and review log screens.
 */
public abstract class StudentRecordsActivity extends AppCompatActivity {

    /**
     * Set in onCreate from the extra; null before that.
     */
    protected SchoolStudentEntity student;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_records);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Config.getAppColor(this, true)));
        student = new Gson().fromJson(getIntent().getStringExtra("student"), SchoolStudentEntity.class);
    }

    /** GET V5/path/{"AdmissionId":..(, more)}; shows result[name], one text line set per row. */
    protected void load(String path, JSONObject key, String name, Function<JSONObject, String> text) {
        try {
            // Added to the caller's key object, so any other keys a subclass passes travel in the
            // same path segment.
            key.put("AdmissionId", student.AdmissionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The key object becomes the last path segment as JSON text, e.g.
        // "reviewLog/studentFeedback" gives V5/reviewLog/studentFeedback/{"AdmissionId":…}.
        StudentRequest.send(this, Request.Method.GET, path + "/" + key, null, response -> {
            JSONArray rows = response.optJSONObject("result").optJSONArray(name);
            ArrayList<String> lines = new ArrayList<>();
            // The formatter runs once per row, keeping the server's order.
            for (int i = 0; i < rows.length(); i++) lines.add(text.apply(rows.optJSONObject(i)));
            ((ListView) findViewById(R.id.lv_student_records)).setAdapter(
                    new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
            // The empty-state text shows only when the result array has no rows.
            findViewById(R.id.tv_student_records_empty).setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
