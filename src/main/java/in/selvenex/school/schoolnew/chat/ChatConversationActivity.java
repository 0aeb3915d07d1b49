/*
 * Holds one chat open. onCreate resolves the conversation's ChatListEntity, either restored from
 * the recent list or built from a chat-list row, then wires the message list and send button and
 * issues a GET. request serves both reading and sending against the same URL, and every 200 answer
 * goes to showMessages. showMessages refills the shared messages list, scrolls to the end and
 * writes the last message back into the local recent-chat table. The chat entity is the shared
 * state: it names the other side in the URL and is saved on each answer.
 */
package in.selvenex.school.schoolnew.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.chat.adapter.ChatRowAdapter;
import in.selvenex.school.schoolnew.chatdb.ChatDatabase;
import in.selvenex.school.schoolnew.chatdb.ChatListEntity;
import in.selvenex.school.schoolnew.common.Gc;
import kotlin.Unit;

/**
 * One conversation: extras "with" (the section, staff or student JSON of the chat lists) and
 * "withType" (section, staff, student), or "previous" (a ChatListEntity JSON of the recent list).
 * Reads the messages from V5/chat/messages and sends new ones there; each answer updates the
 * conversation's ChatListEntity, so the recent list follows.
 */
public class ChatConversationActivity extends AppCompatActivity {

    /**
     * Identity of this conversation. Its with and withType fill the query string, and its
     * lastMessage and time are updated before each save.
     */
    private ChatListEntity chat;
    /**
     * The adapter holds this same list object, so showMessages refills it in place and then
     * notifies, rather than replacing it.
     */
    private final ArrayList<JSONObject> messages = new ArrayList<>();
    private RecyclerView rvMessages;
    private EditText etMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_conversation);
        if (getIntent().hasExtra("previous")) {
            chat = new Gson().fromJson(getIntent().getStringExtra("previous"), ChatListEntity.class);
        } else {
            chat = new ChatListEntity();
            chat.withType = getIntent().getStringExtra("withType");
            try {
                // If the with extra isn't valid JSON, the catch leaves chat.with at its empty
                // default and name null, so the title comes out blank.
                JSONObject with = new JSONObject(getIntent().getStringExtra("with"));
                // Any withType other than section or staff falls to the last branch, which reads
                // AdmissionId and StudentName.
                if (chat.withType.equals("section")) {
                    chat.with = with.optString("SectionId");
                    chat.name = with.optString("ClassName") + " " + with.optString("SectionName");
                } else if (chat.withType.equals("staff")) {
                    chat.with = with.optString("StaffId");
                    chat.name = with.optString("StaffName");
                } else {
                    chat.with = with.optString("AdmissionId");
                    chat.name = with.optString("StudentName");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setTitle(chat.name);
        rvMessages = findViewById(R.id.rv_messages);
        etMessage = findViewById(R.id.et_message);
        rvMessages.setLayoutManager(new LinearLayoutManager(this));
        // Taps on a message do nothing. Each row shows sender, text and time, with Time read as
        // milliseconds: today's messages show a clock time and older ones a date.
        rvMessages.setAdapter(new ChatRowAdapter<JSONObject>(messages, position -> Unit.INSTANCE,
                m -> Arrays.asList(m.optString("SenderName"), m.optString("Message"), DateUtils.formatSameDayTime(
                        m.optLong("Time"), System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT).toString())));
        findViewById(R.id.btn_send).setOnClickListener(v -> {
            String message = etMessage.getText().toString().trim();
            // Blank or whitespace-only input flags the field and sends nothing.
            if (message.isEmpty()) {
                etMessage.setError(getString(R.string.error_field_required));
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("message", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The box is cleared only when the POST answer is 200, so text that failed to send
            // stays for a retry.
            request(Request.Method.POST, body);
        });
        // Initial read, where GET carries no body.
        request(Request.Method.GET, null);
    }

    /** GET reads the conversation, POST sends body's message; both answer with every message. */
    private void request(int method, JSONObject body) {
        // Both values are URL-encoded, so characters such as spaces or & in them can't split the
        // query string.
        String url = Gc.getSharedPreference("HostName", this) + "V5/chat/messages?with=" + Uri.encode(chat.with)
                + "&withType=" + Uri.encode(chat.withType);
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, response -> {
            // code is compared as text. Any code not listed only shows the server's message in a
            // snackbar.
            switch (response.optString("code")) {
                case "200":
                    if (method == Request.Method.POST) etMessage.setText("");
                    showMessages(response.optJSONObject("result").optJSONArray("messages"));
                    break;
                case "401":
                case "500":
                    HashMap<String, String> flag = new HashMap<>();
                    // 401 stores NOTAUTHORIZED and 500 stores ISORGANIZATIONDELETED, each as TRUE
                    // in shared preferences. CLEAR_TOP with SINGLE_TOP then brings back an
                    // existing drawer instance and drops the screens above it, this one included.
                    flag.put(response.optString("code").equals("401") ? "NOTAUTHORIZED" : "ISORGANIZATIONDELETED", "TRUE");
                    Gc.setSharedPreference(flag, this);
                    Intent intent = new Intent(this, AdminNavigationDrawerNew.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    Config.responseSnackBarHandler(response.optString("message"), findViewById(R.id.ll_chat_conversation));
                    break;
            }
        }, error -> Config.responseVolleyErrorHandler(this, error, findViewById(R.id.ll_chat_conversation))) {
            @Override
            public Map<String, String> getHeaders() {
                // Every request, GET or POST, carries the admin drawer's auth headers.
                return AdminNavigationDrawerNew.authHeaders(ChatConversationActivity.this);
            }
        };
        AppRequestQueueController.getInstance(this).addToRequestQueue(request, "chatConversation");
    }

    /** Shows the messages and keeps the last one in the recent list. */
    private void showMessages(JSONArray list) {
        // The server's list only grows: a shorter one is the answer of an earlier request that
        // came late (the first read racing a quick send).
        if (list.length() < messages.size()) return;
        // A list at least as long replaces the old one wholesale rather than appending only the
        // new entries.
        messages.clear();
        for (int i = 0; i < list.length(); i++) messages.add(list.optJSONObject(i));
        rvMessages.getAdapter().notifyDataSetChanged();
        // With no messages nothing is saved, so an empty conversation never enters the recent
        // list.
        if (messages.isEmpty()) return;
        JSONObject last = messages.get(messages.size() - 1);
        rvMessages.scrollToPosition(messages.size() - 1);
        chat.lastMessage = last.optString("Message");
        chat.time = last.optLong("Time");
        // The DAO inserts with REPLACE on (withId, withType), so each answer overwrites this
        // conversation's single row instead of adding one. Volley delivers responses on the main
        // thread, which the database's main-thread queries setting permits.
        ChatDatabase.getDatabase(this).chatListModel().insertChatList(chat);
    }
}
