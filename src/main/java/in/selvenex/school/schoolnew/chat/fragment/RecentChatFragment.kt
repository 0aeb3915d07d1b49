/*
 * Shows the recent chats stored in the chat database in a vertical list and opens a conversation
 * when one is tapped. onAttach saves the context that onCreateView needs to open both databases.
 * onCreateView observes the recent-chat query, and each result refills chatList and installs a
 * fresh adapter over it. The click callback turns the chatList entry at the tapped position into
 * JSON and starts ChatConversationActivity with it.
 */
package `in`.selvenex.school.schoolnew.chat.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import `in`.selvenex.school.R
import `in`.selvenex.school.schoolnew.DB.MainDatabase
import `in`.selvenex.school.schoolnew.DB.SchoolStudentEntity
import `in`.selvenex.school.schoolnew.chat.ChatConversationActivity
import `in`.selvenex.school.schoolnew.chat.adapter.RecentChatFragmentAdapter
import `in`.selvenex.school.schoolnew.chatdb.ChatDatabase
import `in`.selvenex.school.schoolnew.chatdb.ChatListEntity

class RecentChatFragment : Fragment(), RecentChatFragmentAdapter.ChatItemClickListner {
    var mDb: MainDatabase? = null
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so the database
     * lookups there can use it.
     */
    private lateinit var contexts: Context
    lateinit var mRecyclerView: RecyclerView
    private lateinit var chatDb: ChatDatabase
    /**
     * The adapter and the click callback both index this same list, so a position reported by the
     * adapter points to the entry that was shown.
     */
    private val chatList = ArrayList<ChatListEntity>()
    private val chatFilterList = ArrayList<ChatListEntity>()
    var studentList = ArrayList<SchoolStudentEntity>()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        mDb = MainDatabase.getDatabase(contexts)
        chatDb = ChatDatabase.getDatabase(contexts)

        val view = inflater.inflate(R.layout.fragment_recent_chat, container, false)
        mRecyclerView = view.findViewById(R.id.rv_recent_chat)

        val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mRecyclerView.layoutManager = linearLayoutManager

        val dao = chatDb.chatListModel()
        // Tied to viewLifecycleOwner, so the observer stops when the view is destroyed and a
        // recreated view registers a new one.
        dao.getRecentChat().observe(viewLifecycleOwner, Observer {
            // Cleared before refilling because each emission carries the full recent-chat result,
            // not a change set.
            chatList.clear()
            chatFilterList.clear()
            chatList.addAll(it)
            chatFilterList.addAll(chatList)
            // Each emission replaces the adapter, with this fragment passed in as its click
            // listener.
            val adapter = RecentChatFragmentAdapter(chatList, contexts, activity, this)
            mRecyclerView.adapter = adapter
            adapter.notifyDataSetChanged()
        })
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        contexts = context
    }

    override fun onChatItemClickCallback(position: Int) {
        // The whole entity is sent as a JSON string under the "previous" extra.
        val chatJson = Gson().toJson(chatList[position])
        val intent = Intent(activity, ChatConversationActivity::class.java)
        intent.putExtra("previous", chatJson)
        startActivity(intent)
    }

    companion object {
        var TAG = RecentChatFragment::class.java.simpleName
    }
}
