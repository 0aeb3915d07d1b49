package in.selvenex.school.schoolnew.chat;

import androidx.appcompat.app.AppCompatActivity;

public class ChatConversationActivity extends AppCompatActivity {
}
