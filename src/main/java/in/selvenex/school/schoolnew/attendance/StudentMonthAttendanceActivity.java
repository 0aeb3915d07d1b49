package in.selvenex.school.schoolnew.attendance;

import androidx.appcompat.app.AppCompatActivity;

public class StudentMonthAttendanceActivity extends AppCompatActivity {
}
