/*
 * Lists the student's review log: each row of result.feedback from
 * V5/reviewLog/studentFeedback/{"AdmissionId":…} becomes a date and staff name line followed by
 * the feedback text.
 */
package in.selvenex.school.schoolnew.reviewlog;

import android.os.Bundle;

import in.selvenex.school.R;
import in.selvenex.school.schoolnew.student.StudentRecordsActivity;

import org.json.JSONObject;

/** The review log (staff feedback) of the "student" extra, from the server. */
public class ViewFeedback extends StudentRecordsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.review_log) + ": " + student.StudentName);
        load("reviewLog/studentFeedback", new JSONObject(), "feedback", row -> row.optString("Date") + ", "
                + row.optString("StaffName") + "\n" + row.optString("Feedback"));
    }
}
