/*
 * Shows a teacher their classes, fetched from the server, in a two-column grid, and opens the
 * subject screen for the class that is tapped. onCreate wires the views, reads the "load_data"
 * extra and attaches an adapter that reads classList directly. onResume checks connectivity and
 * account type, then runs GetAllClassList. Its background step posts the stored user id and token,
 * and its result step rebuilds classList and refreshes the adapter. Because the adapter reads the
 * property at bind time, classList must be replaced before notifyDataSetChanged is called.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvitro.R
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class Alpha06ClassSelTeacherActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Each successful fetch replaces this list with a new one, and the adapter picks it up after
     * being notified.
     */
    var classList: ArrayList<ClassItem> = ArrayList()
    /**
     * Passed unchanged to the subject screen on every item tap.
     */
    private var load_data: String = ""
    private lateinit var action_back: ImageView
    private lateinit var activityClassSelect: LinearLayout
    private lateinit var no_data_text_view: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_class_select)

        action_back = findViewById(R.id.action_back)
        activityClassSelect = findViewById(R.id.activityClassSelect)
        no_data_text_view = findViewById(R.id.no_data_text_view)

        sharedPreferences = this.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        // If the starting intent has no such extra, the value falls back to "video_class".
        load_data = intent.getStringExtra("load_data") ?: "video_class"

        action_back.setOnClickListener {
          finish()
        }

        // Two columns that scroll vertically and are not reversed.
        viewManager = GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false)
        viewAdapter = ClassListAdapter()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
          setHasFixedSize(true)

          // use a two-column grid layout manager
          layoutManager = viewManager

          adapter = viewAdapter
        }
    }

    class ClassItem {
        var classID: String = ""
        var className: String = ""
    }

    override fun onResume() {
        super.onResume()
        if(ConnectionDetector.isConnected(this)) {
            // An account with no stored type counts as a student, and the screen closes for it, so
            // only teachers fetch. This runs on every resume, so coming back from the subject
            // screen reloads the list.
            if(sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.TEACHER) {
                GetAllClassList().execute()
            } else {
                finish()
            }
        } else {
            // When offline, no request is made and the grid keeps whatever it last showed.
            ConnectionDetector.errorSnackbar(activityClassSelect)
        }
    }

    inner class GetAllClassList : AsyncTaskCoroutine<Void, JSONObject>(){

        override fun doInBackground(vararg args: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            // A missing preference sends an empty string instead of failing, because the default
            // is the empty string.
            params["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            // The parsed response goes to onPostExecute on completion.
            return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/teacher/get_all_class_list", "POST", params)
        }

        override fun onPostExecute(result: JSONObject?) {
            // A null result leaves the screen unchanged and shows no message.
            if (result != null) {
                try {
                    if (result.getBoolean("status")) {
                        classList = ArrayList()
                        val resultList = result.getJSONArray("data")

                        val count = resultList.length()
                        // The count check is needed because a do-while runs its body at least
                        // once, so an empty array would read index 0 and throw. For example, a
                        // count of 3 reads indexes 0, 1 and 2, then stops when i reaches 3.
                        if (count > 0){
                            var i = 0
                            do {
                                val clsItem = ClassItem()
                                clsItem.classID = resultList.getJSONObject(i).getString("id")
                                clsItem.className = resultList.getJSONObject(i).getString("name")
                                classList.add(clsItem)
                                i++
                            } while (i < count)
                        }

                        // An empty result shows the no-data text over an empty grid, and a
                        // non-empty result hides it again.
                        if(classList.size == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                        }

                        // A full refresh is used because the whole list object was replaced.
                        viewAdapter.notifyDataSetChanged()
                    } else {
                        // When the data field is "token_expired", the positive button opens the
                        // login screen. finishAffinity then closes this task's activities so Back
                        // cannot return to a screen with a dead session.
                        if(result.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(this@Alpha06ClassSelTeacherActivity, result.getString("message"), "OK", "", false, false,
                                    onClickPositive = {
                                        startActivity(Intent(this@Alpha06ClassSelTeacherActivity, Alpha02LoginCommonActivity::class.java))
                                        finishAffinity()
                                    },
                                    onClickNegative = {

                                    })
                        } else {
                            // Any other failure shows the server's message, and dismissing it does
                            // nothing further.
                            UtilityFunctions.showAlertOnActivity(this@Alpha06ClassSelTeacherActivity, result.getString("message"), "OK", "", false, true,
                                    onClickPositive = {

                                    },
                                    onClickNegative = {

                                    })
                        }
                    }
                } catch (e: JSONException) {
                    // A missing or wrongly typed key is only logged, and the no-data text and
                    // adapter are not updated.
                    e.printStackTrace()
                }
            }
        }
    }

    inner class ClassListAdapter : RecyclerView.Adapter<ClassListAdapter.ViewHolder>() {
        inner class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
            lateinit var subjectNameTextView: TextView
            lateinit var subjectImageView: ImageView
            init {
                subjectNameTextView = v.findViewById(R.id.subjecName)
                subjectImageView = v.findViewById(R.id.subjectImage)
            }
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // create a new view
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_subject_list, parent, false)
            return ViewHolder(view)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.subjectNameTextView.text = classList[position].className
            // Wrapping is allowed so a long class name shows in full and is not cut short with an
            // ellipsis.
            holder.subjectNameTextView.isSingleLine = false
            holder.subjectNameTextView.setEllipsize(null)
            // Every class uses the same icon.
            holder.subjectImageView.setImageResource(R.drawable.ic_degree_cap)
            // The listener captures the position from bind time and reads classList at that index
            // when the row is tapped.
            holder.itemView.setOnClickListener {
                // The next screen receives the load_data value and the id of the tapped class.
                startActivity(Intent(this@Alpha06ClassSelTeacherActivity, Alpha07SubjectTeacherActivity::class.java)
                        .putExtra("load_data", load_data)
                        .putExtra("class_id", classList[position].classID))
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = classList.size
    }

}
