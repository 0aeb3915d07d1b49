package in.selvenex.school.managefee;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the fee setup and fee screens chosen by the "id" extra. Placeholder until that work is
 * done.
 */
public class AnotherActivity extends AppCompatActivity {
}
