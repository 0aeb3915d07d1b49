package in.selvenex.school.schoolnew.student;

import androidx.appcompat.app.AppCompatActivity;

public class StudentTerminateActivity extends AppCompatActivity {
}
