/*
 * Shows the students the signed-in user may open a chat with, and starts a chat screen when one is
 * tapped. onAttach stores the context that every later preference and database lookup uses.
 * onCreateView parses the argument JSON for the stored role, inflates the list, attaches an
 * adapter over studentList and observes the communication permissions for the stored user type.
 * Each permission emission rebuilds chatPermissions and calls initialize, which by role either
 * observes all students into studentList and studentFilterList or clears them and shows a
 * no-permission message. Tapping a row passes the student at that position, as JSON, to
 * ChatConversationActivity.
 */
package `in`.selvenex.school.schoolnew.chat.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import `in`.selvenex.school.R
import `in`.selvenex.school.schoolnew.DB.MainDatabase
import `in`.selvenex.school.schoolnew.DB.SchoolStudentEntity
import `in`.selvenex.school.schoolnew.DB.SignedInStaffInformationEntity
import `in`.selvenex.school.schoolnew.chat.ChatConversationActivity
import `in`.selvenex.school.schoolnew.chat.adapter.StudentListFragmentAdapter
import `in`.selvenex.school.schoolnew.common.Gc
import `in`.selvenex.school.schoolnew.model.CommunicationPermissions
import `in`.selvenex.school.schoolnew.model.StudentInformation

class StudentListFragment : Fragment(), StudentListFragmentAdapter.StudentClickListener {
    lateinit var adapter: StudentListFragmentAdapter
    private lateinit var staffInfo: SignedInStaffInformationEntity
    private lateinit var studentInfo: StudentInformation
    var mDb: MainDatabase? = null
    lateinit var mRecyclerView: RecyclerView
    /**
     * Target user types allowed for the stored user type, rebuilt from ToUserType on each
     * permission emission and checked by exact, case-sensitive match against "STUDENT" and
     * "PARENTS".
     */
    private var chatPermissions = ArrayList<String>()
    private var communicationPermissions = ArrayList<CommunicationPermissions>()
    /**
     * Backs the adapter and the click callback, whose position indexes into it, so it is only
     * changed in place with clear and addAll.
     */
    var studentList = ArrayList<SchoolStudentEntity>()
    /**
     * Cleared and refilled alongside studentList in every branch, so it holds the same students.
     */
    private var studentFilterList = ArrayList<SchoolStudentEntity>()
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView; reading it before
     * then throws.
     */
    private lateinit var contexts: Context

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Only the argument matching the stored role is parsed; with no arguments, neither
        // staffInfo nor studentInfo is set.
        arguments?.let {
            // Role strings are compared ignoring case, here and in initialize.
            if (Gc.getSharedPreference("SIGNEDINUSERROLE", contexts).equals("STUDENTPARENT", true)) {
                it.getString("STUDENTPARENT")?.let {
                    studentInfo = Gson().fromJson(it, StudentInformation::class.java)
                }
            } else if (Gc.getSharedPreference("SIGNEDINUSERROLE", contexts).equals("STAFF", true)) {
                it.getString("STAFF")?.let {
                    staffInfo = Gson().fromJson(it, SignedInStaffInformationEntity::class.java)
                }
            }
        }

        mDb = MainDatabase.getDatabase(contexts)
        val layout = inflater.inflate(R.layout.fragment_staff_list, container, false)

        mRecyclerView = layout.findViewById(R.id.staffList)
        // Built from studentList, the same list that initialize later clears and refills before
        // calling notifyDataSetChanged.
        adapter = StudentListFragmentAdapter(
            studentList, contexts, activity,this@StudentListFragment
            )
        mRecyclerView.adapter = adapter

        // The query is keyed by the stored userTypeValue preference. initialize is called only
        // from this observer, so even for admins the student list loads only after permissions
        // emit.
        mDb!!.communicationPermissionsModel().getCommunicationPermissionsForUserType(
            Gc.getSharedPreference("userTypeValue", contexts)
        ).observe(
            this.viewLifecycleOwner,
            object : Observer<List<CommunicationPermissions>> {
                override fun onChanged(t: List<CommunicationPermissions>) {
                    chatPermissions.clear()
                    for (permission in t) {
                        chatPermissions.add(permission.ToUserType)
                    }
                    // Each emission reruns initialize with the fresh permissions; in the allowed
                    // branches every run registers another observer on allStudents.
                    initialize(layout)
                }

            })


