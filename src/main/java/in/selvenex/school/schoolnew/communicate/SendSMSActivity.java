/*
 * Lets staff type a message for one student and post it, with the student's AdmissionId, to
 * V5/communicate/sms through StudentRequest, which handles the progress bar, session headers and
 * the server's code. The student is parsed once in onCreate and captured by the send button's
 * listener, so every send from this screen targets the same AdmissionId. The text box is cleared
 * only after a "200" answer, so a failed send keeps the typed message for another try.
 */
package in.selvenex.school.schoolnew.communicate;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.google.gson.Gson;

import in.selvenex.school.FCM.Config;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.DB.SchoolStudentEntity;
import in.selvenex.school.schoolnew.student.StudentRequest;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends a message to the "student" extra (a SchoolStudentEntity as JSON) and shows the result. */
public class SendSMSActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Config.getAppColor(this, true)));
        // The extra must be present: the title and each later send read StudentName and
        // AdmissionId from this one parsed object.
        SchoolStudentEntity student = new Gson().fromJson(getIntent().getStringExtra("student"), SchoolStudentEntity.class);
        setTitle(getString(R.string.sms) + ": " + student.StudentName);
        EditText et_message = findViewById(R.id.et_sms_message);

        findViewById(R.id.btn_sms_send).setOnClickListener(view -> {
            String message = et_message.getText().toString().trim();
            // The text is trimmed first, so a message of only spaces counts as empty and no
            // request is made.
            if (message.isEmpty()) {
                et_message.setError(getString(R.string.field_required));
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("AdmissionId", student.AdmissionId);
                body.put("Message", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // StudentRequest sends with zero retries, so one tap posts the message at most once;
            // this listener runs only for code "200".
            StudentRequest.send(this, Request.Method.POST, "communicate/sms", body, response -> {
                et_message.setText("");
                Config.responseSnackBarHandler(response.optString("message"),
                        findViewById(R.id.ll_student_screen), getResources().getColor(R.color.fragment_first_green));
            });
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
