/*
 * Shows one exam's summary and a numbered list of the student's attempts at it. onCreate reads an
 * Exam from the intent, fills the header views and attaches a RecyclerView whose adapter reads
 * leaderboardArrayList. If a connection exists, it then starts GetExamResults. That task posts the
 * stored user id, token and exam id. Its post-execute step either appends one row per returned
 * attempt and refreshes the adapter, or shows an alert, which sends the user to login when the
 * server reports an expired token.
 */
package com.garvitro.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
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

public class Alpha11ViewResultActivity : AppCompatActivity() {
    private lateinit var action_back: ImageView
    private lateinit var main_layout: ConstraintLayout
    private lateinit var no_data_text_view: TextView
    private var sharedPreferences : SharedPreferences? = null
    /**
     * Shared by GetExamResults, which appends to it in onPostExecute, and by the adapter, which
     * reads it when binding rows.
     */
    private val leaderboardArrayList = ArrayList<Leaderboard>()
    /**
     * Kept as a field so onPostExecute can dismiss the progress dialog that onPreExecute opened.
     */
    private var dialog: Dialog? = null

    private var titleTV : TextView? = null
    private var scoredTV : TextView? = null
    private var durationTV : TextView? = null
    private var marksTV : TextView? = null
    private var exam : Exam? = null
    private var recyclerView : RecyclerView? = null
    private lateinit var viewManager: LinearLayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    /**
     * Copied from the exam before the task starts, and sent as exam_id.
     */
    private var examID = ""



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_result)

        main_layout = findViewById(R.id.main_layout)
        action_back = findViewById(R.id.action_back)
        no_data_text_view = findViewById(R.id.no_data_text_view)
        action_back.setOnClickListener{
            finish()
        }

        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        try {
            // finish() here does not end onCreate, so a failed cast falls through to the null
            // check below.
            exam = intent.getSerializableExtra("exam_class") as Exam?
        }catch (e : Exception){
            finish()
        }

        // finish() only schedules closing, so the return is what stops the exam!! dereference that
        // follows.
        if (exam == null){
            finish()
            return
        }
        examID = exam!!.idn

        titleTV = findViewById(R.id.titleTV)
        scoredTV = findViewById(R.id.scoredTV)
        durationTV = findViewById(R.id.durationTV)
        marksTV = findViewById(R.id.marksTV)

        titleTV?.setText(String.format("%s", exam?.title?.trim()))
        durationTV?.setText(String.format("Duration: %s min", exam?.exam_duration?.trim()))

        // A null field counts as 0, so with correct_mark "4" and questions_count "25" the header
        // reads "Total Marks: 100".
        val correctMark = exam?.correct_mark?.let { Integer.parseInt(it) } ?: 0
        val questionCount = exam?.questions_count?.let { Integer.parseInt(it) } ?: 0
        val totalMarks = correctMark * questionCount
        marksTV?.setText(String.format("Total Marks: %d", totalMarks))
        scoredTV?.setText(String.format("Original Score: %s", exam?.marks?.trim()))


        viewManager = LinearLayoutManager(this)
        // The adapter is attached before any data arrives. Because it reads the shared list at
        // bind time, the later notifyDataSetChanged is enough to show results.
        viewAdapter = LeaderboardListAdapter()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        //web setup
        if (ConnectionDetector.isConnected(this)) {
            // Cleared before each request because onPostExecute appends rather than replaces.
            leaderboardArrayList.clear()
            GetExamResults().execute()
        } else {
            // When offline, no request is made, the list stays empty and the no-data text is left
            // as the layout sets it.
            Snackbar.make(main_layout, "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG)
                    .setAction("Ok") {  }.show()
        }

    }

    /**
     * Runs the request in the background, then updates views in onPostExecute; the result is null
     * when the request yields no JSON.
     */
    private inner class GetExamResults : AsyncTaskCoroutine<Void, JSONObject?>() {
        public override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@Alpha11ViewResultActivity)
        }

        override fun doInBackground(vararg params: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val param = HashMap<String?, String?>()
            // Values missing from preferences are sent as empty strings; sharedPreferences is set
            // in onCreate before this task is executed.
            param.put("user_id",  sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!)
            param.put("exam_id", examID)
            param.put("token", sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!)

            return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/student/get_exam_result", "POST", param)
        }

        public override fun onPostExecute(result: JSONObject?) {
            // Dismissed first so the dialog closes whatever the response holds.
            dialog?.dismiss()

            if (result != null) {
                try {
                    val status = result.getBoolean("status")
                    if (status) {
                        val jsonArray = result.getJSONArray("data")
                        val size = jsonArray.length()
                        if (size > 0) {
                            // Each entry's retry_no is stored in student_name, and the adapter
                            // later shows it as "Retry <n>". student_id is left empty because it
                            // is never displayed.
                            for (i in 0..(size - 1)) {
                                val leaderboard = Leaderboard()
                                leaderboard.student_id = ""
                                leaderboard.student_name = jsonArray.getJSONObject(i).getString("retry_no")
                                leaderboard.student_mark = jsonArray.getJSONObject(i).getString("student_mark")
                                leaderboard.date = jsonArray.getJSONObject(i).getString("date")
                                leaderboardArrayList.add(leaderboard)
                            }
                        }
                        // Checked after the loop, so a successful response with an empty data
                        // array shows the no-data text.
                        if (leaderboardArrayList.size == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                        }
                        viewAdapter.notifyDataSetChanged()
                    } else {
                        // Both branches handle status false. For "token_expired", the alert's
                        // positive action opens login and finishAffinity clears this task's
                        // activities, so Back cannot return here. For any other value, the server
                        // message is only shown.
                        if (result.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(this@Alpha11ViewResultActivity,  result.getString("message"), "OK", "", false, false, {
                                startActivity(Intent(this@Alpha11ViewResultActivity, Alpha02LoginCommonActivity::class.java))
                                finishAffinity()
                            }, {

                            })
                        } else {
                            UtilityFunctions.showAlertOnActivity(this@Alpha11ViewResultActivity, result.getString("message"), "OK", "", false, true, {

                            }, {

                            })
                        }
                    }
                } catch (e: JSONException) {
                    // Malformed JSON is only logged. Rows added before the error are not announced
                    // to the adapter.
                    e.printStackTrace()
                }
            }
        }
    }

    inner class LeaderboardListAdapter : RecyclerView.Adapter<LeaderboardListAdapter.ViewHolder>() {
        public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.item_leaderboard, parent, false)
            return ViewHolder(v)
        }

        public override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Rows are marked non-recyclable, so each bind works on a holder that is not reused
            // for another position.
            holder.setIsRecyclable(false)
            val leaderboard: Leaderboard = leaderboardArrayList[position]
            // Numbering is 1-based and zero-padded below ten: position 0 shows "01.", position 8
            // shows "09.", position 9 shows "10.".
            if ((position + 1) < 10) {
                holder.textViewCount.setText(("0" + (position + 1) + "."))
            } else {
                holder.textViewCount.setText(((position + 1).toString() + "."))
            }
            holder.textViewName.setText(("Retry " + leaderboard.student_name))
            holder.textViewMark.setText(leaderboard.student_mark)
        }

        override fun getItemCount(): Int {
            return leaderboardArrayList.size
        }

        /**
         * Looks up the row's three text views once per inflated item view.
         */
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var textViewCount: TextView = v.findViewById(R.id.textViewCount)
            var textViewName: TextView = v.findViewById(R.id.textViewName)
            var textViewMark: TextView = v.findViewById(R.id.textViewMark)

        }
    }


}
