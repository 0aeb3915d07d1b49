package in.selvenex.school.schoolnew.feesetup.feetype;

import androidx.appcompat.app.AppCompatActivity;

public class StudentFeeListActivity extends AppCompatActivity {
}
