/*
 * Shows a teacher a two-column grid of their subjects and opens either a video list or a
 * study-material list for the tapped subject. onCreate reads the class id and mode from the
 * launching intent and wires the grid to an adapter that reads the shared subjectList. Each
 * onResume checks connectivity and the stored account type, then runs GetAllSubjectList, which
 * posts the saved user id and token. Its result replaces subjectList and refreshes the grid, or
 * shows the server message and, for an expired token, sends the user back to login.
 */
package com.garvitro.views

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvitro.R
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants.BASE_URL
import com.garvitro.utils.Constants.PREFS_ACCOUNT_TYPE
import com.garvitro.utils.Constants.PREFS_NAME
import com.garvitro.utils.Constants.PREFS_STUDENT_TOKEN
import com.garvitro.utils.Constants.PREFS_STUDENT_USER_ID
import com.garvitro.utils.Constants.STUDENT
import com.garvitro.utils.Constants.TEACHER
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions.Companion.showAlertOnActivity
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class Alpha07SubjectTeacherActivity : AppCompatActivity() {
    private lateinit var action_back: ImageView
    private lateinit var main_layout: LinearLayout
    private lateinit var no_data_text_view: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var sharedPreferences: SharedPreferences? = null

    /**
     * Replaced with a new list on each successful load rather than cleared; the adapter reads this
     * property on every call, so it always sees the current list.
     */
    var subjectList: ArrayList<SubjectItem> = ArrayList()


    /**
     * If the intent has no "class_id" extra, toString() on the null result stores the literal text
     * "null", and that text is forwarded to the next screen.
     */
    private var classID = ""
    /**
     * Only "video_class" and "study_materials" make a tapped subject open anything; with any other
     * value a tap does nothing.
     */
    private var load_data = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subject_teacher)
        supportActionBar?.hide()
        action_back = findViewById(R.id.action_back)
        main_layout = findViewById(R.id.main_layout)
        no_data_text_view = findViewById(R.id.no_data_text_view)
        action_back.setOnClickListener {
            finish()
        }

        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        classID = intent.getStringExtra("class_id").toString()
        // A missing "load_data" extra falls back to video mode.
        load_data = intent.getStringExtra("load_data") ?:"video_class"

        // Two columns, scrolling vertically, so five subjects fill three rows with the last row
        // half empty.
        viewManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
        viewAdapter = SubjectListAdapter()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a grid layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }

    }
    /**
     * Runs on every return to the foreground, so the list is fetched again each time, for example
     * after coming back from a video list.
     */
    override fun onResume() {
        super.onResume()
        //CHECK FOR INTERNET CONNECTION
        if (ConnectionDetector.isConnected(this)) {
            // An account with no stored type counts as STUDENT and is sent away by finish(), so
            // only TEACHER accounts reach the request.
            if (sharedPreferences!!.getInt(PREFS_ACCOUNT_TYPE, STUDENT) == TEACHER) {
                GetAllSubjectList().execute()
            } else {
                finish()
            }
        } else {
            ConnectionDetector.errorSnackbar(main_layout)
        }
    }

    inner class SubjectListAdapter : RecyclerView.Adapter<SubjectListAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_subject_list, parent, false))
        }
        /**
         * Binds one grid cell: sets the name, loads the image, and sets a click target for the
         * subject at this position.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.subjectNameTextView.text = subjectList[position].subjectName
            // The first attempt reads only Picasso's cache (NetworkPolicy.OFFLINE), so a cached
            // image shows without a network request.
            Picasso.get().load("${BASE_URL}assets/images/${subjectList[position].subjectImage}")
                .networkPolicy(NetworkPolicy.OFFLINE).into(holder.subjectImageView, object: Callback {

                    override fun onSuccess() {

                    }

                    // A cache miss ends up here; the same URL is loaded again with network access
                    // allowed, and the cap drawable is shown while loading and on failure.
                    override fun onError(e: Exception) {
                        //Try again online if cache failed
                        val defaultImg = ContextCompat.getDrawable(this@Alpha07SubjectTeacherActivity, R.drawable.ic_degree_cap)
                        // If the fallback drawable cannot be resolved, no second load is made and
                        // the view keeps whatever it showed before.
                        if (defaultImg != null) {
                            Picasso.get().load("${BASE_URL}assets/images/${subjectList[position].subjectImage}")
                                .placeholder(defaultImg)
                                .error(defaultImg).into(holder.subjectImageView)
                        }
                    }

                })
            // The listener captures this bind's position and reads subjectList when tapped, so it
            // opens the subject at that index in the list current at the time of the tap.
            holder.itemView.setOnClickListener {
                if (load_data == "video_class") {
                    startActivity(Intent(this@Alpha07SubjectTeacherActivity, Alpha13VideoListActivity::class.java)
                            .putExtra("subject_id", subjectList[position].subjectID)
                            .putExtra("class_id", classID)
                    )
                } else if (load_data == "study_materials") {
                    // Study materials are opened in "common" mode, with the same subject and class
                    // ids as the video path.
                    startActivity(Intent(this@Alpha07SubjectTeacherActivity, Alpha14StudyMatListActivity::class.java)
                            .putExtra("load_data", "common")
                            .putExtra("subject_id", subjectList[position].subjectID)
                            .putExtra("class_id", classID)
                    )
                }
            }
        }
        override fun getItemCount() = subjectList.size

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var subjectNameTextView: TextView = v.findViewById(R.id.subjecName)
            var subjectImageView: ImageView = v.findViewById(R.id.subjectImage)
        }
    }

    /**
     * Holds one subject from the "data" array: "id" becomes subjectID, "image" becomes
     * subjectImage and "name" becomes subjectName.
     */
    class SubjectItem{
        var subjectID = ""
        var subjectImage = ""
        var subjectName = ""
    }

    /**
     * Fetches the teacher's subjects: doInBackground builds and sends the request, and
     * onPostExecute handles the parsed JSON response.
     */
    inner class GetAllSubjectList : AsyncTaskCoroutine<Void, JSONObject>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }
        override fun doInBackground(vararg params: Void?): JSONObject? {
            //Getting parms value
            val parser = JsonParser()
            val jsonParams = HashMap<String, String>()
            // The "" default makes getString non-null in practice, so the !! does not throw; a
            // missing value is sent as an empty string.
            jsonParams["user_id"] = sharedPreferences!!.getString(PREFS_STUDENT_USER_ID,"")!!
            jsonParams["token"] = sharedPreferences!!.getString(PREFS_STUDENT_TOKEN, "")!!

            // The POST body carries exactly two fields, user_id and token.
            return parser.makeHttpRequest(BASE_URL + "api/teacher/get_all_subject_list", "POST", jsonParams)
        }
        /**
         * A null result, for example when no JSON came back, leaves the screen unchanged with no
         * message.
         */
        override fun onPostExecute(result: JSONObject?) {
            result?.let{
                try {
                    // A missing or non-boolean "status" throws JSONException, which the catch
                    // below logs.
                    if (result.getBoolean("status")) {
                        // Earlier entries are dropped: a response with 3 items leaves exactly 3
                        // cells, whatever was shown before.
                        subjectList = ArrayList()
                        val data = result.getJSONArray("data")
                        val count = data.length()
                        if(count>0){
                            for(i in 0 until count){
                                val item = SubjectItem()
                                item.subjectID = data.getJSONObject(i).getString("id")
                                item.subjectImage = data.getJSONObject(i).getString("image")
                                item.subjectName = data.getJSONObject(i).getString("name")
                                subjectList.add(item)
                            }
                        }
                        // An empty "data" array shows the no-data text over an empty grid.
                        if (subjectList.size == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                        }
                        viewAdapter.notifyDataSetChanged()
                    } else if (result.getString("data") == "token_expired") {
                        showAlertOnActivity(this@Alpha07SubjectTeacherActivity, result.getString("message"), "OK", "", false, false,
                            {
                                startActivity(Intent(this@Alpha07SubjectTeacherActivity, Alpha02LoginCommonActivity::class.java))
                                // finishAffinity closes this activity and those below it in the
                                // task, so Back from login cannot return here.
                                finishAffinity()
                            },
                            { })
                    } else {
                        showAlertOnActivity(this@Alpha07SubjectTeacherActivity, result.getString("message"), "OK", "", false, true,
                            { },
                            { })
                    }
                } catch (e: JSONException) {
                    // A parse error is only logged. Because subjectList was already replaced, a
                    // failure partway through the loop leaves it holding only the items read so
                    // far, and the adapter is not notified.
                    e.printStackTrace()
                }
            }
        }
    }

}
