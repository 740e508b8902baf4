/*
 * Shows one exam's ranked leaderboard to a student account. onCreate reads the Exam from the
 * launching intent and attaches LeaderboardListAdapter to the RecyclerView. If the device is
 * online, it then starts GetLeaderboardList, which posts the stored user id, token and exam id in
 * the background and, back on the main thread, fills the shared leaderboardArrayList and refreshes
 * the adapter. The adapter reads that same list field and compares each row's student_id with the
 * stored user id to mark the current student's row. A token_expired reply sends the user to login
 * and closes the task's activities.
 */
package com.garvitro.views

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvitro.R
import com.garvitro.model.Exam
import com.garvitro.model.Leaderboard
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions
import com.google.android.material.snackbar.Snackbar
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class Alpha13LeaderBoardActivity : AppCompatActivity() {

    private var dialog : Dialog?= null
    private var sharedPreferences: SharedPreferences? = null
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: LinearLayoutManager
    private var recyclerView: RecyclerView? = null
    /**
     * Filled only in GetLeaderboardList.onPostExecute and read by the adapter; row order is the
     * server's order, and each position becomes the rank shown.
     */
    private var leaderboardArrayList: ArrayList<Leaderboard> =
        ArrayList()

    /**
     * Comes from the "exam_class" intent extra; its title fills the header and its idn is sent as
     * exam_id.
     */
    private var exam: Exam ?= null
    private lateinit var action_back: ImageView
    private lateinit var examTitleTV: TextView
    private lateinit var leaderBoardTitleLL: LinearLayout
    private lateinit var main_layout: LinearLayout
    private lateinit var no_data_text_view: TextView

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leader_board)
        supportActionBar?.hide()

        action_back = findViewById(R.id.action_back)
        examTitleTV = findViewById(R.id.examTitleTV)
        main_layout = findViewById(R.id.main_layout)
        no_data_text_view = findViewById(R.id.no_data_text_view)

        action_back.setOnClickListener {
            finish()
        }

        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        // The account type defaults to STUDENT when the key is absent. finish() only schedules
        // closing, so the rest of onCreate still runs for other account types.
        val accountType = sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT)
        if (accountType!= Constants.STUDENT){
            finish()
        }

        try {
            // A failed cast is caught and closes the screen; a missing extra yields null, which
            // the check below handles.
            exam = intent.getSerializableExtra("exam_class") as Exam?
        }catch (e: Exception){
            finish()
        }
        if (exam == null){
            finish()
        }

        leaderBoardTitleLL = findViewById(R.id.leaderBoardTitleLL)
        // Safe call because exam can still be null here when finish() was requested above.
        examTitleTV.text = exam?.title
        viewManager = LinearLayoutManager(this)
        viewAdapter = LeaderboardListAdapter()
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        if (ConnectionDetector.isConnected(this)) {
            // The adapter reads this field through the outer class rather than keeping its own
            // copy, so the replacement list is what it displays.
            leaderboardArrayList =
                ArrayList()
            GetLeaderboardList().execute()
        } else {
            // Offline, nothing is fetched and the empty-state text is not toggled; the list simply
            // stays empty.
            Snackbar.make(main_layout, "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_SHORT)
                .setAction("Ok") { }.show()
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class GetLeaderboardList : AsyncTaskCoroutine<Void?, JSONObject?>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // Kept on the activity so onPostExecute can dismiss it.
            dialog = UtilityFunctions.showProgressDialog(this@Alpha13LeaderBoardActivity)
        }

        override fun doInBackground(vararg params: Void?): JSONObject? {
            val jsonParser =
                JsonParser()
            val params1: MutableMap<String, String> = HashMap()
            // The empty-string defaults mean a missing id or token is sent as empty text rather
            // than stopping the request.
            params1["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            // If exam were null, Kotlin's toString on a null receiver would send the text "null".
            params1["exam_id"] = exam?.idn.toString()
            params1["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            return jsonParser.makeHttpRequest(
                Constants.BASE_URL + "api/student/get_leaderboard",
                "POST",
                params1
            )
        }

        /**
         * A null result only dismisses the dialog, with no message or empty-state change.
         */
        override fun onPostExecute(result: JSONObject?) {
            if (dialog != null) {
                dialog!!.dismiss()
            }
            if (result != null) {
                try {
                    // On success, data is an array of objects with student_id, student_name,
                    // student_mark and date. Otherwise data is compared as a string, and message
                    // holds text to show.
                    if (result.getBoolean("status")) {
                        val dataObj = result.getJSONArray("data")
                        val length = dataObj.length()
                        var i = 0
                        // The length check keeps an empty array out of the do-while; with length
                        // 3, indices 0, 1 and 2 are added.
                        if (length > 0) {
                            do {
                                val leaderboard = Leaderboard()
                                leaderboard.student_id = dataObj.getJSONObject(i).getString("student_id")
                                leaderboard.student_name = dataObj.getJSONObject(i).getString("student_name")
                                leaderboard.student_mark = dataObj.getJSONObject(i).getString("student_mark")
                                leaderboard.date = dataObj.getJSONObject(i).getString("date")
                                leaderboardArrayList.add(leaderboard)
                                i++
                            } while (i < length)
                        }
                        val leaderboardListSize = leaderboardArrayList.size
                        // An empty result shows the no-data text and hides the column header row;
                        // otherwise the reverse.
                        if (leaderboardListSize == 0){
                            no_data_text_view.visibility = View.VISIBLE
                            leaderBoardTitleLL.visibility = View.GONE
                        }else{
                            no_data_text_view.visibility = View.GONE
                            leaderBoardTitleLL.visibility = View.VISIBLE
                        }
                        viewAdapter.notifyDataSetChanged()
                    } else if (result.getString("data") == "token_expired") {
                        val message = result.getString("message")
                        UtilityFunctions.showAlertOnActivity(
                            this@Alpha13LeaderBoardActivity,
                            message,
                            "OK",
                            "",
                            false,
                            false,
                            {
                                startActivity(
                                    Intent(
                                        this@Alpha13LeaderBoardActivity,
                                        Alpha02LoginCommonActivity::class.java
                                    )
                                )
                                // Closes this activity and those below it in the task, so Back
                                // cannot return to screens of the expired session.
                                finishAffinity()
                            },
                            {}
                        )
                    } else {
                        // Other failures only show the server's message with an OK button.
                        val message = result.getString("message")
                        UtilityFunctions.showAlertOnActivity(
                            this@Alpha13LeaderBoardActivity,
                            message,
                            "OK",
                            "",
                            false,
                            true,
                            {  },
                            {})
                    }
                } catch (e: JSONException) {
                    // A missing key or wrong type is only logged. Rows parsed before the error
                    // stay in the list, but the adapter is not notified and the visibility toggles
                    // are skipped.
                    e.printStackTrace()
                }
            }
        }
    }

    inner class LeaderboardListAdapter :
        RecyclerView.Adapter<LeaderboardListAdapter.ViewHolder>() {

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

            var textViewCount: TextView

            var textViewName: TextView

            var textViewMark: TextView

            init {
                textViewCount = v.findViewById(R.id.textViewCount)
                textViewName = v.findViewById(R.id.textViewName)
                textViewMark = v.findViewById(R.id.textViewMark)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_leaderboard, parent, false)
            return ViewHolder(
                view
            )
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The non-matching branch below never resets the typeface, so a reused holder could
            // keep the bold style; marking holders non-recyclable prevents that.
            holder.setIsRecyclable(false)
            val leaderboard = leaderboardArrayList[position]
            // Zero-pads single-digit ranks: position 0 gives "01.", position 8 gives "09.",
            // position 9 gives "10.".
            if (position<9) {
                holder.textViewCount.text = "0" + (position + 1) + "."
            } else{
                holder.textViewCount.text = ""+ (position + 1)+"."
            }
            // Reads the stored user id on each bind; the signed-in student's row shows "You" and
            // bold text instead of the name.
            if (leaderboard.student_id == sharedPreferences?.getString(Constants.PREFS_STUDENT_USER_ID, "")){
                holder.textViewName.text = "You"
                holder.textViewCount.typeface = Typeface.DEFAULT_BOLD
                holder.textViewName.typeface = Typeface.DEFAULT_BOLD
                holder.textViewMark.typeface = Typeface.DEFAULT_BOLD

            }else {
                holder.textViewName.text = leaderboard.student_name
            }
            // The mark is shown exactly as the string received from the server.
            holder.textViewMark.text = leaderboard.student_mark
        }

        override fun getItemCount(): Int {
            // Follows whichever list the field currently holds, so it is 0 until a fetch succeeds.
            return leaderboardArrayList.size
        }

    }

}
