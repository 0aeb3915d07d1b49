/*
 * Builds the result screen once from the JSON string handed over by StartOnlineExam, with no
 * network call. Totals go into three fixed text views through format strings, and each entry of
 * "sections" becomes one TextView appended to ll_section_results in the array's order. Values are
 * read with optString, so a missing key shows as an empty string instead of failing.
 */
package in.selvenex.school.schoolnew.onlineexam;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

import in.selvenex.school.R;

/**
 * The result the server computed for a submitted exam ("studentOnlineExamResult" extra from
 * StartOnlineExam, V5/onlineExam/finishOnlineExam's result): marks against the maximum, question
 * counts and one line per section.
 */
public class OnlineExamResult extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_exam_result);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        JSONObject result;
        try {
            // A malformed extra ends the screen at once, before any view is filled.
            result = new JSONObject(getIntent().getStringExtra("studentOnlineExamResult"));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_exam_name)).setText(result.optString("onlineExamName"));
        ((TextView) findViewById(R.id.tv_marks)).setText(getString(R.string.online_exam_marks,
                result.optString("marksObtained"), result.optString("examMaxMarks")));
        ((TextView) findViewById(R.id.tv_counts)).setText(getString(R.string.online_exam_counts,
                result.optString("correct"), result.optString("wrong"), result.optString("notAttempted"),
                result.optString("pendingEvaluation")));
        LinearLayout sections = findViewById(R.id.ll_section_results);
        JSONArray list = result.optJSONArray("sections");
        // A missing "sections" array leaves the section area empty instead of failing.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject section = list.optJSONObject(i);
            TextView line = new TextView(this);
            // setPadding takes pixels: 16 above each line separates the sections.
            line.setPadding(0, 16, 0, 0);
            // Six values fill the format in this order: section name, subject, marks obtained,
            // section maximum, correct count, attempted count.
            line.setText(getString(R.string.online_exam_section_result, section.optString("sectionName"),
                    section.optString("SubjectName"), section.optString("marksObtained"), section.optString("maxMarks"),
                    section.optString("correct"), section.optString("attempted")));
            sections.addView(line);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
