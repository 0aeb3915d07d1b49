package in.selvenex.school.schoolnew.communicate;

import androidx.appcompat.app.AppCompatActivity;

public class SendSMSActivity extends AppCompatActivity {
}
