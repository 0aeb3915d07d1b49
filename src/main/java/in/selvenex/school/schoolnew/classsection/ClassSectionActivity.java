package in.selvenex.school.schoolnew.classsection;

import androidx.appcompat.app.AppCompatActivity;

public class ClassSectionActivity extends AppCompatActivity {
}
