/*
 * Turns any list into chat rows through one generic adapter. Each subclass supplies only the row
 * texts and adapts its listener interface's callback into the tap function. Rows are built from
 * item_chat_row, and the number of texts decides the layout: one text hides the message line,
 * three fill name, message and time.
 */
package `in`.selvenex.school.schoolnew.chat.adapter

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import `in`.selvenex.school.R
import `in`.selvenex.school.schoolnew.DB.SchoolStaffEntity
import `in`.selvenex.school.schoolnew.DB.SchoolStudentEntity
import `in`.selvenex.school.schoolnew.chatdb.ChatListEntity
import `in`.selvenex.school.schoolnew.model.ClassNameSectionName
import java.text.DateFormat

/**
 * Base of the four chat list adapters. It shows [list] itself, which the fragment refills before
 * notifying, one item_chat_row per entry: [texts] gives the name, then optionally the last message
 * and the time. A tap reports the row's position to [onTap].
 */
open class ChatRowAdapter<T>(
    private val list: List<T>,
    private val onTap: (Int) -> Unit,
    private val texts: (T) -> List<String?>
) : RecyclerView.Adapter<ChatRowAdapter.Holder>() {

    /**
     * Caches the three text views of a row so binding doesn't look them up again.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_chat_name)
        val message: TextView = view.findViewById(R.id.tv_chat_message)
        val time: TextView = view.findViewById(R.id.tv_chat_time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_row, parent, false))
        // The listener is set once per holder and reads adapterPosition at tap time, because a
        // recycled holder shows different positions. NO_POSITION, as while the row is being
        // removed, is dropped.
        holder.itemView.setOnClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) onTap(position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = texts(list[position])
        holder.name.text = row[0]
        holder.message.text = row.getOrNull(1)
        // For example, the section adapter gives ["5 A"]. Size 1 hides the message line, and
        // getOrNull leaves the time text null, so the time view shows nothing but stays visible.
        holder.message.visibility = if (row.size > 1) View.VISIBLE else View.GONE
        holder.time.text = row.getOrNull(2)
    }

    override fun getItemCount() = list.size
}

/** Recent chats: name, last message and its time (the time alone today, the date otherwise). */
class RecentChatFragmentAdapter(
    list: ArrayList<ChatListEntity>, context: Context, activity: FragmentActivity?,
    listener: RecentChatFragmentAdapter.ChatItemClickListner
) : ChatRowAdapter<ChatListEntity>(list, listener::onChatItemClickCallback, {
    /**
     * Compares the stored milliseconds with the current clock on each bind, so a row's label
     * switches from a time to a date on the first bind after its day has passed.
     */
    listOf(it.name, it.lastMessage, DateUtils.formatSameDayTime(
        it.time, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT).toString())
}) {
    // Receives the tapped row's index in the adapter's list.
    interface ChatItemClickListner {
        fun onChatItemClickCallback(position: Int)
    }
}

/** Class sections, shown as "ClassName SectionName". */
class SectionGroupFragmentAdapter(
    list: ArrayList<ClassNameSectionName>, context: Context, activity: FragmentActivity?,
    listener: SectionGroupFragmentAdapter.ClassClickListener
) : ChatRowAdapter<ClassNameSectionName>(list, listener::onStartClassChatCallback, {
    listOf(it.ClassName + " " + it.SectionName)
}) {
    interface ClassClickListener {
        fun onStartClassChatCallback(position: Int)
    }
}

/**
 * Staff members, each row showing only StaffName. A tap reports the position to
 * onStartStaffClickCallback.
 */
class StaffListFragmentAdapter(
    list: ArrayList<SchoolStaffEntity>, context: Context, activity: FragmentActivity?,
    listener: StaffListFragmentAdapter.StaffClickListner
) : ChatRowAdapter<SchoolStaffEntity>(list, listener::onStartStaffClickCallback, { listOf(it.StaffName) }) {
    interface StaffClickListner {
        fun onStartStaffClickCallback(position: Int)
    }
}

/**
 * Students, each row showing only StudentName. A tap reports the position to
 * onStartChatStudentClickCallback.
 */
class StudentListFragmentAdapter(
    list: ArrayList<SchoolStudentEntity>, context: Context, activity: FragmentActivity?,
    listener: StudentListFragmentAdapter.StudentClickListener
) : ChatRowAdapter<SchoolStudentEntity>(list, listener::onStartChatStudentClickCallback, { listOf(it.StudentName) }) {
    interface StudentClickListener {
        fun onStartChatStudentClickCallback(position: Int)
    }
}
