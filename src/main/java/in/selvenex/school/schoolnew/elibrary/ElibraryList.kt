/*
 * Shows a school's e-library as a list of titles and opens each entry according to its type. When
 * the activity is created it sets up a RecyclerView, then sends one authenticated Volley GET
 * request whose JSON response Gson parses into the shared eLibraryList that the inner adapter
 * reads. A click opens images in a full-screen gallery, videos through the YouTube app and
 * anything else through a Google Docs viewer URL. Server codes 401 and 500 store a flag in shared
 * preferences and send the user back to the admin navigation screen.
 */
package `in`.selvenex.school.schoolnew.elibrary

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import `in`.selvenex.school.AppRequestQueueController
import `in`.selvenex.school.FCM.Config
import `in`.selvenex.school.R
import `in`.selvenex.school.schoolnew.FullScreenImageActivity
import `in`.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew
import `in`.selvenex.school.schoolnew.common.Gc
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class ElibraryList : AppCompatActivity() {
    /**
     * Action bar colour taken from Config.getAppColor and kept after setColorApp runs.
     */
    private var colorIs: Int = 0
    private var rl_elibrary: RecyclerView? = null
    private var madapter: ElibraryAdapter? = null
   /**
    * Inner class so it can read the activity's eLibraryList and start activities from it; it holds
    * no data of its own.
    */
   inner class ElibraryAdapter :RecyclerView.Adapter<ElibraryAdapter.MyViewHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view =  LayoutInflater.from(parent.context).inflate(R.layout.item_for_elibrary,parent,false)
            return MyViewHolder(view)
        }

        /**
         * Only the title is bound; the type and path are read again from eLibraryList when the row
         * is clicked.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val elibraryOfSchool :Elibrary = eLibraryList[position]
            holder.tv_item_title.text = elibraryOfSchool.title
        }

        /**
         * Stays 0 until the network response fills eLibraryList, so the list starts out empty.
         */
        override fun getItemCount(): Int {
            return eLibraryList.size
        }
       /**
        * Loads the bounce animation resource and attaches it to the row's view.
        */
       fun animate(viewHolder: RecyclerView.ViewHolder) {
           val animAnticipateOvershoot = android.view.animation.AnimationUtils.loadAnimation(this@ElibraryList, R.anim.animator_for_bounce)
           viewHolder.itemView.animation = animAnticipateOvershoot
       }
       inner class  MyViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView) {
           var tv_item_title: TextView = itemView.findViewById(R.id.tv_item_title)
           init {
               // layoutPosition is read at click time, so the entry is looked up in eLibraryList
               // as it is then laid out.
               itemView.setOnClickListener {
                   if (eLibraryList[layoutPosition].fileType.equals("Image")) {
                       val imgList = ArrayList<String>()
                       var actualPos = 0
                       // position of the clicked item among the image entries only
                       var imageIndex = 0
                       // Collects every image entry with a non-empty path, in list order, so the
                       // gallery can page through all of them. For entries [PDF, Image a, Video,
                       // Image b], clicking Image b gives imgList [a, b] and actualPos 1.
                       for (i in eLibraryList.indices) {
                           if (!eLibraryList[i].filePath.isNullOrEmpty() &&
                                   "Image" == eLibraryList[i].fileType) {
                               imgList.add(eLibraryList[i].filePath!!)
                               // Matching is by path, not by position, so if two image entries
                               // share a path the later one wins. If the clicked image has an
                               // empty path, actualPos stays 0.
                               if (eLibraryList[i].filePath == eLibraryList[layoutPosition].filePath)
                                   actualPos = imageIndex
                               imageIndex++
                           }
                       }
                       // FullScreenImageActivity receives the path list under "images" and the
                       // start index under "index".
                       val intentImg = Intent(this@ElibraryList, FullScreenImageActivity::class.java)
                       intentImg.putStringArrayListExtra("images", imgList)
                       intentImg.putExtra("index", actualPos)
                       val title = String.format("%s : %s", "Homework", "Image")
                       intentImg.putExtra("title", title)
                       startActivity(intentImg)

                   } else {
                       if (eLibraryList[layoutPosition].fileType.equals("Video")) {
                           // The raw filePath is used as the URI and setPackage limits the intent
                           // to the YouTube app.
                           val intent = Intent(Intent.ACTION_VIEW, Uri.parse(eLibraryList[layoutPosition].filePath))
                           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                           intent.setPackage("com.google.android.youtube")
                           startActivity(intent)
                       } else {
                           val browserIntent = Intent(Intent.ACTION_VIEW)
                           // The file path is appended to the viewer URL as it stands, and the
                           // intent is typed text/html so a browser handles it.
                           browserIntent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + eLibraryList[layoutPosition].filePath), "text/html")
                           startActivity(browserIntent)
                       }
                   }
               }
           }
       }
    }
    /**
     * Shared by the adapter and the response callback; it is cleared and refilled on each
     * successful response.
     */
    var eLibraryList: ArrayList<Elibrary> = arrayListOf()
    private fun setColorApp() {
        colorIs = Config.getAppColor(this, true)
        // Requires the activity theme to supply an action bar, as the !! asserts.
        supportActionBar!!.setBackgroundDrawable(ColorDrawable(colorIs))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_elibrary_list)
        // Show the Up button in the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        rl_elibrary = findViewById(R.id.rl_elibrary)
        // The adapter must exist before getElibraryList runs, because the response callback calls
        // madapter!!.notifyDataSetChanged().
        madapter = ElibraryAdapter()
        val layoutManager = LinearLayoutManager(this)
        rl_elibrary!!.layoutManager = layoutManager
        val itemAnimator = DefaultItemAnimator()
        // Add and remove animations for rows run for 1000 ms each.
        itemAnimator.addDuration = 1000
        itemAnimator.removeDuration = 1000
        rl_elibrary!!.itemAnimator = itemAnimator
        rl_elibrary!!.adapter = madapter
        getElibraryList()
        setColorApp()
    }

    private fun getElibraryList() {
        // The endpoint path is appended directly to the stored HostName value, so that value must
        // end with a separator.
        val url = Gc.getSharedPreference("HostName", this) + "V5/library/eLibrary"
        val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(Request.Method.GET, url, JSONObject(), object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {


                // optString turns a numeric code into its string form. A missing code gives an
                // empty string and falls through to the else branch.
                when (response.optString("code")) {
                    "200" -> {
                        try {
                            // The old entries are dropped before parsing, so repeated loads never
                            // duplicate rows.
                            eLibraryList.clear()
                            val gson = Gson()
                            val result = response.getJSONObject("result")
                            // The eLibrary field is read as a string and parsed by Gson as a JSON
                            // array of Elibrary objects.
                            val elibraries = gson.fromJson<List<Elibrary>>(result.optString("eLibrary"),
                                    object : TypeToken<List<Elibrary?>?>() {}.type)
                            eLibraryList.addAll(elibraries)
                            madapter!!.notifyDataSetChanged()
                            Config.responseSnackBarHandler(response.optString("message"),
                                    findViewById(R.id.rl_elibarys), resources.getColor(R.color.fragment_first_green))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    "401" -> {
                        // Stores NOTAUTHORIZED=TRUE for the next screen to read, then returns to
                        // the admin drawer.
                        val sentHashMap: HashMap<String, String> = HashMap()
                        sentHashMap["NOTAUTHORIZED"] = "TRUE"
                        Gc.setSharedPreference(sentHashMap, this@ElibraryList)
                        val intent = Intent(this@ElibraryList, AdminNavigationDrawerNew::class.java)
                        // CLEAR_TOP with SINGLE_TOP reuses an existing drawer instance and removes
                        // the activities above it; finish also closes this screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        startActivity(intent)
                        finish()
                    }
                    "500" -> {
                        val sentHashMap: HashMap<String, String> = HashMap()
                        // Same flow as 401 but with the ISORGANIZATIONDELETED flag.
                        sentHashMap["ISORGANIZATIONDELETED"] = "TRUE"
                        Gc.setSharedPreference(sentHashMap, this@ElibraryList)
                        val intent = Intent(this@ElibraryList, AdminNavigationDrawerNew::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        startActivity(intent)
                        finish()
                    }
                    else -> {
                        // Any other code only shows the server message, in blue instead of green,
                        // and leaves the list as it was.
                        Config.responseSnackBarHandler(response.optString("message"),
                                findViewById(R.id.rl_elibarys), resources.getColor(R.color.fragment_first_blue))
                    }
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                // Transport errors and non-2xx responses go to the shared Volley error handler
                // with a view used for the snackbar.
                Config.responseVolleyErrorHandler(this@ElibraryList, error, findViewById(R.id.student_list_for_selection_activity))
            }
        }) {
            // Volley calls this when it sends the request, so the organisation, user and token
            // values come from shared preferences at send time.
            override fun getHeaders(): Map<String, String?> = HashMap<String, String?>().apply {
                put("APPKEY", "YOUR_APP_KEY")
                put("ORGKEY", Gc.getSharedPreference("organizationKey", applicationContext))
                put("DBNAME", Gc.getSharedPreference("organization_name", applicationContext))
                put("Content-Type", "application/json")
                put("DEVICE", "ANDROID")
                put("DEVICEID", Gc.id(applicationContext))
                put("USERID", Gc.getSharedPreference("USERID", applicationContext))
                put("USERTYPE", Gc.getSharedPreference("UserTypeId", applicationContext))
                put("ACCESSTOKEN", Gc.getSharedPreference("accessToken", applicationContext))
                put("PLANTYPE", Gc.getSharedPreference(Gc.ERPPLANTYPE, applicationContext))
            }
        }.apply {
            // Initial timeout 3000 ms, 2 retries, backoff multiplier 2, so attempts wait about 3
            // s, 9 s and 27 s.
            retryPolicy = DefaultRetryPolicy(
                    3000,
                    2,
                    2f)
        }

        // The request goes on the app-wide queue, and the callbacks run on the main thread, so
        // they may touch views directly.
        AppRequestQueueController.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }


    override fun onSupportNavigateUp(): Boolean {
        // Up in the action bar behaves like Back; returning true marks the event as handled.
        onBackPressed()
        return true
    }
}
