/*
 * Runs a timed multiple-choice exam: it fetches the question list for the exam passed in the
 * intent, then shows one question at a time with four options, each as text or an image, with HTML
 * that holds images shown in a WebView. Picking an option asks for confirmation, and submitAnswer
 * then scores the answer, updates the running marks and records it; every non-final answer posts
 * the cumulative answer array in the background, while the last answer or the Complete button
 * posts it as the final submission. A countdown timer starts once the questions load, pauses and
 * resumes with the activity lifecycle, and stops on completion. The fields curQnNo, isSelected,
 * correctMark, wrongCount and submitJSONArray carry the exam state between the question loader,
 * the answer handlers and the network tasks.
 */
package com.garvitro.views

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.garvitro.R
import com.garvitro.model.Exam
import com.garvitro.model.ExamQns
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions
import com.ankushgrover.hourglass.Hourglass
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso

import java.util.Locale

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Screen that holds one exam attempt; the public view and state members are left non-private, so
 * other classes handed this activity can reach them.
 */
class Alpha11AttendExamActivity : AppCompatActivity() {
    private lateinit var action_back: ImageView
    private lateinit var examNameTextView: TextView
    private lateinit var slNoQuestion: TextView
    private lateinit var option1TextView: TextView
    private lateinit var option2TextView: TextView
    private lateinit var option3TextView: TextView
    private lateinit var option4TextView: TextView
    private lateinit var questionTextView: TextView
    private lateinit var questionTextWebView: WebView
    private lateinit var hintTextWebView: WebView
    private lateinit var questionImageView: ImageView
    private lateinit var answersImageView: ImageView
    private lateinit var hintTextView: TextView
    private lateinit var marksTextView: TextView
    lateinit var timeTextView: TextView
    lateinit var radioA: RadioButton
    lateinit var radioB: RadioButton
    lateinit var radioC: RadioButton
    lateinit var radioD: RadioButton
    lateinit var hintLLayout: LinearLayout
    lateinit var hintLineView: View
    lateinit var option1LL: LinearLayout
    lateinit var option2LL: LinearLayout
    lateinit var option3LL: LinearLayout
    lateinit var option4LL: LinearLayout
    private lateinit var nextQuestionBtn: Button
    /**
     * Exam identifier sent with every request; copied from the intent's Exam in onCreate.
     */
    private var examID = ""
    /**
     * True once the current question has been answered through submitAnswer; the radio listeners
     * and swipe refresh check it, and loadExamQuestions clears it for each new question.
     */
    private var isSelected = false
    /**
     * Chooses the retry endpoint over the normal submit endpoint in both submission tasks.
     */
    var re_attempt = false
    /**
     * Cumulative list of {"id", "ea"} objects, one per answered question in answer order; each
     * upload sends the whole array, not just the newest entry.
     */
    private var submitJSONArray = JSONArray()
    /**
     * Zero-based index into examQnList of the question on screen; the Next button advances it
     * before reloading.
     */
    var curQnNo = 0
    var examQnList = ArrayList<ExamQns>()
    var exam: Exam? = null
    /**
     * Sum of correct_mark for every right answer so far; reset to 0 when the question list loads.
     */
    private var correctMark = 0
    /**
     * Count of wrong answers, used with minus_per and minus_mark to work out the deduction.
     */
    private var wrongCount = 0
    /**
     * Created only after the questions load and set back to null when the exam ends, so the
     * lifecycle calls and stop calls use safe calls.
     */
    private var hourglass: Hourglass? = null
    /**
     * Exam length in milliseconds, worked out from exam_duration in minutes.
     */
    private var timeInMillis: Long = 0
    private lateinit var completeExamButton: Button
    private lateinit var sharedPreferences: SharedPreferences
    lateinit var main_layout: ScrollView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Progress dialog shared by the fetch task and SubmitExam; whichever task shows it last is the
     * one its onPostExecute dismisses.
     */
    private var dialog: Dialog? = null
    private var retryId:Long=0

