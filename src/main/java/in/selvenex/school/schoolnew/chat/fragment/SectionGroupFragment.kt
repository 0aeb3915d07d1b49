/*
 * Lists the class sections a signed-in user may chat with and opens a section chat when one is
 * tapped. onAttach saves the context. onCreateView reads the stored role, decodes the matching
 * student or staff JSON from the arguments, then observes the communication permissions for the
 * stored user type. Each permissions result refills chatPermissions and calls initialize, which
 * observes the class-section list for the stored session and filters it by role before building
 * the adapter. The click callback sends the chosen section as JSON, marked with withType
 * "section".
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

import `in`.selvenex.school.FCM.Config
import `in`.selvenex.school.R
import `in`.selvenex.school.schoolnew.DB.MainDatabase
import `in`.selvenex.school.schoolnew.DB.SchoolStudentEntity
import `in`.selvenex.school.schoolnew.DB.SignedInStaffInformationEntity
import `in`.selvenex.school.schoolnew.chat.ChatConversationActivity
import `in`.selvenex.school.schoolnew.chat.adapter.SectionGroupFragmentAdapter
import `in`.selvenex.school.schoolnew.common.Gc
import `in`.selvenex.school.schoolnew.model.ClassNameSectionName
import `in`.selvenex.school.schoolnew.model.StudentInformation

class SectionGroupFragment : Fragment(), SectionGroupFragmentAdapter.ClassClickListener {

    var mDb: MainDatabase? = null
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var contexts: Context
    private lateinit var studentInfo: StudentInformation
    private lateinit var staffInfo: SignedInStaffInformationEntity
    private lateinit var adapter: SectionGroupFragmentAdapter
    /**
     * Holds the ToUserType of each permission row for the current user type, and the STAFF branch
     * in initialize decides from it.
     */
    private var chatPermissions = ArrayList<String>()
    var studentList = ArrayList<SchoolStudentEntity>()
    private var classList = ArrayList<ClassNameSectionName>()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Decodes only the record for the current role: STUDENTPARENT reads the "STUDENTPARENT"
        // argument, STAFF reads the "STAFF" argument, and any other role decodes neither.
        arguments?.apply {
            val role = Gc.getSharedPreference("SIGNEDINUSERROLE", contexts)
            if (role.equals("STUDENTPARENT", ignoreCase = true)) {
                studentInfo =
                    Gson().fromJson(this.getString("STUDENTPARENT"), StudentInformation::class.java)
            } else if (role.equals(
                    "STAFF",
                    ignoreCase = true
                )
            ) {
                staffInfo = Gson().fromJson(
                    this.getString("STAFF"),
                    SignedInStaffInformationEntity::class.java
                )
            }
        }
        mDb = MainDatabase.getDatabase(contexts)

        val view = inflater.inflate(R.layout.fragment_staff_list, container, false)
        mRecyclerView = view.findViewById(R.id.staffList)
        val communicationPermissionsDao = mDb!!.communicationPermissionsModel()
        // Permissions are looked up by the "userTypeValue" preference, which is separate from the
        // "SIGNEDINUSERROLE" role used for filtering.
        communicationPermissionsDao.getCommunicationPermissionsForUserType(
            Gc.getSharedPreference(
                "userTypeValue",
                contexts
            )
        ).observe(viewLifecycleOwner, Observer {
            chatPermissions.clear()
            for (perm in it) {
                chatPermissions.add(perm.ToUserType)
            }
            // Called only after chatPermissions is refilled, so the STAFF check in initialize sees
            // the permissions from this result.
            initialize(view)
        })
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        contexts = context
    }

    private fun initialize(view: View) {
        val linearLayoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mRecyclerView.layoutManager = linearLayoutManager
        val userRole = Gc.getSharedPreference("SIGNEDINUSERROLE", contexts)
        val classSectionModel = mDb!!.schoolClassSectionModel()
        // The class-section list is limited to the session stored under "APPSESSION".
        classSectionModel.getClassNameSectionList(
            Gc.getSharedPreference(
                "APPSESSION",
                context
            )
        ).observe(viewLifecycleOwner, Observer {
            // Cleared first because each result rebuilds the whole filtered list.
            classList.clear()
            if (userRole.equals("STUDENTPARENT", ignoreCase = true)) {
                // Students and parents only see their own class
                for (cls in it) {
                    // Only sections of the student's own class are kept, and ids are compared
                    // ignoring case, so "c1" matches "C1".
                    if (cls.ClassId.equals(studentInfo.ClassId, ignoreCase = true)) {
                        classList.add(cls)
                    }
                }
            } else if (userRole.equals("STAFF", ignoreCase = true)) {
                // Staff see every section if they may message STUDENT or PARENTS. For example,
                // permissions ["PARENTS"] list all sections, while ["STAFF"] leave the list empty
                // and show the snackbar.
                if (chatPermissions.contains("STUDENT") ||
                    chatPermissions.contains("PARENTS")
                ) {
                    classList.addAll(it)
                } else {
                    // Made by joining two string resources with no separator between them.
                    val message =
                        getString(R.string.you_dont_have_permission_to_send_messages_to) + getString(
                            R.string.class_and_section
                        )
                    Config.responseSnackBarHandler(
                        message,
                        view.findViewById(R.id.staffFragment), resources.getColor(R.color.fragment_first_blue)
                    )
                }
            } else {
                // Any role other than STUDENTPARENT or STAFF gets every section without filtering.
                classList.addAll(it)
            }
            // Built even when classList is empty, so a staff user without permission sees an empty
            // list along with the message.
            adapter = SectionGroupFragmentAdapter(classList, contexts, activity, this)
            mRecyclerView.adapter = adapter
            adapter.notifyDataSetChanged()
        })
    }

    companion object {
        var TAG = SectionGroupFragment::class.java.simpleName
    }

    override fun onStartClassChatCallback(position: Int) {
        // classList is the list the adapter shows, so the position points to the tapped section.
        // It is sent as JSON under "with", and "withType" marks it as a section chat.
        val sectionJson = Gson().toJson(classList[position])
        val intent = Intent(activity, ChatConversationActivity::class.java)
        intent.putExtra("with", sectionJson)
        intent.putExtra("withType", "section")
        startActivity(intent)
    }
}
