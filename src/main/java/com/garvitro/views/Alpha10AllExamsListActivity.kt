/*
 * Shows a student either the exams they have not taken yet or the ones they have completed,
 * depending on the boolean "leaderboard" intent extra. onCreate reads that flag, asks to finish
 * for any account that is not a student, and wires an adapter that reads directly from examsList.
 * Each onResume, if a network connection is found, GetPendingExams shows a progress dialog, POSTs
 * the stored user id and token to one of two endpoints, rebuilds examsList from the "data" array
 * and refreshes the adapter. Row buttons then open the attempt, re-attempt, answer sheet or
 * leaderboard screens, passing the chosen Exam under "exam_class".
 */
package com.garvitro.views

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvitro.R
import com.garvitro.model.Exam
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions
import com.google.android.material.snackbar.Snackbar

import org.json.JSONException
import org.json.JSONObject

class Alpha10AllExamsListActivity : AppCompatActivity() {

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var recyclerView: RecyclerView

    private lateinit var action_back: ImageView
    private lateinit var titleTextV: TextView
    private lateinit var main_layout: LinearLayout
    private lateinit var no_data_text_view: TextView
    /**
     * Progress dialog shown in onPreExecute and dismissed in onPostExecute, kept as a field so the
     * two callbacks share it.
     */
    private var dialog: Dialog? = null
    private var sharedPreferences: SharedPreferences? = null

    // Data variables
    private var examsList = ArrayList<Exam>()