        return layout
    }

    companion object {
        var TAG = StudentListFragment::class.java.simpleName
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.contexts = context
    }

    override fun onStartChatStudentClickCallback(position: Int) {
        val intent = Intent(activity, ChatConversationActivity::class.java)
        // position must be valid for studentList; the whole entity is sent as JSON under "with",
        // with "withType" set to "student".
        intent.putExtra("with", Gson().toJson(studentList[position]))
        intent.putExtra("withType", "student")
        startActivity(intent)
    }


    // Admins always see all students; staff and students/parents only when allowed to message students or parents.
    private fun initialize(view: View) {
        val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mRecyclerView.layoutManager = linearLayoutManager
        val tv_no_recent_chat: TextView = view.findViewById(R.id.textViewNoRecentChat)
        // Read fresh from preferences on each call; a null role gives a null when-subject, which
        // matches no branch.
        val role: String? = Gc.getSharedPreference("SIGNEDINUSERROLE", contexts)
        // The role is matched ignoring case. Any role other than ADMIN, STUDENTPARENT or STAFF
        // matches no branch, leaving the list empty and the no-chat text hidden.
        when (role?.uppercase()) {
            "ADMIN" -> {
                mDb!!.schoolStudentModel().allStudents.observe(
                    this.viewLifecycleOwner,
                    object : Observer<List<SchoolStudentEntity>> {
                        // Each database change replaces both lists wholesale, then redraws the
                        // whole list.
                        override fun onChanged(t: List<SchoolStudentEntity>) {
                            studentList.clear()
                            studentFilterList.clear()
                            studentList.addAll(t)
                            studentFilterList.addAll(t)
                            adapter.notifyDataSetChanged()
                        }

                    })
            }
            "STUDENTPARENT" -> {
                // Example: chatPermissions of ["STAFF"] takes this branch and shows the message,
                // while ["PARENTS"] or ["STUDENT"] goes to the else and loads every student.
                if (!chatPermissions.contains("STUDENT") && !chatPermissions.contains("PARENTS")) {
                    studentList.clear()
                    studentFilterList.clear()
                    tv_no_recent_chat.visibility = View.VISIBLE
                    // The message is two string resources joined with no separator between them.
                    tv_no_recent_chat.text =
                        getString(R.string.you_dont_have_permission_to_send_messages_to)+getString(R.string.student)

                    adapter.notifyDataSetChanged()
                } else {
                    mDb!!.schoolStudentModel().allStudents.observe(
                        this.viewLifecycleOwner,
                        object : Observer<List<SchoolStudentEntity>> {
                            override fun onChanged(t: List<SchoolStudentEntity>) {
                                studentList.clear()
                                studentFilterList.clear()
                                studentList.addAll(t)
                                studentFilterList.addAll(t)
                                adapter.notifyDataSetChanged()
                            }

                        })
                }
            }
            "STAFF" -> {
                // Same permission test as the student/parent branch; an empty permission list also
                // lands here.
                if (!chatPermissions.contains("STUDENT") && !chatPermissions.contains("PARENTS")) {
                    studentList.clear()
                    studentFilterList.clear()
                    adapter.notifyDataSetChanged()
                    tv_no_recent_chat.visibility = View.VISIBLE
                    tv_no_recent_chat.text =
                        getString(R.string.you_dont_have_permission_to_send_messages_to)+getString(R.string.student)

                } else {
                    mDb!!.schoolStudentModel().allStudents.observe(
                        this.viewLifecycleOwner,
                        object : Observer<List<SchoolStudentEntity>> {
                            override fun onChanged(t: List<SchoolStudentEntity>) {
                                studentList.clear()
                                studentFilterList.clear()
                                studentList.addAll(t)
                                studentFilterList.addAll(t)
                                adapter.notifyDataSetChanged()
                            }

                        })
                }
            }
        }
    }
}
