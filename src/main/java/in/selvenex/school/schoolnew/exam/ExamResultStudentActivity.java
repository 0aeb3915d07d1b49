/*
 * Shows one line per scholastic result row of the student: load from StudentRecordsActivity
 * fetches V5/exam/studentExamResult/{"AdmissionId":…} and passes each row of result.examResults to
 * the formatter here.
 */
package in.selvenex.school.schoolnew.exam;

import android.os.Bundle;

import in.selvenex.school.R;
import in.selvenex.school.schoolnew.student.StudentRecordsActivity;

import org.json.JSONObject;

/** The scholastic exam results of the "student" extra in the session, from the server. */
public class ExamResultStudentActivity extends StudentRecordsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.exam_result_scholastic) + ": " + student.StudentName);
        // The key object starts empty because AdmissionId alone keys this query, and load adds it.
        load("exam/studentExamResult", new JSONObject(), "examResults", row -> getString(R.string.exam_result_row,
                row.optString("ExamType"), row.optString("SubjectName"), row.optString("MarksObtained"),
                row.optString("MaxMarks"), row.optString("Grade")));
    }
}