    /**
     * Binds the views, reads the exam from the intent, starts the question fetch and wires the
     * Complete, Next and refresh controls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attend_exam)
        action_back = findViewById(R.id.action_back)
        examNameTextView = findViewById(R.id.examNameTextView)
        marksTextView = findViewById(R.id.marksTextView)
        timeTextView = findViewById(R.id.timeTextView)
        main_layout = findViewById(R.id.main_layout)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        completeExamButton = findViewById(R.id.completeExamButton)
        nextQuestionBtn = findViewById(R.id.nextQuestionBtn)
        hintLLayout = findViewById(R.id.hintLLayout)
        hintLineView = findViewById(R.id.hintLineView)
        slNoQuestion = findViewById(R.id.slNoQuestion)
        option1TextView = findViewById(R.id.option1TextView)
        option2TextView = findViewById(R.id.option2TextView)
        option3TextView = findViewById(R.id.option3TextView)
        option4TextView = findViewById(R.id.option4TextView)
        radioA = findViewById(R.id.radioA)
        radioB = findViewById(R.id.radioB)
        radioC = findViewById(R.id.radioC)
        radioD = findViewById(R.id.radioD)
        option1LL = findViewById(R.id.option1LL)
        option2LL = findViewById(R.id.option2LL)
        option3LL = findViewById(R.id.option3LL)
        option4LL = findViewById(R.id.option4LL)
        questionTextView = findViewById(R.id.questionTextView)
        questionTextWebView = findViewById(R.id.questionTextWebView)
        questionImageView = findViewById(R.id.questionImageView)
        hintTextView = findViewById(R.id.hintTextView)
        hintTextWebView = findViewById(R.id.hintTextWebView)
        answersImageView = findViewById(R.id.answersImageView)

        // The toolbar back arrow never leaves the screen; it only reminds the user to finish the
        // exam.
        action_back.setOnClickListener {
            Toast.makeText(this, "Please complete the exam before exit.", Toast.LENGTH_LONG).show()
        }

        sharedPreferences = this.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        //get exam data and check for null
        try {
            // A failed cast or a missing extra leaves exam null, so the check below ends the
            // activity before any exam field is read.
            exam = intent.getSerializableExtra("exam_class") as Exam?
            re_attempt = intent.getBooleanExtra("re_attempt", false)
        } catch (e: Exception) {
            finish()
        }
        if (exam == null) {
            finish()
            return
        }

        examID = exam!!.idn
        retryId = exam!!.retry_no.toLong()
        // Minutes to milliseconds, for example an exam_duration of 30 gives 30 * 60000 = 1,800,000
        // ms.
        timeInMillis = exam!!.exam_duration.toLong() * 60000
        examNameTextView.text = exam!!.title.uppercase(Locale.getDefault())

        // The questions are fetched only here; without a connection the list stays empty, and the
        // refresh handler below does nothing while it is empty.
        if (ConnectionDetector.isConnected(this)) {
            GetExamQnsAndAnsList().execute()
        } else {
            Snackbar.make(
                main_layout,
                "Unable to connect to internet, please review your network settings",
                Snackbar.LENGTH_LONG
            )
                .setAction("Ok") { }.show()
        }

        // Completing asks for confirmation first, and only when online, because completing sends a
        // network submission.
        completeExamButton.setOnClickListener {
            if (ConnectionDetector.isConnected(this)) {
                UtilityFunctions.showAlertOnActivity(
                    this@Alpha11AttendExamActivity, "Are you sure ?",
                    "Yes", "No",
                    true, true,
                    CompleteExamSubmitAction(this),
                    CompleteExamNoOpAction
                )
            } else {
                Snackbar.make(
                    main_layout,
                    "Unable to connect to internet, please review your network settings",
                    Snackbar.LENGTH_LONG
                )
                    .setAction("Ok") { }.show()
            }
        }

        // No bounds check is needed in normal use because loadExamQuestions hides this button on
        // the last question; moving on does not need an answer, so skipped questions never enter
        // submitJSONArray.
        nextQuestionBtn.setOnClickListener {
            curQnNo += 1
            loadExamQuestions()
        }

        swipeRefreshLayout.setOnRefreshListener {
            // Reloading an answered question would unlock it for a second answer
            if (examQnList.isEmpty() || isSelected) {
                swipeRefreshLayout.isRefreshing = false
            } else {
                loadExamQuestions()
            }
        }
    }

    /**
     * Back navigation is swallowed entirely, so the only ways out run through the dialogs this
     * screen shows.
     */
    override fun onBackPressed() {
        Toast.makeText(this, "Please complete the exam before exit.", Toast.LENGTH_LONG).show()
    }

