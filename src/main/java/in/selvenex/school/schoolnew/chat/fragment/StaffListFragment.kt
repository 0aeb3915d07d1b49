/*
 * Shows school staff as chat contacts and opens a conversation with the tapped one. onAttach
 * stores the context, and onCreateView uses it to read the signed-in role and parse the matching
 * argument. onCreateView then observes the communication permissions for the user type, and each
 * emission refills chatPermissions and calls initialize. initialize observes all staff and
 * rebuilds the list according to the role. The click callback indexes into the same staffList the
 * adapter shows.
 */
package `in`.selvenex.school.schoolnew.chat.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import `in`.selvenex.school.R
import `in`.selvenex.school.schoolnew.DB.MainDatabase
import `in`.selvenex.school.schoolnew.DB.SchoolStaffEntity
import `in`.selvenex.school.schoolnew.DB.SignedInStaffInformationEntity
import `in`.selvenex.school.schoolnew.chat.ChatConversationActivity
import `in`.selvenex.school.schoolnew.chat.adapter.StaffListFragmentAdapter
import `in`.selvenex.school.schoolnew.common.Gc
import `in`.selvenex.school.schoolnew.model.CommunicationPermissions
import `in`.selvenex.school.schoolnew.model.StudentInformation

class StaffListFragment : Fragment(), StaffListFragmentAdapter.StaffClickListner {

    /**
     * Set in onAttach; onCreateView and initialize read it, so both rely on the fragment being
     * attached first.
     */
    private lateinit var contexts: Context
    lateinit var adapter: StaffListFragmentAdapter

    lateinit var mRecyclerView: RecyclerView
    var mDb: MainDatabase? = null

    private var studentInfo: StudentInformation? = null
    /**
     * Assigned only when the role is STAFF and the "STAFF" argument is present; initialize checks
     * isInitialized before reading it.
     */
    private lateinit var staffInfo: SignedInStaffInformationEntity

    /**
     * Backing list for the adapter; onStartStaffClickCallback looks up entries by adapter
     * position, so it must hold exactly what is displayed.
     */
    private var staffList: ArrayList<SchoolStaffEntity> = ArrayList()
    private var staffFilterList: ArrayList<SchoolStaffEntity> = ArrayList()
    /**
     * Target user types the signed-in user type may chat with; initialize hides staff whose
     * UserTypeValue is missing here, except for ADMIN.
     */
    private var chatPermissions: ArrayList<String> = ArrayList()

    companion object {
        var TAG: String = StaffListFragment::class.java.simpleName
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The role is matched ignoring case, so "staff" reads the "STAFF" key; any other role
        // parses no argument.
        arguments?.let {
            val role = Gc.getSharedPreference("SIGNEDINUSERROLE", contexts)
            when {
                role.equals("STUDENTPARENT", true) ->
                    it.getString("STUDENTPARENT")?.let { items ->
                        studentInfo = Gson().fromJson(items, StudentInformation::class.java)
                    }
                role.equals("STAFF", true) ->
                    it.getString("STAFF")?.let { items ->
                        staffInfo = Gson().fromJson(items, SignedInStaffInformationEntity::class.java)
                    }
            }
        }

        mDb = MainDatabase.getDatabase(contexts)

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_staff_list, container, false)

        mRecyclerView = rootView.findViewById(R.id.staffList)

        // Bound to viewLifecycleOwner, so updates stop with the view; the staff list is built only
        // after permissions arrive, because initialize runs from here.
        mDb?.communicationPermissionsModel()!!
            .getCommunicationPermissionsForUserType(Gc.getSharedPreference("userTypeValue", contexts))
            .observe(viewLifecycleOwner,
                Observer<List<CommunicationPermissions>> { communicationPermissions ->
                    chatPermissions.clear()
                    // Example: rows with ToUserType "TEACHER" and "OFFICE" give chatPermissions of
                    // [TEACHER, OFFICE].
                    communicationPermissions.forEach {
                        chatPermissions.add(it.ToUserType)
                    }
                    initialize()
                })

        return rootView
    }

    override fun onStartStaffClickCallback(position: Int) {
        var intent = Intent(activity, ChatConversationActivity::class.java)
        // The chosen staff entity is passed as JSON under "with", and "withType" marks the
        // conversation as being with staff.
        intent.putExtra("with", Gson().toJson(staffList[position]))
        intent.putExtra("withType", "staff")
        startActivity(intent)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.contexts = context
    }

    private fun initialize() {

        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mRecyclerView.layoutManager = layoutManager

        val mStaffList: LiveData<List<SchoolStaffEntity>> =
            mDb!!.schoolStaffModel().getAllStaff()
        mStaffList.observe(viewLifecycleOwner, object : Observer<List<SchoolStaffEntity>> {
            override fun onChanged(staffListt: List<SchoolStaffEntity>) {

                // Both lists are cleared on every staff emission so that repeated updates do not
                // duplicate rows.
                staffList.clear()
                staffFilterList.clear()

                // The role is matched ignoring case, as onCreateView does.
                when (Gc.getSharedPreference("SIGNEDINUSERROLE", contexts).uppercase()) {

                    "STUDENTPARENT" -> {
                        staffListt.forEach {
                            // Example: with chatPermissions [TEACHER], a row whose UserTypeValue
                            // is "OFFICE" is skipped.
                            if (chatPermissions.contains(it.UserTypeValue)) {
                                staffList.add(it)
                                staffFilterList.add(it)
                            }
                        }
                        // A fresh adapter is attached on each emission, always wrapping the same
                        // staffList instance.
                        adapter = StaffListFragmentAdapter(staffList, contexts, activity, this@StaffListFragment)
                        mRecyclerView.adapter = adapter
                        adapter.notifyDataSetChanged()
                    }

                    "ADMIN" -> {
                        // ADMIN sees every staff row, with no permission filter and no
                        // self-exclusion.
                        staffList.addAll(staffListt)
                        staffFilterList.addAll(staffListt)

                        adapter = StaffListFragmentAdapter(staffList, contexts, activity, this@StaffListFragment)
                        mRecyclerView.adapter = adapter
                        adapter.notifyDataSetChanged()
                    }

                    else -> {
                        // Outside the STUDENTPARENT and ADMIN roles, the signed-in staff member is
                        // left out by a case-insensitive StaffId match, so nobody is offered a
                        // chat with themselves. Without a parsed STAFF argument nobody is left out.
                        staffListt.forEach {
                            // Example: a signed-in StaffId of "s12" drops a row with StaffId
                            // "S12", even when that row's type is permitted.
                            if (chatPermissions.contains(it.UserTypeValue) && !(::staffInfo.isInitialized && staffInfo.StaffId.equals(
                                    it.StaffId,
                                    true
                                ))
                            ) {
                                staffList.add(it)
                                staffFilterList.add(it)
                            }
                        }

                        adapter = StaffListFragmentAdapter(staffList, contexts, activity, this@StaffListFragment)
                        mRecyclerView.adapter = adapter
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        })
    }
}
