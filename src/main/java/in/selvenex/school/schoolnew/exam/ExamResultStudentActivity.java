package in.selvenex.school.schoolnew.exam;

import androidx.appcompat.app.AppCompatActivity;

public class ExamResultStudentActivity extends AppCompatActivity {
}