    /**
     * true selects the completed-exams mode: the "did_attend" endpoint, the "Completed Exams"
     * title and type 1 on every parsed exam, while false selects the "not_attend" endpoint,
     * "Available Exams" and type 2.
     */
    private var leaderboard = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exams_list)
        // hide the action bar
        supportActionBar?.hide()


        action_back = findViewById(R.id.action_back)
        titleTextV = findViewById(R.id.titleTextV)
        main_layout = findViewById(R.id.main_layout)
        no_data_text_view = findViewById(R.id.no_data_text_view)
        action_back.setOnClickListener { onBackPressed() }


        // A missing extra defaults to false, so the screen opens in available-exams mode.
        leaderboard = intent.getBooleanExtra("leaderboard", false)
        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE)


        // Double check to see if user is logged in as student
        if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.TEACHER)
                != Constants.STUDENT) {
            finish()
        }


        titleTextV.setText(
                if (leaderboard) {
                    "Completed Exams"
                } else {
                    "Available Exams"
                }
        )


        // setup recycler view
        viewManager = LinearLayoutManager(this)
        viewAdapter = ExamsListAdapter()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }


    }

    /**
     * Loading here rather than in onCreate refetches the list every time the screen returns to the
     * foreground, for example after coming back from an exam.
     */
    override fun onResume() {
        super.onResume()

        // When there is no connection, only a Snackbar is shown and the list keeps whatever it
        // held before.
        if (ConnectionDetector.isConnected(this)) {
            GetPendingExams().execute()
        } else {
            Snackbar.make(main_layout, "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG)
                    .setAction("Ok") {

                    }
                    .show()
        }
    }


    /**
     * Runs the request for the current mode through AsyncTaskCoroutine: onPreExecute shows the
     * dialog, doInBackground performs the HTTP call, and onPostExecute parses the result and
     * updates the views.
     */
    inner class GetPendingExams : AsyncTaskCoroutine<Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@Alpha10AllExamsListActivity)
        }

        override fun doInBackground(vararg params: Void): JSONObject? {
            val jsonParser = JsonParser()
            val mainParams = HashMap<String, String>()
            // The user id and token saved at login identify the student to the server; an absent
            // preference is sent as an empty string.
            mainParams["user_id"] = sharedPreferences?.getString(Constants.PREFS_STUDENT_USER_ID, "").toString()
            mainParams["token"] = sharedPreferences?.getString(Constants.PREFS_STUDENT_TOKEN, "").toString()


            val url: String
            if (leaderboard) {
                url = Constants.BASE_URL + "api/student/get_all_exams_list_did_attend"

            } else {
                url = Constants.BASE_URL + "api/student/get_all_exams_list_not_attend"
            }

            // The request returns a JSONObject, or null, in which case onPostExecute only
            // dismisses the dialog and leaves the list unchanged.
            return jsonParser.makeHttpRequest(url,
                    "POST",
                    mainParams)
        }

        override fun onPostExecute(result: JSONObject?) {
            dialog?.dismiss()

            if (result != null) {
                // Response Parsing
                try {
                    // The server signals success with a boolean "status"; on false, "data" carries
                    // a reason code and "message" carries the text to show.
                    val status = result.getBoolean("status")

                    if (status) {

                        // A fresh list on every successful response keeps rows from an earlier
                        // resume from piling up.
                        examsList = ArrayList<Exam>()

                        val dataObject = result.getJSONArray("data")
                        val length = dataObject.length()
                        // The guard is needed because a do-while runs its body once even when the
                        // array is empty, and getJSONObject(0) would then throw.
                        if (length > 0) {
                            var i = 0
                            do {
                                val exam = Exam()
                                // Every field is read with getString, so a missing key throws
                                // JSONException and jumps to the catch block, leaving only the
                                // exams parsed so far in the list.
                                exam.idn = dataObject.getJSONObject(i).getString("id")
                                exam.title = dataObject.getJSONObject(i).getString("title")
                                exam.class_id = dataObject.getJSONObject(i).getString("class_id")
                                exam.subject_id = dataObject.getJSONObject(i).getString("subject_id")
                                exam.valid_from = dataObject.getJSONObject(i).getString("valid_from")
                                exam.exam_duration = dataObject.getJSONObject(i).getString("exam_duration")
                                exam.exam_end_date = dataObject.getJSONObject(i).getString("exam_end_date")
                                exam.questions_count = dataObject.getJSONObject(i).getString("questions_count")
                                exam.correct_mark = dataObject.getJSONObject(i).getString("correct_mark")
                                exam.minus_mark = dataObject.getJSONObject(i).getString("minus_mark")
                                exam.minus_per = dataObject.getJSONObject(i).getString("minus_per")
                                exam.status = dataObject.getJSONObject(i).getString("status")
                                exam.status = dataObject.getJSONObject(i).getString("status")
                                exam.retry_no = dataObject.getJSONObject(i).getString("retry_no")
                                exam.marks = dataObject.getJSONObject(i).getString("marks")
                                exam.date = dataObject.getJSONObject(i).getString("date")

                                // getString turns a JSON null into the text "null", which is
                                // replaced with "0" for exams that have no score yet, so the row
                                // shows "Scored Marks: 0".
                                if (exam.marks == "null") {
                                    exam.marks = "0"
                                }

                                // The adapter branches on this value: 1 marks a completed exam and
                                // 2 a pending one.
                                exam.type = if (leaderboard) 1 else 2

                                examsList.add(exam)
                                i++
                            } while (i < length)
                        }


                        // The empty-state text is toggled only on a successful response, so an
                        // error alert leaves it as it was.
                        if (examsList.size == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                        }

                        viewAdapter.notifyDataSetChanged()


                    } else {
                        val responseData = result.getString("data")

                        // An expired token cannot be recovered on this screen; the alert's OK
                        // action opens the login screen and finishAffinity clears this task's
                        // activity stack below it.
                        if (responseData == "token_expired") {
                            val message = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@Alpha10AllExamsListActivity,
                                    message,
                                    "OK",
                                    "",
                                    false, false,
                                    {
                                        startActivity(Intent(this@Alpha10AllExamsListActivity, Alpha02LoginCommonActivity::class.java))
                                        finishAffinity()
                                    },
                                    { /*cancel*/ }
                            )
                        } else {
                            val message = result.getString("message")
                            // Any other failure just shows the server message in an alert whose OK
                            // and cancel actions do nothing.
                            UtilityFunctions.showAlertOnActivity(this@Alpha10AllExamsListActivity,
                                    message,
                                    "OK",
                                    "",
                                    false, true,
                                    { },
                                    {}
                            )

                        }
                    }


                } catch (je: JSONException) {
                    // A malformed response is only logged. The loading dialog is already gone and
                    // the screen shows whatever examsList holds by then.
                    je.printStackTrace()
                    viewAdapter.notifyDataSetChanged()
                }

            }
        }
    }


    // Recycler View Adapter
    inner class ExamsListAdapter : RecyclerView.Adapter<ExamsListAdapter.ViewHolder>() {


        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view viewHolder
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var titleTV: TextView
            var durationTV: TextView
            var marksTV: TextView
            var scoredTV: TextView
            var attemptBtn: Button
            var reAttemptExamButton: Button
            var answerSheetButton: Button


            init {
                titleTV = v.findViewById(R.id.titleTV)
                durationTV = v.findViewById(R.id.durationTV)
                marksTV = v.findViewById(R.id.marksTV)
                scoredTV = v.findViewById(R.id.scoredTV)
                attemptBtn = v.findViewById(R.id.attemptBtn)

                reAttemptExamButton = v.findViewById(R.id.reAttemptExamButton)
                answerSheetButton = v.findViewById(R.id.answerSheetButton)
            }
        }



        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): ExamsListAdapter.ViewHolder {

            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_exam_list, parent, false)

            return ViewHolder(v)
        }


        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Holders are not recycled, so each row keeps the holder it was bound with and its
            // click listeners.
            holder.setIsRecyclable(false)



            holder.titleTV.text = String.format("%s", examsList[position].title.trim())
            holder.durationTV.text = String.format("Last: %s", examsList[position].exam_end_date.trim())
            // Both fields must be integer strings; for example, correct_mark "2" and
            // questions_count "25" display "Total Marks: 50".
            holder.marksTV.text = String.format("Total Marks: %d", examsList[position].correct_mark.toInt() * examsList[position].questions_count.toInt())
            // The re-attempt button is hidden first and then shown only for a completed exam whose
            // status is "1", so a row never keeps a visibility from an earlier binding.
            holder.reAttemptExamButton.visibility = View.GONE
            if (examsList[position].type == 1) {
                // re-attempt only if the status value is 1
                if (examsList[position].status == "1") {
                    holder.reAttemptExamButton.visibility = View.VISIBLE
                }
                holder.answerSheetButton.visibility = View.VISIBLE
                holder.scoredTV.visibility = View.VISIBLE

                // We have done the exam
                holder.attemptBtn.text = "LEADERBOARD"
                holder.scoredTV.text = String.format("Scored Marks: %s", examsList[position].marks.trim())
            } else {
                holder.answerSheetButton.visibility = View.GONE
                holder.scoredTV.visibility = View.GONE

                // We have not done the exam
                holder.attemptBtn.text = "ATTEMPT NOW"
            }

            // Each click listener reads examsList[position] when it is clicked rather than when it
            // is bound, so it uses whatever exam sits at that index at that moment.
            holder.answerSheetButton.setOnClickListener {
                startActivity(Intent(this@Alpha10AllExamsListActivity, Alpha12AnswerSheetActivity::class.java)
                        .putExtra("exam_class", examsList[position])
                )
            }

            holder.reAttemptExamButton.setOnClickListener {

                // A re-attempt opens the same exam screen as a first attempt, told apart only by
                // the "re_attempt" extra being true.
                startActivity(Intent(this@Alpha10AllExamsListActivity, Alpha11AttendExamActivity::class.java)
                        .putExtra("exam_class", examsList[position])
                        .putExtra("re_attempt", true)
                )

            }

            // On click on attempt the exam
            holder.attemptBtn.setOnClickListener {

                // The same button has two roles: for type 1 it was labelled LEADERBOARD and opens
                // the leaderboard, and otherwise it starts a first attempt with "re_attempt" set
                // to false.
                if (examsList[position].type == 1) {

                    startActivity(Intent(this@Alpha10AllExamsListActivity, Alpha13LeaderBoardActivity::class.java)
                            .putExtra("exam_class", examsList[position]))


                } else {
                    startActivity(Intent(this@Alpha10AllExamsListActivity, Alpha11AttendExamActivity::class.java)
                            .putExtra("exam_class", examsList[position])
                            .putExtra("re_attempt", false)
                    )
                }
            }


        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int = examsList.size

    }

}
