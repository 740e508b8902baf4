/*
 * Shows a student the answer sheet for one exam: each question with its four options, the correct
 * option highlighted in green, and an optional hint. onCreate checks the stored account type and
 * the Exam passed in the intent, fills the header from that Exam, attaches an empty
 * AnswerSheetAdapter and, when online, starts GetExamQnsAndAnsList. That task posts the user id,
 * exam id and token from shared preferences, rebuilds examQnsList from the reply and tells the
 * adapter to redraw. The task and the adapter share examQnsList. The adapter reads the field on
 * every call, so a list the task replaces is picked up after notifyDataSetChanged.
 */
package com.garvitro.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvitro.R
import com.garvitro.model.Exam
import com.garvitro.model.ExamQns
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import org.json.JSONException
import org.json.JSONObject

class Alpha12AnswerSheetActivity : AppCompatActivity() {
    private var exam: Exam? = null
    /**
     * Replaced, not cleared, by each successful fetch, and read fresh by the adapter on every
     * call.
     */
    private var examQnsList = ArrayList<ExamQns>()
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    private lateinit var action_back : ImageView
    private lateinit var recyclerView : RecyclerView
    private var titleTV : TextView? = null
    private var durationTV : TextView? = null
    private var marksTV : TextView? = null
    private var scoredTV : TextView? = null
    private var no_data_text_view : TextView? = null
    /**
     * Progress dialog set in the fetch task's onPreExecute and dismissed in its onPostExecute,
     * whatever the response.
     */
    private var dialog : Dialog? = null
    private lateinit var main_layout : ConstraintLayout
    private lateinit var sharedPreferences: SharedPreferences

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer_sheet)
        if (supportActionBar != null){ supportActionBar?.hide() }

        action_back = findViewById(R.id.action_back)
        main_layout = findViewById(R.id.main_layout)
        action_back.setOnClickListener {
            onBackPressed()
        }

        // With no stored account type the default is Constants.TEACHER, so only a stored STUDENT
        // value keeps the screen open. Any other value closes it before a view is filled.
        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        val accountType = sharedPreferences.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.TEACHER)
        if (accountType != Constants.STUDENT) {
            finish()
            return
        }
        // A missing extra or a failed cast leaves exam null, and the check below then closes the
        // screen and stops onCreate before any view is used.
        try { exam = intent.getSerializableExtra("exam_class") as Exam? }catch (ex : Exception){ finish() }
        if (exam == null){ finish(); return }

        recyclerView = findViewById(R.id.recycler_view)
        titleTV = findViewById(R.id.titleTV)
        scoredTV = findViewById(R.id.scoredTV)
        durationTV = findViewById(R.id.durationTV)
        marksTV = findViewById(R.id.marksTV)
        no_data_text_view = findViewById(R.id.no_data_text_view)

        // A null title reaches %s as null and is shown as the text null.
        if (titleTV != null){ titleTV?.text = java.lang.String.format("%s", exam?.getTitle()?.trim()) }
        if (durationTV != null){ durationTV?.text = java.lang.String.format("Duration: %s min", exam?.getExam_duration()?.trim()) }
        if (marksTV != null){
            // Total marks is the mark per correct answer times the question count. For example,
            // "2" and "25" give 50, and a null in either gives 0.
            val marks = exam?.getCorrect_mark()?.let { Integer.parseInt(it) } ?: 0
            val noOfQns = exam?.getQuestions_count()?.let { Integer.parseInt(it) } ?: 0
            marksTV?.text = java.lang.String.format("Total Marks: %d", marks * noOfQns)
        }
        // The scored marks come from the Exam passed in the intent, not from the fetched answer
        // list.
        if (scoredTV != null){ scoredTV?.text = java.lang.String.format("Scored Marks: %s", exam?.getMarks()?.trim()) }

        viewManager = LinearLayoutManager(this)
        viewAdapter = AnswerSheetAdapter()
        // Rows are added and removed only through notifyDataSetChanged, so the list's own size
        // never changes with its content.
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(viewManager)
        recyclerView.setAdapter(viewAdapter)

        // Offline, only a snackbar is shown, the list stays empty and no request is sent or
        // retried.
        if(ConnectionDetector.isConnected(this)){
            GetExamQnsAndAnsList().execute()
        } else {
            val snackbar = Snackbar.make(
                main_layout,
                "Unable to connect to internet, please review your network settings",
                Snackbar.LENGTH_LONG
            ).setAction("Ok") { }
            snackbar.show()
        }

    }

    /**
     * Fetches every question with its options, correct answer and hint for this exam, runs on the
     * shared AsyncTaskCoroutine helper, and touches the activity's dialog, list and views only in
     * the pre and post steps.
     */
    private inner class GetExamQnsAndAnsList : AsyncTaskCoroutine<Void, JSONObject>() {
        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@Alpha12AnswerSheetActivity)
        }

        /**
         * Runs off the main thread. A user id or token missing from preferences is sent as an
         * empty string, and the exam id comes from the exam already checked in onCreate.
         */
        override fun doInBackground(vararg params: Void?): JSONObject? {
            val jParser = JsonParser()
            val params = HashMap<String, String>()
            params["user_id"] = sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["exam_id"] = exam?.getIdn().toString()
            params["token"] = sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            return jParser.makeHttpRequest(Constants.BASE_URL + "api/student/get_exam_qn_ans_list", "POST", params)
        }

        /**
         * A null response only closes the dialog. A false status shows the server's message, and a
         * true status rebuilds the list.
         */
        override fun onPostExecute(jsonObject: JSONObject?) {
            if (dialog != null) { dialog?.dismiss() }

            if (jsonObject != null) {
                try {
                    if (jsonObject.getBoolean("status")) {
                        // Each row must carry every key read below. getString throws JSONException
                        // on a missing key, and the catch at the end only logs it.
                        examQnsList = ArrayList<ExamQns>()
                        val dataArrList = jsonObject.getJSONArray("data")
                        if (dataArrList.length() > 0) {
                            for (i in 0 until dataArrList.length()) {
                                val qns = ExamQns()
                                qns.setIdn(dataArrList.getJSONObject(i).getString("id"))
                                qns.setExam_id(dataArrList.getJSONObject(i).getString("exam_id"))
                                qns.setQn_type(dataArrList.getJSONObject(i).getString("qn_type").trim())
                                qns.setQuestion(dataArrList.getJSONObject(i).getString("question").trim())
                                qns.setAns_type(dataArrList.getJSONObject(i).getString("ans_type").trim())
                                qns.setOption_a(dataArrList.getJSONObject(i).getString("option_a").trim())
                                qns.setOption_b(dataArrList.getJSONObject(i).getString("option_b").trim())
                                qns.setOption_c(dataArrList.getJSONObject(i).getString("option_c").trim())
                                qns.setOption_d(dataArrList.getJSONObject(i).getString("option_d").trim())
                                qns.setCorrect_answer(dataArrList.getJSONObject(i).getString("correct_ans"))
                                qns.setHint(dataArrList.getJSONObject(i).getString("ans_hint"))
                                examQnsList.add(qns)
                            }
                        }

                        // The empty-data text follows the list size, so a true status with an
                        // empty data array shows it instead of rows.
                        if (examQnsList.size == 0) { no_data_text_view?.visibility = View.VISIBLE }
                        else { no_data_text_view?.visibility = View.GONE }
                        viewAdapter.notifyDataSetChanged()
                    } else {
                        // An expired token sends the user to the login screen when OK is pressed,
                        // and finishAffinity closes this task's activities so back does not return
                        // here.
                        if (jsonObject.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(this@Alpha12AnswerSheetActivity, jsonObject.getString("message"), "OK", "", false, false, {
                                startActivity(Intent(this@Alpha12AnswerSheetActivity, Alpha02LoginCommonActivity::class.java))
                                finishAffinity()
                            }, {
                            })
                        } else {
                            // Any other failure only shows the server's message with an OK button,
                            // and the list keeps what it held before.
                            UtilityFunctions.showAlertOnActivity(this@Alpha12AnswerSheetActivity, jsonObject.getString("message"), "OK", "", false, true, {
                            }, {
                            })
                        }
                    }
                } catch (e : JSONException) { e.printStackTrace() }
            }
        }
    }

    /**
     * Renders one examQnsList entry per row: the question as text, HTML in a WebView or an image,
     * then the options, the highlighted key and the hint.
     */
    inner class AnswerSheetAdapter: RecyclerView.Adapter<AnswerSheetAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_answer_sheet, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Holders are never reused. Only the correct option's colors are set below and nothing
            // resets the others, so a reused row could keep an earlier green highlight.
            holder.setIsRecyclable(false)
            val qnsAns = examQnsList[position]

            // Numbering is one-based: position 0 shows Question 1.
            holder.slNoQuestion.text = "Question " + (position + 1)

            // For image answers, option_a holds a path under BASE_URL to one picture showing all
            // four options. The four rows then show only the letters A to D for the key highlight.
            if (qnsAns.ans_type == "IMG") {
                holder.answersImageView.visibility = View.VISIBLE
                Picasso.get().load(Constants.BASE_URL + qnsAns.option_a)
                    .resize(300, 400).into(holder.answersImageView)
                holder.answer1TextView.text = "A"
                holder.answer2TextView.text = "B"
                holder.answer3TextView.text = "C"
                holder.answer4TextView.text = "D"
            } else {
                holder.answersImageView.visibility = View.GONE
                holder.answer1TextView.text = UtilityFunctions.fromHtml(qnsAns.option_a)
                holder.answer2TextView.text = UtilityFunctions.fromHtml(qnsAns.option_b)
                holder.answer3TextView.text = UtilityFunctions.fromHtml(qnsAns.option_c)
                holder.answer4TextView.text = UtilityFunctions.fromHtml(qnsAns.option_d)
            }

            // The question is shown in one of three ways, and each branch hides the other two
            // views so that only one is visible.
            if (qnsAns.qn_type == "IMG") {
                holder.questionImageView.visibility = View.VISIBLE
                holder.questionTextWebView.visibility = View.GONE
                holder.questionTextView.visibility = View.GONE
                Picasso.get().load(Constants.BASE_URL + qnsAns.question)
                    .resize(300, 400).into(holder.questionImageView)
            } else if (qnsAns.question!!.contains("<img ", ignoreCase = true)) {
                // Questions whose HTML holds an img tag go to the WebView, because fromHtml in a
                // TextView would not load the image.
                holder.questionTextView.visibility = View.GONE
                holder.questionTextWebView.visibility = View.VISIBLE
                holder.questionImageView.visibility = View.GONE
                // loadData with the base64 encoding takes the markup as base64, so characters such
                // as # or % in the HTML need no URL escaping.
                val data =
                    Base64.encodeToString(qnsAns.question!!.toByteArray(), Base64.NO_PADDING)
                holder.questionTextWebView.settings.javaScriptEnabled = true
                holder.questionTextWebView.settings.loadWithOverviewMode = false
                holder.questionTextWebView.settings.useWideViewPort = true
                holder.questionTextWebView.settings.setSupportZoom(false)
                holder.questionTextWebView.settings.builtInZoomControls = true
                holder.questionTextWebView.settings.displayZoomControls = false
                holder.questionTextWebView.isVerticalScrollBarEnabled = true
                holder.questionTextWebView.isHorizontalScrollBarEnabled = true
                holder.questionTextWebView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
                holder.questionTextWebView.isScrollbarFadingEnabled = false
                // Scroll is reset before the load so the row starts at the top of the question.
                holder.questionTextWebView.scrollTo(0, 0)
                holder.questionTextWebView.loadData(data!!, "text/html", "base64")
            } else {
                holder.questionTextView.visibility = View.VISIBLE
                holder.questionTextWebView.visibility = View.GONE
                holder.questionImageView.visibility = View.GONE
                holder.questionTextView.text =
                    UtilityFunctions.fromHtml(qnsAns.question)
            }

            // Answer key
            if (qnsAns.correct_answer!!.uppercase() == "A") {
                // The key is matched by uppercasing, so "c" highlights the third row. Any value
                // other than A to D highlights no row.
                holder.answer1TextView.setBackgroundColor(
                    ContextCompat.getColor(
                        this@Alpha12AnswerSheetActivity,
                        R.color.green_button
                    )
                )
                holder.answer1TextView.setTextColor(
                    ContextCompat.getColor(
                        this@Alpha12AnswerSheetActivity,
                        R.color.green_text
                    )
                )
            } else if (qnsAns.correct_answer!!.uppercase() == "B") {
                holder.answer2TextView.setBackgroundColor(
                    ContextCompat.getColor(
                        this@Alpha12AnswerSheetActivity,
                        R.color.green_button
                    )
                )
                holder.answer2TextView.setTextColor(
                    ContextCompat.getColor(
                        this@Alpha12AnswerSheetActivity,
                        R.color.green_text
                    )
                )
            } else if (qnsAns.correct_answer!!.uppercase() == "C") {
                holder.answer3TextView.setBackgroundColor(
                    ContextCompat.getColor(
                        this@Alpha12AnswerSheetActivity,
                        R.color.green_button
                    )
                )
                holder.answer3TextView.setTextColor(
                    ContextCompat.getColor(
                        this@Alpha12AnswerSheetActivity,
                        R.color.green_text
                    )
                )
            } else if (qnsAns.correct_answer!!.uppercase() == "D") {
                holder.answer4TextView.setBackgroundColor(
                    ContextCompat.getColor(
                        this@Alpha12AnswerSheetActivity,
                        R.color.green_button
                    )
                )
                holder.answer4TextView.setTextColor(
                    ContextCompat.getColor(
                        this@Alpha12AnswerSheetActivity,
                        R.color.green_text
                    )
                )
            }


            // Showing answer hint
            if (qnsAns.hint.isNotEmpty() && (qnsAns.hint != "<p>.</p>" && qnsAns.hint != "<p></p>")) {
                // Reached only when the hint is non-empty and is neither of the placeholder
                // paragraphs <p>.</p> or <p></p>. Those, and empty hints, hide the whole hint
                // block in the else branch.
                if (qnsAns.hint.contains("<img ", ignoreCase = true)) {
                    holder.hintTextView.visibility = View.GONE
                    // As with the question, a hint with an img tag is loaded into the WebView as
                    // base64 HTML, and the plain TextView is hidden.
                    holder.hintTextWebView.visibility = View.VISIBLE
                    holder.hintLLayout.visibility = View.VISIBLE
                    val data =
                        Base64.encodeToString(qnsAns.hint.toByteArray(), Base64.NO_PADDING)
                    holder.hintTextWebView.settings.javaScriptEnabled = true
                    holder.hintTextWebView.settings.loadWithOverviewMode = false
                    holder.hintTextWebView.settings.useWideViewPort = true
                    holder.hintTextWebView.settings.setSupportZoom(false)
                    holder.hintTextWebView.settings.builtInZoomControls = true
                    holder.hintTextWebView.settings.displayZoomControls = false
                    holder.hintTextWebView.isVerticalScrollBarEnabled = true
                    holder.hintTextWebView.isHorizontalScrollBarEnabled = true
                    holder.hintTextWebView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
                    holder.hintTextWebView.isScrollbarFadingEnabled = false
                    holder.hintTextWebView.scrollTo(0, 0)
                    holder.hintTextWebView.loadData(data!!, "text/html", "base64")
                } else {
                    // A hint without images is rendered through fromHtml in the TextView, and the
                    // WebView is hidden.
                    holder.hintTextView.visibility = View.VISIBLE
                    holder.hintTextWebView.visibility = View.GONE
                    holder.hintLLayout.visibility = View.VISIBLE
                    holder.hintTextView.text =
                        UtilityFunctions.fromHtml(qnsAns.hint)
                }
            } else {
                // Hiding the container hides both hint views together, so neither needs its own
                // visibility set here.
                holder.hintLLayout.visibility = View.GONE
            }

        }

        /**
         * Reads the current examQnsList field, so the count is zero until the fetch succeeds and
         * follows each replacement.
         */
        override fun getItemCount(): Int {
            return examQnsList.size
        }

        /**
         * Looks up every row view once when the holder is created, and onBindViewHolder sets them
         * on each bind.
         */
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            lateinit var slNoQuestion: TextView
            lateinit var questionTextView: TextView
            lateinit var questionTextWebView: WebView
            lateinit var questionImageView: ImageView
            lateinit var answer1TextView: TextView
            lateinit var answer2TextView: TextView
            lateinit var answer3TextView: TextView
            lateinit var answer4TextView: TextView
            lateinit var answersImageView: ImageView
            lateinit var hintLLayout: LinearLayout
            lateinit var hintTextView: TextView
            lateinit var hintTextWebView: WebView

            init {
                slNoQuestion = v.findViewById(R.id.slNoQuestion)
                questionTextView = v.findViewById(R.id.questionTextView)
                questionTextWebView = v.findViewById(R.id.questionTextWebView)
                questionImageView = v.findViewById(R.id.questionImageView)
                answer1TextView = v.findViewById(R.id.answer1TextView)
                answer2TextView = v.findViewById(R.id.answer2TextView)
                answer3TextView = v.findViewById(R.id.answer3TextView)
                answer4TextView = v.findViewById(R.id.answer4TextView)
                answersImageView = v.findViewById(R.id.answersImageView)
                hintLLayout = v.findViewById(R.id.hintLLayout)
                hintTextView = v.findViewById(R.id.hintTextView)
                hintTextWebView = v.findViewById(R.id.hintTextWebView)
            }
        }
    }

}
