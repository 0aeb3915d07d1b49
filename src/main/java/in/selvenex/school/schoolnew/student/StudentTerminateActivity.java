/*
 * Lets a user end a student's enrolment. It reads the student from the "student" intent extra as
 * JSON, then takes a required reason and a dd-MM-yyyy date shown on a button. It POSTs
 * RegistrationId, Reason and TerminationDate to studentParent/studentTermination through
 * StudentRequest. The local student is marked "Terminated", written back to Room and the screen
 * finished with RESULT_OK only inside the response callback, so nothing local changes before the
 * server answers.
 */
package in.selvenex.school.schoolnew.student;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.google.gson.Gson;

import in.selvenex.school.FCM.Config;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.DB.MainDatabase;
import in.selvenex.school.schoolnew.DB.SchoolStudentEntity;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Terminates the "student" extra (a SchoolStudentEntity as JSON) with a reason and a date. On
 * success the Room row becomes "Terminated" and the screen returns RESULT_OK with "message".
 */
public class StudentTerminateActivity extends AppCompatActivity {

    /**
     * Kept as fields because showDate and the save listener read them after onCreate has returned.
     */
    private EditText et_reason;
    private Button btn_date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_terminate);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Config.getAppColor(this, true)));
        // The extra must hold a SchoolStudentEntity as JSON, and its StudentName is read at once
        // for the title; the same object is later changed and saved.
        SchoolStudentEntity student = new Gson().fromJson(getIntent().getStringExtra("student"), SchoolStudentEntity.class);
        setTitle(getString(R.string.terminate_student) + ": " + student.StudentName);
        et_reason = findViewById(R.id.et_termination_reason);
        btn_date = findViewById(R.id.btn_termination_date);

        Calendar today = Calendar.getInstance();
        // The button text is the only place the chosen date is kept: it starts as today and is
        // sent unchanged as TerminationDate.
        showDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // The picker opens on the date captured in today at onCreate, not on the date last picked;
        // the chosen values go back through showDate.
        btn_date.setOnClickListener(view -> new DatePickerDialog(this, (picker, year, month, day) -> showDate(year, month, day),
                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show());

        findViewById(R.id.btn_student_save).setOnClickListener(view -> {
            // A blank or whitespace-only reason puts an error on the field and sends nothing; the
            // reason that is sent is trimmed as well.
            if (et_reason.getText().toString().trim().isEmpty()) {
                et_reason.setError(getString(R.string.field_required));
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("RegistrationId", student.RegistrationId);
                body.put("Reason", et_reason.getText().toString().trim());
                body.put("TerminationDate", btn_date.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Local changes happen only in this response callback, after the server has answered.
            StudentRequest.send(this, Request.Method.POST, "studentParent/studentTermination", body, response -> {
                student.Status = "Terminated";
                // The same entity, with only Status changed, is written back through
                // insertStudents so Room holds the Terminated status.
                MainDatabase.getDatabase(this).schoolStudentModel().insertStudents(Collections.singletonList(student));
                // The caller gets the server's "message" field, or an empty string when the
                // response has none, since optString defaults to empty.
                setResult(RESULT_OK, new Intent().putExtra("message", response.optString("message")));
                finish();
            });
        });
    }

    /** The date as dd-MM-yyyy (month from 0, as Calendar and DatePicker count it). */
    private void showDate(int year, int month, int day) {
        // Locale.ENGLISH keeps ASCII digits whatever the device locale; for example month 0 and
        // day 7 become "07-01-" followed by the four-digit year.
        btn_date.setText(String.format(Locale.ENGLISH, "%02d-%02d-%04d", day, month + 1, year));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves as Back, so the screen closes with the default canceled result and no
        // "message".
        onBackPressed();
        return true;
    }
}
