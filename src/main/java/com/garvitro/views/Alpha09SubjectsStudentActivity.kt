/*
 * Shows a two-column grid of subjects fetched from the server, and opens a video list or a
 * study-material list for the tapped subject, depending on the "load_data" extra. onCreate wires
 * the views and the adapter once. onResume reads the account type from shared preferences and,
 * when online, starts either the full-list or the demo-list request on every resume. Both requests
 * replace subjectList on success and notify the adapter, which reads subjectList by position. A
 * token-expired reply sends the user to login, and any account type other than student or demo
 * closes the screen.
 */
package com.garvitro.views

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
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
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class Alpha09SubjectsStudentActivity : AppCompatActivity() {

    /**
     * Made visible only after a successful response whose list is empty, and hidden again when a
     * later response has items.
     */
    private lateinit var no_data_text_view: TextView

    private lateinit var action_back:ImageView
    private lateinit var linear_layout:LinearLayout
    private lateinit var sharedPreferences: SharedPreferences

    //RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Typed with a star projection, so only untyped calls such as notifyDataSetChanged are made
     * through it; the concrete adapter reads the outer subjectList field directly.
     */
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var recyclerView: RecyclerView

    /**
     * Each successful fetch assigns a new list instead of clearing this one. This works because
     * the adapter looks up the field on every bind and count call.
     */
    var subjectList = ArrayList<SubjectItem>()
    /**
     * Picks what a tap on a subject opens. Only "video_class" and "study_materials" have a tap
     * action; any other value makes taps do nothing.
     */
    private var load_data = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subject_category)

        //View
        no_data_text_view=findViewById(R.id.no_data_text_view)
        action_back=findViewById(R.id.action_back)
        linear_layout=findViewById(R.id.linear_layout)

        //Variable
        sharedPreferences=this.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        // With no extra, the screen acts as the video-class picker, so a tap opens the video list.
        load_data = intent.getStringExtra("load_data")?:"video_class"

        // Two columns that scroll vertically, not reversed.
        viewManager = GridLayoutManager(this,2, RecyclerView.VERTICAL,false)
        viewAdapter = SubjectListAdapter()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        action_back.setOnClickListener{
            finish()
        }
    }

    /**
     * Also runs when coming back from the video or study-material screens, so the list is fetched
     * again each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()

        // A missing account type defaults to STUDENT, so an unset preference is treated as a full
        // student account.
        if (sharedPreferences.getInt(
                Constants.PREFS_ACCOUNT_TYPE,
                Constants.STUDENT
            ) == Constants.STUDENT
        ) {
            if (ConnectionDetector.isConnected(this@Alpha09SubjectsStudentActivity)) {
                GetAllSubjectList().execute()
            } else ConnectionDetector.errorSnackbar(linear_layout)
        } else {
            // Only DEMO reaches the demo endpoint. This read uses the same STUDENT default, so an
            // unset value never lands here.
            if (sharedPreferences.getInt(
                    Constants.PREFS_ACCOUNT_TYPE,
                    Constants.STUDENT
                ) == Constants.DEMO
            ) {
                if (ConnectionDetector.isConnected(this@Alpha09SubjectsStudentActivity)) {
                    GetDemoSubjectList().execute()
                } else ConnectionDetector.errorSnackbar(linear_layout)

            } else {
                // Any other stored account type closes this screen without loading anything.
                finish()
            }
        }
    }

    //Get all subject List
    inner class GetAllSubjectList : AsyncTaskCoroutine<Void, JSONObject>() {
        override fun onPreExecute() {
            super.onPreExecute()

        }

        /**
         * Sends the stored user_id and token as POST parameters. A missing preference falls back
         * to an empty string, and the request is still sent.
         */
        override fun doInBackground(vararg args: Void): JSONObject? {
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            params["user_id"] = sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["token"] = sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            // Whatever makeHttpRequest returns is passed to onPostExecute. A null result there
            // leaves the screen as it was.
            return jsonParser.makeHttpRequest(
                Constants.BASE_URL + "api/student/get_all_subject_list",
                "POST",
                params
            )
        }

        override fun onPostExecute(result: JSONObject?) {
            // A missing "status", "data", "id", "image", "name" or "message" key ends up in the
            // catch below, which shows whatever subjectList holds by then. A null result changes
            // nothing, so the previous list stays on screen.
            try {
                if (result != null) {
                    val status = result.getBoolean("status")
                    if (status) {
                        // The old list is dropped before parsing starts. If, say, entry 3 of 5
                        // lacks "name", entries 1 and 2 are already added and are the ones shown
                        // after the JSONException.
                        subjectList = ArrayList()
                        val jsonArray = result.getJSONArray("data")
                        if (jsonArray.length() > 0) {
                            // Inclusive range over indices 0 to length−1. The length>0 check above
                            // skips it for an empty array.
                            for (i in 0..(jsonArray.length() - 1)) {
                                val subjectItem = SubjectItem()
                                subjectItem.subjectID = jsonArray.getJSONObject(i).getString("id")
                                subjectItem.subjectImage = jsonArray.getJSONObject(i).getString("image")
                                subjectItem.subjectName = jsonArray.getJSONObject(i).getString("name")

                                subjectList.add(subjectItem)
                            }
                        }

                        if (subjectList.size==0){
                            no_data_text_view.visibility= View.VISIBLE
                        }
                        else{
                            no_data_text_view.visibility= View.GONE
                        }

                        // Redraws the whole grid, because the list object was replaced rather than
                        // edited item by item.
                        viewAdapter.notifyDataSetChanged()

                    } else {
                        // On a false status, "data" holds a reason string. Only "token_expired"
                        // leads to the login redirect; every other reason just shows the server's
                        // message.
                        if (result.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha09SubjectsStudentActivity,
                                result.getString("message"), "OK", "", false,false,
                                {
                                    // Runs from the alert's callback. It opens login, and
                                    // finishAffinity then finishes this activity together with the
                                    // ones below it in the task.
                                    startActivity(
                                        Intent(
                                            this@Alpha09SubjectsStudentActivity,
                                            Alpha02LoginCommonActivity::class.java
                                        )
                                    )
                                    finishAffinity()
                                }, {})

                        } else {
                            // Shows the server's message only. subjectList and the grid stay
                            // unchanged.
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha09SubjectsStudentActivity,
                                result.getString("message"), "OK", "", false,true,
                                {}, {})
                        }
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                // Redraws with whatever part of the new list was built before the exception.
                viewAdapter.notifyDataSetChanged()
            }
        }
    }

    //Get demo subject List
    inner class GetDemoSubjectList : AsyncTaskCoroutine<Void, JSONObject>() {

        /**
         * Same parameters and flow as the full-list request. Only the endpoint differs, returning
         * the subjects open to demo accounts.
         */
        override fun doInBackground(vararg args: Void): JSONObject? {
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            params["user_id"] = sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["token"] = sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            return jsonParser.makeHttpRequest(
                Constants.BASE_URL + "api/student/get_demo_subject_list",
                "POST",
                params
            )
        }

        /**
         * Handles the response exactly like GetAllSubjectList, including a null result, partial
         * lists after a JSONException, and the token-expired redirect.
         */
        override fun onPostExecute(result: JSONObject?) {
            try {
                if (result != null) {
                    val status = result.getBoolean("status")
                    if (status) {
                        // Replaced before parsing, so a malformed entry still leaves the earlier
                        // entries displayed.
                        subjectList = ArrayList()
                        val jsonArray = result.getJSONArray("data")
                        if (jsonArray.length() > 0) {
                            for (i in 0..(jsonArray.length() - 1)) {
                                val subjectItem = SubjectItem()
                                subjectItem.subjectID = jsonArray.getJSONObject(i).getString("id")
                                subjectItem.subjectImage = jsonArray.getJSONObject(i).getString("image")
                                subjectItem.subjectName = jsonArray.getJSONObject(i).getString("name")

                                subjectList.add(subjectItem)
                            }
                        }

                        if (subjectList.size==0){
                            no_data_text_view.visibility= View.VISIBLE
                        }
                        else{
                            no_data_text_view.visibility= View.GONE
                        }

                        viewAdapter.notifyDataSetChanged()

                    } else {
                        if (result.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha09SubjectsStudentActivity,
                                result.getString("message"), "OK", "", false,false,
                                {
                                    startActivity(
                                        Intent(
                                            this@Alpha09SubjectsStudentActivity,
                                            Alpha02LoginCommonActivity::class.java
                                        )
                                    )
                                    finishAffinity()
                                }, {})

                        } else {
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha09SubjectsStudentActivity,
                                result.getString("message"), "OK", "", false,true,
                                {}, {})
                        }
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                viewAdapter.notifyDataSetChanged()
            }
        }
    }

    //SubjectListAdapter
    inner class SubjectListAdapter :
            RecyclerView.Adapter<SubjectListAdapter.ViewHolder>() {

        /**
         * Inflates one grid cell without attaching it, because the RecyclerView attaches it
         * itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // create a new view
            val itemLayoutView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_subject_list, parent, false)
            // create ViewHolder
            return ViewHolder(itemLayoutView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // First try: NetworkPolicy.OFFLINE makes Picasso serve the image only from its cache,
            // with no network request. The image path from the server is appended to BASE_URL plus
            // "assets/images/".
            Picasso.get()
                    .load(Constants.BASE_URL + "assets/images/" + subjectList[position].subjectImage)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(holder.subjectImageView, object : Callback {
                        override fun onSuccess() {}
                        // Reached when the image is not cached or cannot be decoded from the
                        // cache.
                        override fun onError(e: Exception) {
                            // Not cached: load from the network with a fallback image
                            val drawable:Drawable? = ContextCompat.getDrawable(this@Alpha09SubjectsStudentActivity, R.drawable.ic_degree_cap)
                                // Retries the same URL with the network allowed, showing the
                                // degree-cap drawable while loading and on failure. If the
                                // drawable cannot be resolved, no retry is made and the view keeps
                                // whatever it had.
                                if (drawable != null) {
                                    Picasso.get()
                                            .load(Constants.BASE_URL + "assets/images/" + subjectList[position].subjectImage)
                                            .placeholder(drawable).error(drawable)
                                            .into(holder.subjectImageView)
                                }

                        }
                    })
            // The name is set without waiting for the image callbacks.
            holder.subjectNameTextView.text = subjectList[position].subjectName

            // The listener captures the position from this bind, so a tap uses the subject shown
            // when the cell was last bound.
            holder.itemView.setOnClickListener {

                // For video classes, every account type can open the list, with only the subject
                // id passed along.
                if(load_data=="video_class") {

                    startActivity(
                            Intent(
                                    this@Alpha09SubjectsStudentActivity,
                                    Alpha13VideoListActivity::class.java
                            ).putExtra("subject_id", subjectList[position].subjectID)
                    )
                }
                else if(load_data=="study_materials") {

                    // Demo accounts get no response to taps in study-materials mode. All other
                    // account types open the list.
                    if (sharedPreferences.getInt(
                                    Constants.PREFS_ACCOUNT_TYPE,
                                    Constants.STUDENT
                            ) != Constants.DEMO
                    ) {
                        // Passes "common" as the study-material list's own load_data, along with
                        // the subject id.
                        startActivity(
                                Intent(
                                        this@Alpha09SubjectsStudentActivity,
                                        Alpha14StudyMatListActivity::class.java
                                )
                                        .putExtra("load_data", "common")
                                        .putExtra("subject_id", subjectList[position].subjectID)
                        )
                    }
                }
            }
        }

        /**
         * Looks up the two cell views once per inflated cell, so binding does not search the
         * layout again.
         */
        inner class ViewHolder (v: View) : RecyclerView.ViewHolder(v){
            var subjectNameTextView: TextView = v.findViewById(R.id.subjecName)
            var subjectImageView: ImageView = v.findViewById(R.id.subjectImage)
        }

        /**
         * Reads the current subjectList on each call, so a replaced list is counted after
         * notifyDataSetChanged.
         */
        override fun getItemCount() = subjectList.size
    }

    /**
     * A plain holder filled from each entry's "id", "image" and "name". The fields start as empty
     * strings until parsing sets them.
     */
    class SubjectItem {
        var subjectID=""
        var subjectName=""
        var subjectImage=""
    }
}