    /**
     * Pausing the countdown while the activity is in the background means only visible time counts
     * against the exam.
     */
    override fun onPause() {
        hourglass?.let { it.pauseTimer() }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        hourglass?.let { it.resumeTimer() }
    }

    /**
     * Fetches and parses the exam's questions, then starts the attempt: the first question, the
     * marks display and the timer.
     */
    inner class GetExamQnsAndAnsList : AsyncTaskCoroutine<Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()

            // Stored in the shared dialog field so onPostExecute can dismiss it.
            dialog =UtilityFunctions.showProgressDialog(this@Alpha11AttendExamActivity)
        }

        /**
         * Runs off the main thread; sends the stored user id and token, defaulting to empty
         * strings, together with examID.
         */
        override fun doInBackground(vararg arg0: Void?): JSONObject? {
            val jParser = JsonParser()
            // Building Parameters
            val params = HashMap<String, String>()

            val sstId = sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID, "") as String
            params["user_id"] = sstId

            params["exam_id"] = examID

            val token = sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN, "") as String
            params["token"] = token
            // Getting queries JSON from URL
            return jParser.makeHttpRequest(
                Constants.BASE_URL + "api/student/get_exam_qn_ans_list",
                "POST", params
            )
        }

        /**
         * Handles three outcomes: a successful list, a server refusal with a message, or no or
         * unparseable reply, which all end in an alert.
         */
        override fun onPostExecute(result: JSONObject?) {
            dialog?.dismiss()

            if (result != null) {
                try {
                    val iStatus = result.getBoolean("status")
                    if (iStatus) {
                        // A fresh list replaces any earlier one, so a repeat fetch does not
                        // duplicate questions.
                        examQnList = ArrayList<ExamQns>()
                        val queryJArr = result.getJSONArray("data")
                        val intSize = queryJArr.length()
                        if (intSize > 0) {
                            for (i in 0 until intSize) {
                                val qns = ExamQns()
                                // getString throws JSONException when a key is missing, which
                                // sends the whole parse to the connection-error alert below
                                // instead of keeping a partial list.
                                qns.idn = queryJArr.getJSONObject(i).getString("id")
                                qns.exam_id = queryJArr.getJSONObject(i).getString("exam_id")
                                qns.qn_type =
                                    queryJArr.getJSONObject(i).getString("qn_type").trim()
                                qns.question =
                                    queryJArr.getJSONObject(i).getString("question").trim()
                                qns.ans_type =
                                    queryJArr.getJSONObject(i).getString("ans_type").trim()
                                qns.option_a =
                                    queryJArr.getJSONObject(i).getString("option_a").trim()
                                qns.option_b =
                                    queryJArr.getJSONObject(i).getString("option_b").trim()
                                qns.option_c =
                                    queryJArr.getJSONObject(i).getString("option_c").trim()
                                qns.option_d =
                                    queryJArr.getJSONObject(i).getString("option_d").trim()
                                // Unlike the other fields, correct_ans and ans_hint are not
                                // trimmed; submitAnswer compares correct_answer with the selected
                                // value exactly, so whitespace here matters.
                                qns.correct_answer = queryJArr.getJSONObject(i).getString("correct_ans")
                                qns.hint = queryJArr.getJSONObject(i).getString("ans_hint")
                                examQnList.add(qns)
                            }
                        }
                        // An exam with no questions closes the screen at once.
                        if (examQnList.size == 0) {
                            finish()
                        } else {
                            // Score state is reset before the first question is shown, so the
                            // counts start from zero for this attempt.
                            curQnNo = 0
                            correctMark = 0
                            wrongCount = 0
                            submitJSONArray = JSONArray()
                            loadExamQuestions()
                            // The denominator is the full possible score, correct_mark *
                            // questions_count, taken from the exam and not from the list size; for
                            // example 2 and 25 show "0/50".
                            marksTextView.text =
                                "0/" + ((exam?.correct_mark?.toInt() ?: 0) * (exam?.questions_count?.toInt() ?: 0))
                            // Start timer here
                            hourglass = ExamCountdownTimer(this@Alpha11AttendExamActivity, timeInMillis)
                            // The timer starts only after the first question is on screen, so
                            // loading time is not charged to the user.
                            hourglass!!.startTimer()
                        }
                    } else {
                        // A false status carries a "data" code; "token_expired" gets its own alert
                        // with a login action, and anything else shows the server's message.
                        val data = result.getString("data")
                        if (data == "token_expired") {
                            //token expired
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha11AttendExamActivity,
                                result.getString("message"),
                                "OK",
                                "",
                                false, false,
                                ExamPostExecuteLoginAction(this@Alpha11AttendExamActivity),
                                ExamPostExecuteTokenExpiredCancelNoOp
                            )
                        } else {
                            val serverMessage = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha11AttendExamActivity,
                                serverMessage, "OK", "", false, true,
                                ExamPostExecuteErrorOkNoOp, ExamPostExecuteErrorCancelNoOp
                            )
                        }
                    }
                } catch (e: JSONException) {
                    // Any missing key in the reply ends up here, including a missing "status",
                    // "data" or "message".
                    e.printStackTrace()
                    UtilityFunctions.showAlertOnActivity(
                        this@Alpha11AttendExamActivity,
                        getString(R.string.exam_connection_error),
                        getString(R.string.ok),
                        "",
                        false, true,
                        ExamPostExecuteParseErrorFinishAction(this@Alpha11AttendExamActivity),
                        ExamPostExecuteParseErrorCancelNoOp
                    )
                }
            } else {
                UtilityFunctions.showAlertOnActivity(
                    this@Alpha11AttendExamActivity,
                    getString(R.string.exam_connection_error),
                    getString(R.string.ok),
                    "",
                    false, true,
                    ExamPostExecuteNoReplyFinishAction(this@Alpha11AttendExamActivity),
                    ExamPostExecuteNoReplyCancelNoOp
                )
            }
        }
    }

    /**
     * Resets the per-question UI and state, renders question curQnNo with its options and hint,
     * and rebinds the option listeners so they capture this question.
     */
    private fun loadExamQuestions() {
        swipeRefreshLayout.isRefreshing = false
        // Shared with the answer dialogs: the option already confirmed for this question
        val confirmedOption = Ref.IntRef()
        isSelected = false
        setRadioUnchecked()
        setAnswersBlack()
        // The hint container starts hidden for every question, although its contents are filled in
        // below.
        hintLLayout.visibility = View.GONE
        hintLineView.visibility = View.GONE
        // On the last question Next is hidden, so the only ways forward are answering it or
        // completing the exam.
        if (curQnNo == examQnList.size - 1) {
            nextQuestionBtn.visibility = View.GONE
        }
        val qns = examQnList[curQnNo]
        slNoQuestion.text = "Question " + (curQnNo + 1)

        // For image answers, option_a holds a path under BASE_URL for a single picture of all
        // choices, and the option rows show only the letters A to D.
        if (qns.ans_type == "IMG") {
            answersImageView.visibility = View.VISIBLE
            val imgUrl = Constants.BASE_URL + qns.option_a
            Picasso.get()
                .load(imgUrl)
                .resize(300, 400)
                .into(answersImageView)
            option1TextView.text = "A"
            option2TextView.text = "B"
            option3TextView.text = "C"
            option4TextView.text = "D"
        } else {
            answersImageView.visibility = View.GONE
            option1TextView.text = UtilityFunctions.fromHtml(qns.option_a)
            option2TextView.text = UtilityFunctions.fromHtml(qns.option_b)
            option3TextView.text = UtilityFunctions.fromHtml(qns.option_c)
            option4TextView.text = UtilityFunctions.fromHtml(qns.option_d)
        }

        // The question shows in exactly one of three views: an image from the path in question, a
        // WebView for HTML that contains an image tag, or a plain TextView for other HTML.
        if (qns.qn_type == "IMG") {
            questionImageView.visibility = View.VISIBLE
            questionTextWebView.visibility = View.GONE
            questionTextView.visibility = View.GONE
            Picasso.get()
                .load(Constants.BASE_URL + qns.question)
                .resize(300, 400)
                .into(questionImageView)
        } else {
            // The "<img " check ignores case, so "<IMG " also routes to the WebView.
            if (qns.question.contains("<img ", true)) {
                questionTextView.visibility = View.GONE
                questionTextWebView.visibility = View.VISIBLE
                questionImageView.visibility = View.GONE

                // The HTML is sent to loadData as base64, which spares it the character escaping
                // that plain loadData content would need.
                val base = Base64.encodeToString(qns.question.toByteArray(Charsets.UTF_8), Base64.NO_PADDING);
                questionTextWebView.getSettings().javaScriptEnabled = true
                questionTextWebView.getSettings().loadWithOverviewMode = true
                questionTextWebView.getSettings().useWideViewPort = true
                questionTextWebView.getSettings().setSupportZoom(false);
                questionTextWebView.getSettings().builtInZoomControls = true;
                questionTextWebView.getSettings().displayZoomControls = false;
                questionTextWebView.isVerticalScrollBarEnabled = true
                questionTextWebView.isHorizontalScrollBarEnabled = true
                questionTextWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY)
                questionTextWebView.setScrollbarFadingEnabled(false);
                // Scrolling back to the top keeps the view from holding the previous question's
                // scroll position.
                questionTextWebView.scrollTo(0, 0)
                questionTextWebView.loadData(base, "text/html", "base64")
            } else {
                questionTextView.visibility = View.VISIBLE
                questionTextWebView.visibility = View.GONE
                questionImageView.visibility = View.GONE
                questionTextView.text = UtilityFunctions.fromHtml(qns.question)
            }
        }

        // An empty hint and the bare placeholders "<p>.</p>" and "<p></p>" are treated as no hint.
        if (qns.hint.isNotEmpty() && qns.hint != "<p>.</p>" && qns.hint != "<p></p>") {
            // Follows the same image-tag rule and WebView setup as the question text above.
            if (qns.hint.contains("<img ", true)) {
                hintTextView.visibility = View.GONE
                hintTextWebView.visibility = View.VISIBLE
                
                val base = Base64.encodeToString(qns.hint.toByteArray(Charsets.UTF_8), Base64.NO_PADDING);
                hintTextWebView.getSettings().javaScriptEnabled = true
                hintTextWebView.getSettings().loadWithOverviewMode = true
                hintTextWebView.getSettings().useWideViewPort = true
                hintTextWebView.getSettings().setSupportZoom(false);
                hintTextWebView.getSettings().builtInZoomControls = true;
                hintTextWebView.getSettings().displayZoomControls = false;
                hintTextWebView.isVerticalScrollBarEnabled = true
                hintTextWebView.isHorizontalScrollBarEnabled = true
                hintTextWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY)
                hintTextWebView.setScrollbarFadingEnabled(false);
                hintTextWebView.scrollTo(0, 0)
                hintTextWebView.loadData(base, "text/html", "base64")
            } else {
                hintTextView.visibility = View.VISIBLE
                hintTextWebView.visibility = View.GONE
                hintTextView.text = UtilityFunctions.fromHtml(qns.hint)
            }
        } else {
            hintTextView.visibility = View.GONE
            hintTextWebView.visibility = View.GONE
        }

        // Tapping an option's text acts as tapping its radio button, so both routes go through the
        // same guards and confirmation.
        option1TextView.setOnClickListener { radioA.performClick() }
        // The listeners are set again on every load so that each one captures the current qns and
        // this question's confirmedOption.
        radioA.setOnClickListener {
            // The first guard blocks answering twice, the second ignores taps that leave the
            // button unchecked, and the third skips the dialog when this option is already the
            // confirmed one.
            if (isSelected) return@setOnClickListener
            if (!radioA.isChecked) return@setOnClickListener
            // The confirm action receives confirmedOption and qns, and the cancel action receives
            // the activity; the same pattern repeats for options B, C and D with values 2, 3 and
            // 4.
            if (confirmedOption.element != 1) UtilityFunctions.showAlertOnActivity(
                this@Alpha11AttendExamActivity, "Are you sure ?",
                "Yes", "No",
                true, false,
                Alpha11LoadExamOption1Answer(confirmedOption, this@Alpha11AttendExamActivity, qns),
                Alpha11LoadExamOption1Reset(this@Alpha11AttendExamActivity)
            )
        }

        option2TextView.setOnClickListener { radioB.performClick() }
        radioB.setOnClickListener {
            if (isSelected) return@setOnClickListener
            if (!radioB.isChecked) return@setOnClickListener
            if (radioB.isChecked && confirmedOption.element != 2) {
                UtilityFunctions.showAlertOnActivity(
                    this@Alpha11AttendExamActivity, "Are you sure ?",
                    "Yes", "No",
                    true, false,
                    Alpha11LoadExamOption2Answer(confirmedOption, this@Alpha11AttendExamActivity, qns),
                    Alpha11LoadExamOption2Reset(this@Alpha11AttendExamActivity)
                )
            }
        }

        option3TextView.setOnClickListener { radioC.performClick() }
        radioC.setOnClickListener {
            if (isSelected) return@setOnClickListener
            if (!radioC.isChecked) return@setOnClickListener
            if (confirmedOption.element != 3) {
                UtilityFunctions.showAlertOnActivity(
                    this@Alpha11AttendExamActivity, "Are you sure ?",
                    "Yes", "No",
                    true, false,
                    Alpha11LoadExamOption3Answer(confirmedOption, this@Alpha11AttendExamActivity, qns),
                    Alpha11LoadExamOption3Reset(this@Alpha11AttendExamActivity)
                )
            }
        }

        option4TextView.setOnClickListener { radioD.performClick() }
        radioD.setOnClickListener {
            if (isSelected) return@setOnClickListener
            if (!radioD.isChecked) return@setOnClickListener
            if (confirmedOption.element != 4) {
                UtilityFunctions.showAlertOnActivity(
                    this@Alpha11AttendExamActivity, "Are you sure ?",
                    "Yes", "No",
                    true, false,
                    ExamOptionDAction(confirmedOption, this@Alpha11AttendExamActivity, qns),
                    ClearRadioSelectionAction(this@Alpha11AttendExamActivity)
                )
            }
        }
    }

    /**
     * Background upload after each non-final answer; it shows no progress dialog and only logs
     * success, so the exam continues whatever the result.
     */
    private inner class SubmitQuestion(
        val subJsonArray: JSONArray,
        val markScored: Int
    ) :
        AsyncTaskCoroutine<Void, JSONObject>() {

        /**
         * Sends the cumulative answer array and the current mark; retry_id is added only on a
         * re-attempt, which goes to the retry endpoint.
         */
        override fun doInBackground(vararg arg0: Void?): JSONObject? {

            // Building Parameters
            val jParser = JsonParser()
            val params = HashMap<String, String>()

            params["user_id"] = sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID, "")!!

            params["exam_id"] = examID

            params["answer_arr"] = subJsonArray.toString()

            params["mark_scored"] = "" + markScored

            params["token"] = sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN, "")!!

            return if (re_attempt) {
                params["retry_id"] = "$retryId"
                // Getting queries JSON from URL
                jParser.makeHttpRequest(
                    Constants.BASE_URL + "api/student/retry_exam",
                    "POST", params
                )
            } else {
                // Getting queries JSON from URL
                jParser.makeHttpRequest(
                    Constants.BASE_URL + "api/student/submit_exam",
                    "POST", params
                )
            }

        }

        /**
         * A null result leaves iStatus null, which skips logging without throwing.
         */
        override fun onPostExecute(result: JSONObject?) {
            try {
                val iStatus = result?.getBoolean("status")
                if (iStatus == true) {
                    Log.e("update", "success")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Final submission of all recorded answers and the mark; a success alert then shows the score,
     * and a failure lets the user try again.
     */
    inner class SubmitExam(val subJsonArray: JSONArray, val markScored: Int) :
        AsyncTaskCoroutine<Void, JSONObject>() {
        
        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@Alpha11AttendExamActivity)
        }
        
        /**
         * Builds the same parameters and picks the same endpoint as SubmitQuestion.
         */
        override fun doInBackground(vararg arg0: Void?): JSONObject? {

            // Building Parameters
            val jParser = JsonParser()
            val params =
                HashMap<String, String>()

            params["user_id"] = sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID, "")!!

            params["exam_id"] = examID

            params["answer_arr"] = subJsonArray.toString()

            params["mark_scored"] = "" + markScored

            params["token"] = sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN, "")!!

            return if (re_attempt) {
                params["retry_id"] = "$retryId"
                // Getting queries JSON from URL
                jParser.makeHttpRequest(
                    Constants.BASE_URL + "api/student/retry_exam",
                    "POST", params
                )
            } else {
                // Getting queries JSON from URL
                jParser.makeHttpRequest(
                    Constants.BASE_URL + "api/student/submit_exam",
                    "POST", params
                )
            }
        }

        /**
         * Reads the score for the success message from marksTextView, so the alert shows exactly
         * what is on screen, such as "5/50".
         */
        override fun onPostExecute(result: JSONObject?) {
            dialog?.dismiss()
            try {
                if (result != null) {
                    val iStatus = result.getBoolean("status")
                    if (iStatus) {
                        UtilityFunctions.showAlertOnActivity(
                            this@Alpha11AttendExamActivity,
                            "You have scored a total of " + marksTextView.text,
                            "OK", "", false, true,
                            SubmitExamResultAction(this@Alpha11AttendExamActivity),
                            SubmitExamSuccessCancelNoOp
                        )
                    } else {
                        val data = result.getString("data")
                        if (data == "token_expired") {
                            //token expired
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha11AttendExamActivity,
                                result.getString("message"),
                                "OK", "", false, false,
                                SubmitExamLoginAction(this@Alpha11AttendExamActivity),
                                SubmitExamTokenExpiredCancelNoOp
                            )
                        } else {
                            val serverMessage = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha11AttendExamActivity,
                                serverMessage, "OK", "", false, true,
                                SubmitExamErrorOkNoOp,
                                SubmitExamErrorCancelNoOp
                            )
                        }
                    }
                } else {
                    // No reply or a bad reply only shows a toast; submitJSONArray is kept, so
                    // completing again resends the same answers.
                    Toast.makeText(this@Alpha11AttendExamActivity, "Could not submit the exam, please tap Complete exam again.", Toast.LENGTH_LONG).show()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                Toast.makeText(this@Alpha11AttendExamActivity, "Could not submit the exam, please tap Complete exam again.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * if any answer
     * submited by the user.
     */
    fun submitAnswer(examQns: ExamQns) {
        // Set first so the radio listeners ignore any further taps on this question.
        isSelected = true
        // Compares the stored strings exactly; a match adds correct_mark, and anything else counts
        // as a wrong answer.
        if (examQns.selected_answer == examQns.correct_answer) {
            correctMark += Integer.parseInt(exam?.correct_mark ?: "0")
        } else {
            wrongCount += 1
        }
        // Integer division means a deduction applies only for each full group of minus_per wrong
        // answers; for example correctMark 6, wrongCount 5, minus_per 3 and minus_mark 1 give 6 -
        // (5 / 3) * 1 = 6 - 1 = 5.
        val marks = correctMark - wrongCount / Integer.parseInt(exam?.minus_per ?: "1") * Integer.parseInt(exam?.minus_mark ?: "0")
        marksTextView.text = "${marks}/${Integer.parseInt(exam?.correct_mark ?: "0") * Integer.parseInt(exam?.questions_count ?: "0")}"
        // Before the last question the answer goes out as a background update; on the last
        // question the exam is submitted in full.
        if (curQnNo < examQnList.size - 1) {
            try {
                val singleJsonObject = JSONObject()
                singleJsonObject.put("id", examQns.idn)
                singleJsonObject.put("ea", examQns.selected_answer)
                submitJSONArray.put(singleJsonObject)
                SubmitQuestion(submitJSONArray, marks).execute()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            // The timer is stopped and dropped before the final submission, so onResume cannot
            // restart it.
            hourglass?.let { it.stopTimer() }
            hourglass = null
            try {
                val singleJsonObject = JSONObject()
                singleJsonObject.put("id", examQns.idn)
                singleJsonObject.put("ea", examQns.selected_answer)
                submitJSONArray.put(singleJsonObject)
                SubmitExam(submitJSONArray, marks).execute()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Highlights the option row whose letter matches option; any other value leaves every row
     * unchanged.
     */
    fun showOtherAnswer(option: String) {
        when (option) {
            "A" -> option1LL.setBackgroundColor(ContextCompat.getColor(this, R.color.green_button))
            "B" -> option2LL.setBackgroundColor(ContextCompat.getColor(this, R.color.green_button))
            "C" -> option3LL.setBackgroundColor(ContextCompat.getColor(this, R.color.green_button))
            "D" -> option4LL.setBackgroundColor(ContextCompat.getColor(this, R.color.green_button))
        }

    }

    /**
     * Clears any highlight from the previous question by making all four option rows transparent.
     */
    private fun setAnswersBlack() {
        option1LL.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
        option2LL.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
        option3LL.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
        option4LL.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
    }

    /**
     * Clears every radio so the new question starts with nothing picked.
     */
    fun setRadioUnchecked() {
        radioA.isChecked = false
        radioB.isChecked = false
        radioC.isChecked = false
        radioD.isChecked = false
    }

    /**
     * Submits the exam as it stands: unanswered questions are absent from submitJSONArray, and the
     * mark uses the same formula as submitAnswer.
     */
    fun completeExam() {
        hourglass?.let { it.stopTimer() }
        hourglass = null

        val marks = correctMark - wrongCount / Integer.parseInt(exam?.minus_per ?: "1") * Integer.parseInt(exam?.minus_mark ?: "0")
        // Can run more than once after a failed submission, and each time it sends the same
        // cumulative array.
        SubmitExam(submitJSONArray, marks).execute()
    }
}
