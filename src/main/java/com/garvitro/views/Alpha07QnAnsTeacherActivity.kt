/*
 * Shows the questions asked about one video (taken from the video_id extra) and lets the teacher
 * play audio questions and answers and open a screen to submit or change each answer. onCreate
 * wires a RecyclerView to QnListAdapter over qnAnswerList, which starts empty.
 * GetTeacherQnsAndAnsList posts the user id, video id and token, rebuilds qnAnswerList from the
 * response and notifies the adapter. Every row shares one MediaPlayer and one Timer held by the
 * activity, so starting one clip stops another. A reply tap records selPosition, and
 * onActivityResult replaces that list entry with the edited QnAnswer.
 */
package com.garvitro.views

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvitro.R
import com.garvitro.model.QnAnswer
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions
import com.google.android.material.snackbar.Snackbar
import com.ohoussein.playpause.PlayPauseView
import java.io.File
import java.io.FileNotFoundException
import java.util.Timer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Alpha07QnAnsTeacherActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    /**
     * Kept as a field so the network task and onActivityResult can call notifyDataSetChanged after
     * qnAnswerList changes. The adapter reads qnAnswerList on every bind, so replacing the list
     * object needs no new adapter.
     */
    lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    //views
    private lateinit var main_layout: LinearLayout
    private lateinit var action_back: ImageView
    private lateinit var no_data_text_view: TextView
    /**
     * Progress dialog that GetTeacherQnsAndAnsList shows before the request and dismisses when the
     * result arrives; it is null until the first request.
     */
    private var dialog: Dialog? = null
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Video whose questions are listed; it is sent as the video_id request parameter.
     */
    private var videoID = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_question_answers)
        supportActionBar?.hide()

        //view init
        no_data_text_view = findViewById(R.id.no_data_text_view)
        action_back = findViewById(R.id.action_back)
        main_layout = findViewById(R.id.main_layout)
        //setting click listener
        action_back.setOnClickListener { finish() }

        // These preferences hold the user id and token that are sent with the list request.
        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        // getStringExtra returns null when the extra is absent, and toString on null gives the
        // text "null". So videoID is never null but may hold that text.
        videoID = intent.getStringExtra("video_id").toString()

        //viewManager object
        viewManager = LinearLayoutManager(this@Alpha07QnAnsTeacherActivity)
        //viewAdapter object
        viewAdapter = QnListAdapter()
        //recyclerView initialization
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            // use a linear layout manager
            layoutManager = viewManager
            // specify an viewAdapter
            adapter = viewAdapter
        }
        //starting api call
        if (ConnectionDetector.isConnected(this@Alpha07QnAnsTeacherActivity)) {
            // The request runs only when a connection is reported. Otherwise the list stays empty,
            // the Snackbar below is the only feedback and no retry is made.
            GetTeacherQnsAndAnsList().execute()
        } else {
            // The Ok action has an empty handler, so tapping it only dismisses the bar.
            Snackbar.make(main_layout, "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG).setAction("Ok") {
                // Handle user action
            }.show()
        }
    }

    /**
     * One player for the whole screen: the question and answer controls of every row store into
     * it. It is null whenever nothing is loaded and holds at most one clip.
     */
    var mediaPlayer: MediaPlayer? = null

    /**
     * Local path of the clip loaded into mediaPlayer, set once playback starts. A row compares it
     * with its own path to choose between pause/resume and loading a new clip.
     */
    var playingposition: String? = null
    /**
     * Timer that drives the seek bar updates every 20 ms for the current clip. It is cancelled
     * whenever the player is replaced, finishes or the screen closes.
     */
    var timer: Timer? = null

    /**
     * Cancels the progress timer first so no tick touches a released player. It then stops and
     * releases the player only if it is playing; a paused player is left for onDestroy to release.
     * A RuntimeException from stop or release is printed and ignored.
     */
    private fun closeMediaPlayer() {
        timer?.cancel()
        timer = null
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer!!.stop()
                        mediaPlayer!!.release()
                    }
                    mediaPlayer = null
                    timer?.cancel()
                } catch (RE: RuntimeException) {
                    RE.printStackTrace()
                }
            }
        }
    }

    override fun onDestroy() {
        // Playback is stopped before the activity is torn down so audio does not outlive the
        // screen; a paused player is released too.
        closeMediaPlayer()
        mediaPlayer?.release()
        super.onDestroy()
    }

    /**
     * Binds each QnAnswer to a row showing the sender, the question as text or playable audio, the
     * answer as text, audio or nothing, a serial number and a reply button. It reads the
     * activity's qnAnswerList directly, so the count and contents follow whatever list object the
     * activity holds at bind time.
     */
    inner class QnListAdapter() : RecyclerView.Adapter<QnListAdapter.ViewHolder>() {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * Views of one row: for both question and answer there is a text view and an audio
             * block (seek bar, play/pause control, progress bar), plus the serial number and the
             * reply button.
             */
            var textView_asked: TextView
            var qnTextView: TextView
            var anwerTextView: TextView
            var questionLayout: LinearLayout
            var audioSeekbar_question: SeekBar
            var play_pause_view_question: PlayPauseView
            var progressBar_question: ProgressBar
            var textViewSlNo: TextView
            var answerLayout: LinearLayout
            var audioSeekbar_answer: SeekBar
            var play_pause_view_answer: PlayPauseView
            var progressBar_answer: ProgressBar
            var replyButton: Button

            init {
                textView_asked = v.findViewById(R.id.textView_asked)

                qnTextView = v.findViewById(R.id.textView_question)
                anwerTextView = v.findViewById(R.id.textView_answer)
                questionLayout = v.findViewById(R.id.questionLayout)
                audioSeekbar_question = v.findViewById(R.id.audioSeekbar_question)
                play_pause_view_question = v.findViewById(R.id.play_pause_view_question)
                progressBar_question = v.findViewById(R.id.progressBar_question)
                textViewSlNo = v.findViewById(R.id.textViewSlNo)

                answerLayout = v.findViewById(R.id.answerLayout)
                audioSeekbar_answer = v.findViewById(R.id.audioSeekbar_answer)
                play_pause_view_answer = v.findViewById(R.id.play_pause_view_answer)
                progressBar_answer = v.findViewById(R.id.progressBar_answer)
                replyButton = v.findViewById(R.id.replyButton)
            }
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // create a new view
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_qn_answer, parent, false)
            return ViewHolder(itemView)
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            // Zero before the request completes or when it fails, so an empty list draws no rows.
            return qnAnswerList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Holders are never reused for another position, so the click listeners, visibility
            // changes and play/pause state set below stay with the row they were made for. Rows
            // with an empty answer rely on this, since that branch leaves the answer views as
            // inflated.
            holder.setIsRecyclable(false)

            holder.textView_asked.visibility = View.VISIBLE
            holder.textView_asked.text = "From: " + qnAnswerList.get(position).name

            //set question
            if (qnAnswerList.get(position).qn_type == "audio") {
                // The local copy is named after the last path segment of qn_url, inside an audio
                // folder in the app's external files area. For a qn_url of a/b/q12.mp3 the file is
                // <external files dir>/audio/q12.mp3. If getExternalFilesDir returns null, the
                // concatenated string starts with the text null.
                val audio_path = this@Alpha07QnAnsTeacherActivity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + (File.separator + "audio" + File.separator + (qnAnswerList.get(position).qn_url).split("/").last())
                val audioFile = File(audio_path)
                holder.qnTextView.visibility = View.GONE
                holder.questionLayout.visibility = View.VISIBLE
                // This first listener handles permission and download. loadAudioQuestion later
                // replaces it with a play/pause toggle, so only the first successful tap on a row
                // passes through here.
                holder.play_pause_view_question.setOnClickListener {
                    //check for permission
                    if ((ActivityCompat.checkSelfPermission(this@Alpha07QnAnsTeacherActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this@Alpha07QnAnsTeacherActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        //Request permission
                        ActivityCompat.requestPermissions(this@Alpha07QnAnsTeacherActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_STORAGE)
                    } else {
                        // A clip already on disk, from an earlier download or from another row
                        // with the same file name, is played without downloading again.
                        if (audioFile.exists()) {
                            loadAudioQuestion(this@Alpha07QnAnsTeacherActivity, position, holder)
                        } else {
                            // The folder is created on demand; if it neither exists nor can be
                            // made, the tap does nothing.
                            val file = File(this@Alpha07QnAnsTeacherActivity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + (File.separator + "audio"))
                            //download only when the audio folder is available
                            if (file.exists() || file.mkdirs()) {
                                // While downloading, the spinner replaces the play control, which
                                // is hidden, so a repeated tap cannot reach this listener.
                                holder.progressBar_question.visibility = View.VISIBLE
                                holder.play_pause_view_question.visibility = View.GONE
                                QuestionAudioDownloadTask(holder, this@Alpha07QnAnsTeacherActivity, position, audioFile).execute()
                            }
                        }
                    }
                }
            } else {
                // A non-audio question shows its text and hides the audio block.
                holder.qnTextView.visibility = View.VISIBLE
                holder.questionLayout.visibility = View.GONE
                holder.qnTextView.text = qnAnswerList.get(position).qn
            }

            //set answer
            if (qnAnswerList.get(position).ans_type == "audio") {
                // Same naming rule as for the question, using the last segment of ans_url. A row's
                // question and answer share one local file if both URLs end in the same name.
                val audio_path = this@Alpha07QnAnsTeacherActivity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + (File.separator + "audio" + File.separator + (qnAnswerList.get(position).ans_url).split("/").last())
                val audioFile = File(audio_path)
                holder.anwerTextView.visibility = View.GONE
                holder.answerLayout.visibility = View.VISIBLE
                // Any existing answer, audio or text, turns the button into a change action. Only
                // an empty answer of a non-audio type offers Submit Answer.
                holder.replyButton.text = "Change Answer"
                holder.play_pause_view_answer.setOnClickListener {
                    //check for permission
                    if ((ActivityCompat.checkSelfPermission(this@Alpha07QnAnsTeacherActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this@Alpha07QnAnsTeacherActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        //Request permission
                        ActivityCompat.requestPermissions(this@Alpha07QnAnsTeacherActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_STORAGE)
                    } else {
                        if (audioFile.exists()) {
                            loadAudioAnswer(this@Alpha07QnAnsTeacherActivity, position, holder)
                        } else {
                            val file = File(this@Alpha07QnAnsTeacherActivity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + (File.separator + "audio"))
                            //download only when the audio folder is available
                            if (file.exists() || file.mkdirs()) {
                                holder.progressBar_answer.visibility = View.VISIBLE
                                holder.play_pause_view_answer.visibility = View.GONE
                                AnswerAudioDownloadTask(holder, this@Alpha07QnAnsTeacherActivity, position, audioFile).execute()
                            }
                        }
                    }
                }
            } else if (qnAnswerList.get(position).ans.length > 0) {
                holder.anwerTextView.visibility = View.VISIBLE
                holder.answerLayout.visibility = View.GONE
                holder.anwerTextView.text = qnAnswerList.get(position).ans
                holder.replyButton.text = "Change Answer"
            } else {
                holder.replyButton.text = "Submit Answer"
            }
            holder.replyButton.visibility = View.VISIBLE
            // Serial numbers are one-based: position 0 shows 1.
            holder.textViewSlNo.text = (position + 1).toString()
            holder.replyButton.setOnClickListener {
                val intent = Intent(this@Alpha07QnAnsTeacherActivity, Alpha07AnswerQuestionActivity::class.java)
                // onActivityResult reads the edited copy back from the qnAnswer_result extra and
                // casts it to QnAnswer.
                intent.putExtra("qnAnswer", qnAnswerList[position])
                // Only the last tapped position is remembered, and onActivityResult writes the
                // returned answer to this index.
                selPosition = position
                startActivityForResult(intent, LAUNCH_SECOND_ACTIVITY)
            }
        }

        /**
         * Replaces the row's question play listener with a playback toggle, then clicks it once so
         * the first call starts the clip. On a tap there are three cases. If the shared player
         * holds this clip, it pauses or resumes. If it holds another clip, that clip is stopped
         * and released and its timer cancelled before this clip is created. If no player exists,
         * the clip is created directly. Each new player gets a progress timer and a completion
         * handler that releases it.
         */
        internal fun loadAudioQuestion(context: Alpha07QnAnsTeacherActivity, position: Int, holder: ViewHolder) {
            val audio_path = context.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + (File.separator + "audio" + File.separator + (context.qnAnswerList.get(position).qn_url).split("/").last())
            holder.audioSeekbar_question.setOnSeekBarChangeListener(QuestionAudioSeekBarListener(context, audio_path, holder))
            holder.play_pause_view_question.setOnClickListener {
                if (context.mediaPlayer != null) {
                    // This compares references. The prepared listener stores this same captured
                    // audio_path object, so repeated taps on this row match and toggle. A path
                    // built in any other call is treated as a different clip.
                    if (context.playingposition === audio_path) {
                        if (context.mediaPlayer!!.isPlaying) {
                            context.mediaPlayer!!.pause()
                            holder.play_pause_view_question.change(true)
                        } else {
                            context.mediaPlayer!!.start()
                            holder.play_pause_view_question.change(false)
                        }
                    } else {
                        // The previous clip is fully torn down and the field nulled before the new
                        // player is created, so only one clip is ever held.
                        context.mediaPlayer!!.stop()
                        context.mediaPlayer!!.reset()
                        context.mediaPlayer!!.release()
                        context.mediaPlayer = null
                        context.timer?.cancel()
                        try {
                            // MediaPlayer.create returns null when the file cannot be opened. The
                            // null-checked calls below then skip the listeners, mediaPlayer stays
                            // null, and the timer is still scheduled.
                            context.mediaPlayer = MediaPlayer.create(context, Uri.parse(audio_path))
                            context.mediaPlayer?.setOnPreparedListener { player ->
                                player.start()
                                context.playingposition = audio_path
                                // The seek bar runs from 0 to 100 rather than in milliseconds of
                                // the clip.
                                holder.audioSeekbar_question.max = 100
                                holder.play_pause_view_question.change(false)
                            }
                            // On completion the timer is stopped and the player released and
                            // nulled. The next tap on any row therefore takes the branch that
                            // creates a fresh player. The icon returns to its first state and the
                            // bar to 0.
                            context.mediaPlayer?.setOnCompletionListener {
                                context.timer?.cancel()
                                context.timer = null
                                context.mediaPlayer!!.stop()
                                context.mediaPlayer!!.reset()
                                context.mediaPlayer!!.release()
                                context.mediaPlayer = null
                                holder.play_pause_view_question.change(true)
                                holder.audioSeekbar_question.progress = 0
                            }
                            val timer = Timer()
                            // Starts at once and repeats every 20 ms, about 50 times a second,
                            // until a completion, a switch or closeMediaPlayer cancels it. Storing
                            // it in context.timer is what lets those paths cancel it.
                            timer.scheduleAtFixedRate(QuestionAudioSwitchProgressTask(context, holder), 0, 20)
                            context.timer = timer
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // No clip is loaded yet, so the player is created without any teardown.
                    try {
                        context.mediaPlayer = MediaPlayer.create(context, Uri.parse(audio_path))
                        context.mediaPlayer?.setOnPreparedListener { player ->
                            player.start()
                            context.playingposition = audio_path
                            holder.audioSeekbar_question.max = 100
                            holder.play_pause_view_question.change(false)
                        }
                        context.mediaPlayer?.setOnCompletionListener {
                            context.timer?.cancel()
                            context.timer = null
                            context.mediaPlayer!!.stop()
                            context.mediaPlayer!!.reset()
                            context.mediaPlayer!!.release()
                            context.mediaPlayer = null
                            holder.play_pause_view_question.change(true)
                            holder.audioSeekbar_question.progress = 0
                        }
                        val timer = Timer()
                        timer.scheduleAtFixedRate(QuestionAudioStartProgressTask(context, holder), 0, 20)
                        context.timer = timer
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
            //emulate click of play button
            holder.play_pause_view_question.performClick()
        }

        /**
         * Mirror of loadAudioQuestion for the answer clip, using ans_url, the answer seek bar and
         * play/pause control, and the answer-specific listener and timer tasks. It shares
         * mediaPlayer, timer and playingposition with question playback, so starting an answer
         * stops any question clip and the reverse.
         */
        internal fun loadAudioAnswer(context: Alpha07QnAnsTeacherActivity, position: Int, holder: ViewHolder) {
            val audio_path = context.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + (File.separator + "audio" + File.separator + (context.qnAnswerList.get(position).ans_url).split("/").last())
            holder.audioSeekbar_answer.setOnSeekBarChangeListener(AnswerAudioSeekBarListener(context, audio_path, holder))
            holder.play_pause_view_answer.setOnClickListener {
                if (context.mediaPlayer != null) {
                    if (context.playingposition === audio_path) {
                        if (context.mediaPlayer!!.isPlaying) {
                            context.mediaPlayer!!.pause()
                            holder.play_pause_view_answer.change(true)
                        } else {
                            context.mediaPlayer!!.start()
                            holder.play_pause_view_answer.change(false)
                        }
                    } else {
                        context.mediaPlayer!!.stop()
                        context.mediaPlayer!!.reset()
                        context.mediaPlayer!!.release()
                        context.mediaPlayer = null
                        context.timer?.cancel()
                        try {
                            context.mediaPlayer = MediaPlayer.create(context, Uri.parse(audio_path))
                            context.mediaPlayer?.setOnPreparedListener { player ->
                                player.start()
                                context.playingposition = audio_path
                                holder.audioSeekbar_answer.max = 100
                                holder.play_pause_view_answer.change(false)
                            }
                            context.mediaPlayer?.setOnCompletionListener {
                                context.timer?.cancel()
                                context.timer = null
                                context.mediaPlayer!!.stop()
                                context.mediaPlayer!!.reset()
                                context.mediaPlayer!!.release()
                                context.mediaPlayer = null
                                holder.play_pause_view_answer.change(true)
                                holder.audioSeekbar_answer.progress = 0
                            }
                            val timer = Timer()
                            timer.scheduleAtFixedRate(AnswerAudioSwitchProgressTask(context, holder), 0, 20)
                            context.timer = timer
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    try {
                        context.mediaPlayer = MediaPlayer.create(context, Uri.parse(audio_path))
                        context.mediaPlayer?.setOnPreparedListener { player ->
                            player.start()
                            context.playingposition = audio_path
                            holder.audioSeekbar_answer.max = 100
                            holder.play_pause_view_answer.change(false)
                        }
                        context.mediaPlayer?.setOnCompletionListener {
                            context.timer?.cancel()
                            context.timer = null
                            context.mediaPlayer!!.stop()
                            context.mediaPlayer!!.reset()
                            context.mediaPlayer!!.release()
                            context.mediaPlayer = null
                            holder.play_pause_view_answer.change(true)
                            holder.audioSeekbar_answer.progress = 0
                        }
                        val timer = Timer()
                        timer.scheduleAtFixedRate(AnswerAudioStartProgressTask(context, holder), 0, 20)
                        context.timer = timer
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
            //emulate click of play button
            holder.play_pause_view_answer.performClick()
        }
    }

    /**
     * Rows shown by the adapter. The list is replaced by a new one on each successful response and
     * edited in place by onActivityResult.
     */
    var qnAnswerList = ArrayList<QnAnswer>()

    /**
     * Loads the teacher's questions and answers for videoID. The progress dialog is shown before
     * the request. The result handler dismisses it, then either rebuilds the list or shows an
     * alert with the response message.
     */
    private inner class GetTeacherQnsAndAnsList : AsyncTaskCoroutine<Void, JSONObject?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            //showing progress dialog
            dialog = UtilityFunctions.showProgressDialog(this@Alpha07QnAnsTeacherActivity)
        }

        override fun doInBackground(vararg args: Void): JSONObject? {
            // Building Parameters
            val parser = JsonParser()
            val params = HashMap<String, String>()
            // Both stored values default to an empty string, so the non-null assertions pass even
            // when nothing is saved. sharedPreferences is assigned in onCreate before this task is
            // started.
            params["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["video_id"] = videoID
            params["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            // getting JSON string from URL
            return parser.makeHttpRequest(Constants.BASE_URL + "api/teacher/get_teacher_qnsandans_list", "POST", params)
        }

        override fun onPostExecute(result: JSONObject?) {
            //hide progress dialog
            dialog?.dismiss()
            // A null response only dismisses the dialog; the list and the empty-state text stay as
            // they were.
            if (result != null) {
                try {
                    // On a true status, data is read as an array of items. The other branch reads
                    // data as a string and compares it with token_expired.
                    if (result.getBoolean("status")) {
                        // A fresh list replaces the old one, so repeated loads never duplicate
                        // rows, and the adapter sees the new object through the field.
                        qnAnswerList = ArrayList<QnAnswer>()
                        var jsonArray: JSONArray = result.getJSONArray("data")
                        var i = 0
                        val size = jsonArray.length()
                        // The do-while runs its body before testing, hence the size check; with
                        // size 3 the body runs for i = 0, 1 and 2. Each item must carry all eight
                        // keys, or getString throws and parsing stops.
                        if (size > 0) {
                            do {
                                val qnAnswer = QnAnswer();
                                qnAnswer.id = jsonArray.getJSONObject(i).getString("id")
                                qnAnswer.name = jsonArray.getJSONObject(i).getString("name")
                                qnAnswer.qn = jsonArray.getJSONObject(i).getString("question")
                                qnAnswer.qn_type = jsonArray.getJSONObject(i).getString("question_type")
                                qnAnswer.qn_url = jsonArray.getJSONObject(i).getString("question_url")
                                qnAnswer.ans = jsonArray.getJSONObject(i).getString("answer")
                                qnAnswer.ans_type = jsonArray.getJSONObject(i).getString("answer_type")
                                qnAnswer.ans_url = jsonArray.getJSONObject(i).getString("answer_url")
                                qnAnswerList.add(qnAnswer)
                                i++
                            } while (i < size);
                        }
                        //setting visibility for recycler view
                        if (qnAnswerList.size == 0) no_data_text_view.visibility = View.VISIBLE else no_data_text_view.visibility = View.GONE
                        // The empty-state text is toggled just above; notifying here redraws every
                        // row from the new list.
                        viewAdapter.notifyDataSetChanged()
                    } else {
                        // An expired token shows an alert whose OK action is
                        // NavigateToLoginAction. Any other failure shows the message with
                        // QnListErrorOkNoOp and QnListErrorCancelNoOp as handlers, and the two
                        // boolean arguments differ between the cases.
                        if (result.getString("data") == "token_expired") {
                            val message: String = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@Alpha07QnAnsTeacherActivity, message, "OK", "",
                                    false, false, NavigateToLoginAction(this@Alpha07QnAnsTeacherActivity), QnListTokenExpiredCancelNoOp)
                        } else {
                            val message: String = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@Alpha07QnAnsTeacherActivity, message, "OK", "",
                                    false, true, QnListErrorOkNoOp, QnListErrorCancelNoOp)
                        }
                    }
                } catch (e: JSONException) {
                    // A missing key in any item aborts the whole parse. Items read so far stay in
                    // the list, and the adapter is told of them.
                    e.printStackTrace()
                    viewAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Request code that ties the answer screen's result back to this activity.
     */
    private val LAUNCH_SECOND_ACTIVITY = 1

    /**
     * Only a RESULT_OK from the answer screen updates the list; any other result leaves the row
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LAUNCH_SECOND_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // If the data intent is missing, casting null to QnAnswer throws. A
                    // selPosition past the end of the list throws too. Either exception is printed
                    // and the list is left unchanged.
                    qnAnswerList[selPosition] = data?.getSerializableExtra("qnAnswer_result") as QnAnswer
                    viewAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Index of the row whose reply button was tapped last; it is 0 until then.
     */
    private var selPosition: Int = 0
    /**
     * Request code passed when a play control asks for storage permission.
     */
    private val MY_PERMISSIONS_REQUEST_STORAGE = 98
}
