package in.selvenex.school.schoolnew.onlineexam;

import androidx.appcompat.app.AppCompatActivity;

public class OnlineExamResult extends AppCompatActivity {
}
