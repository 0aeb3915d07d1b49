package in.selvenex.school.schoolnew.reviewlog;

import androidx.appcompat.app.AppCompatActivity;

public class ViewFeedback extends AppCompatActivity {
}
