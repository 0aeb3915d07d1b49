package in.selvenex.school.schoolnew.feesetup.feetype.receive;

import androidx.appcompat.app.AppCompatActivity;

public class FeeReceiptsActivity extends AppCompatActivity {
}
