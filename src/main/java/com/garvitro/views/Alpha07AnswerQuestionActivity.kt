/*
 * Shows one question-and-answer item passed in the launching Intent, plays its question and answer
 * audio, and lets the user reply either with typed text or with a recorded voice note. onCreate
 * binds the views, reads the QnAnswer extra and picks text or audio presentation for each side. An
 * audio side looks for its file in an app-specific "audio" folder: a missing file is handed to a
 * download task, and a present one goes to loadAudioQuestion or loadAudioAnswer, which share a
 * single MediaPlayer whose current file is tracked in playingposition. Recording is driven by
 * touch on the mic card: a press starts it, a release finishes it, a drag left past cancelOffset
 * cancels it, and a drag up past lockOffset locks it so the stop and send buttons take over. Typed
 * answers go out through SubmitAnswer and recordings through SubmitAudioAnswer as a multipart
 * OkHttp upload; both rewrite qnAnswer on success and use lambdas held in fields as dialog
 * callbacks.
 */
package com.garvitro.views

import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat

import com.garvitro.R
import com.garvitro.model.QnAnswer
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.PermissionManager
import com.garvitro.utils.SessionManager
import com.garvitro.utils.UtilityFunctions
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.google.android.material.snackbar.Snackbar
import com.ohoussein.playpause.PlayPauseView

import io.github.lizhangqu.coreprogress.ProgressHelper

import java.io.File
import java.io.FileNotFoundException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the view references, the playback state (mediaPlayer, timer, playingposition) and the
 * recording gesture state (origin, offsets, userBehaviour, isLocked) as fields, because the touch
 * listener, the timer tasks and the dialog callbacks all read and change them between events.
 */
class Alpha07AnswerQuestionActivity : AppCompatActivity()
{
    internal lateinit var play_pause_view_question: PlayPauseView
    internal lateinit var progressBar_question: ProgressBar
    internal lateinit var play_pause_view_answer: PlayPauseView
    internal lateinit var progressBar_answer: ProgressBar
    internal lateinit var audioSeekbar_question: SeekBar
    internal lateinit var audioSeekbar_answer: SeekBar
    /**
     * One player is shared by the question and the answer audio; it is null when nothing is
     * loaded, and each completion listener releases it and sets it back to null.
     */
    internal var mediaPlayer: MediaPlayer? = null
    /**
     * Drives the seek bar every 20 ms through the seek tasks; every code path cancels it and sets
     * it to null before a new Timer is made, so only one updater runs at a time.
     */
    internal var timer: Timer? = null

    private lateinit var questionLayout: LinearLayout
    private lateinit var answerLayout: LinearLayout
    private lateinit var textView_asked: TextView
    private lateinit var textView_question: TextView
    private lateinit var textView_answer: TextView
    private lateinit var action_back: ImageView

    internal lateinit var dustin: ImageView
    internal lateinit var dustin_cover: ImageView
    internal lateinit var imageViewMic: ImageView
    private lateinit var imageStop: TextView
    private lateinit var imageSend: ImageView
    /**
     * Progress dialog of whichever submit task is running; onPreExecute sets it and onPostExecute
     * dismisses it when it is not null.
     */
    private var dialog: Dialog? = null
    /**
     * The default instance is replaced in onCreate by the Intent extra, and the submit tasks
     * overwrite its answer fields after a successful upload.
     */
    internal var qnAnswer = QnAnswer()
    internal lateinit var qnEditText: EditText
    internal lateinit var submitButton: AppCompatButton
    private lateinit var main_layout: LinearLayout
    /**
     * Path of the file currently loaded into mediaPlayer, set in the prepared listener; the play
     * and seek handlers compare it with their own fileUrl to tell whether the player belongs to
     * them.
     */
    private var playingposition: String? = null
    private lateinit var sessionManager: SessionManager
    private lateinit var permissionManager: PermissionManager
    /**
     * Request codes for the three permission requests in askForRecordingPermission and the
     * rationale callbacks; the two storage ones share their names with the permissions but hold
     * plain Ints.
     */
    private var REQUEST_AUDIO_RECORD = 13
    private var WRITE_EXTERNAL_STORAGE = 14
    private var READ_EXTERNAL_STORAGE = 15
    private var mAudioRecorder: AudioRecorder? = null
    private var mAudioFile: File? = null
    private var handler: Handler? = null
    /**
     * Holds the start timestamp while recording; onRecordingCompleted overwrites it with the
     * elapsed milliseconds.
     */
    private var time: Long = 0
    /**
     * Set to true once a gesture resolves or recording stops, so later ACTION_MOVE events are
     * ignored until startRecord clears it on the next press.
     */
    private var stopTrackingAction: Boolean = false
    /**
     * Raw screen coordinates where the current press began; 0 means unset, and stopRecording
     * resets them to 0.
     */
    private var firstX: Float = 0.toFloat()
    private var firstY: Float = 0.toFloat()
    /**
     * Raw position of the previous ACTION_MOVE, used to check that the finger is left of or above
     * the origin.
     */
    private var lastX: Float = 0.toFloat()
    private var lastY: Float = 0.toFloat()
    /**
     * Minimum movement before a direction counts; it starts at 0, so any movement passes.
     */
    private var directionOffset: Float = 0.toFloat()
    /**
     * Both offsets are set on each ACTION_DOWN from the card's x position and give the drag
     * distance that cancels or locks.
     */
    private var cancelOffset: Float = 0.toFloat()
    private var lockOffset: Float = 0.toFloat()
    /**
     * The direction already chosen in this gesture; once it is set, switching direction needs the
     * finger to stay near the other axis.
     */
    private var userBehaviour = UserBehaviour.NONE
    /**
     * While true, stopRecording only resets the gesture visuals and returns, so the recording
     * keeps running until imageStop or imageSend clears the flag.
     */
    private var isLocked: Boolean = false
    private lateinit var textViewTime: TextView
    private lateinit var layoutLock: CardView
    private lateinit var layoutSlideCancel: LinearLayout
    private lateinit var imageViewAudio: CardView
    private lateinit var imageViewSend: CardView
    private lateinit var imageViewLockArrow: ImageView
    private lateinit var imageViewLock: ImageView
    /**
     * Seconds shown on the recording clock; startRecord resets it to 0 and each tick shows it
     * before adding one.
     */
    private var audioTotalTime: Int = 0
    /**
     * One Timer is created on the first recording and reused; only each TimerTask is cancelled
     * when recording ends.
     */
    private var audioTimer: Timer? = null
    /**
     * Formats elapsed milliseconds as a duration once startRecord sets the zone to UTC: 75 seconds
     * gives Date(75000), which formats as "1:15".
     */
    private val timeFormatter = SimpleDateFormat("m:ss", Locale.getDefault())
    private var timerTask: TimerTask? = null
    /**
     * True for 1250 ms after a cancel; the touch listener then consumes every event so no
     * recording can start during the delete animation.
     */
    private var isDeleting: Boolean = false
    /**
     * Pixels per density-independent pixel, computed in onCreate and used to size the delete
     * animation.
     */
    internal var dp: Float = 0.toFloat()
    private lateinit var animJump: Animation
    private lateinit var animJumpFast: Animation
    private lateinit var animBlink: Animation
    /**
     * Request code for the storage request made from the play buttons.
     */
    private val MY_PERMISSIONS_REQUEST_STORAGE = 98
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer_question)
        supportActionBar?.hide()

        dustin = findViewById(R.id.dustin) as ImageView
        dustin_cover = findViewById(R.id.dustin_cover) as ImageView
        imageStop = findViewById(R.id.imageStop) as TextView
        imageSend = findViewById(R.id.imageSend) as ImageView

        audioSeekbar_question = findViewById(R.id.audioSeekbar_question) as SeekBar
        audioSeekbar_answer = findViewById(R.id.audioSeekbar_answer) as SeekBar
        action_back = findViewById(R.id.action_back) as ImageView
        textView_asked = findViewById(R.id.textView_asked) as TextView

        textView_question = findViewById(R.id.textView_question) as TextView
        questionLayout = findViewById(R.id.questionLayout) as LinearLayout
        play_pause_view_question = findViewById(R.id.play_pause_view_question) as PlayPauseView
        progressBar_question = findViewById(R.id.progressBar_question) as ProgressBar

        textView_answer = findViewById(R.id.textView_answer) as TextView
        answerLayout = findViewById(R.id.answerLayout) as LinearLayout
        play_pause_view_answer = findViewById(R.id.play_pause_view_answer) as PlayPauseView
        progressBar_answer = findViewById(R.id.progressBar_answer) as ProgressBar

        submitButton = findViewById(R.id.submitButton) as AppCompatButton
        qnEditText = findViewById(R.id.qnEditText) as EditText
        main_layout = findViewById(R.id.main_layout) as LinearLayout

        imageViewSend = findViewById(R.id.imageViewSend) as CardView
        imageViewAudio = findViewById(R.id.imageViewAudio) as CardView
        textViewTime = findViewById(R.id.textViewTime) as TextView
        layoutLock = findViewById(R.id.layoutLock) as CardView
        layoutSlideCancel = findViewById(R.id.layoutSlideCancel) as LinearLayout
        imageViewMic = findViewById(R.id.imageViewMic) as ImageView
        imageViewLock = findViewById(R.id.imageViewLock) as ImageView
        imageViewLockArrow = findViewById(R.id.imageViewLockArrow) as ImageView

        action_back.setOnClickListener {
            finish()
        }

        sessionManager = SessionManager(this)
        permissionManager = PermissionManager(this)
        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        // Precondition: the launching Intent must carry a QnAnswer under "qnAnswer"; the cast to a
        // non-null type throws if the extra is absent.
        qnAnswer = intent.getSerializableExtra("qnAnswer") as QnAnswer

        // The recording clock runs on a Timer thread, so its updates are posted through this
        // main-looper handler to touch views safely.
        handler = Handler(Looper.getMainLooper())
        // Converts 1 dp to pixels; on a screen with density 3 this gives 3f.
        dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics())

        animBlink = AnimationUtils.loadAnimation(this, R.anim.blink)
        animJump = AnimationUtils.loadAnimation(this, R.anim.jump)
        animJumpFast = AnimationUtils.loadAnimation(this, R.anim.jump_fast)

        textView_asked.text = "From: " + qnAnswer.name

        // Audio question: the local copy sits in the app's external files area under "audio",
        // named after the last segment of qn_url; for a URL ending in "a/b/q1.m4a" the file is
        // ".../audio/q1.m4a".
        if (qnAnswer.qn_type == "audio") {
            val audioFile: File? = File(this.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath+File.separator+"audio"+ File.separator + qnAnswer.qn_url.split("/").last())
            textView_question.visibility = View.GONE
            questionLayout.visibility = View.VISIBLE

            // This first-tap listener either starts playback or fetches the file;
            // loadAudioQuestion installs a new listener on the same button, so later taps go
            // straight to playback.
            play_pause_view_question.setOnClickListener {
                // If the storage permissions are not granted, the tap only asks for them, and the
                // user taps again after answering the prompt.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_STORAGE)
                } else {
                    if (audioFile!!.exists()) {
                        loadAudioQuestion()
                    } else {
                        // The folder must exist before the download task writes into it; if mkdirs
                        // fails, the tap does nothing.
                        val audioDirectory=File(this.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath+File.separator+"audio")
                        if(audioDirectory.exists() || audioDirectory.mkdirs()) {
                            // The spinner takes the button's place while the task runs, which also
                            // stops a second tap from starting another fetch.
                            progressBar_question.visibility = View.VISIBLE
                            play_pause_view_question.visibility = View.GONE

                            AudioQuestionDownloadTask(this, audioFile).execute()
                        }
                    }
                }

            }
        }
        else {
            textView_question.visibility = View.VISIBLE
            questionLayout.visibility = View.GONE
            textView_question.text = qnAnswer.qn
        }

        // Same flow for the answer audio, keyed on ans_url and using the answer's own button,
        // spinner and seek bar.
        if (qnAnswer.ans_type == "audio") {
            val audioFile: File? = File(this.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath+File.separator+"audio"+ File.separator + qnAnswer.ans_url.split("/").last())
            textView_answer.visibility = View.GONE
            answerLayout.visibility = View.VISIBLE

            play_pause_view_answer.setOnClickListener {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_STORAGE)
                } else {
                    if (audioFile!!.exists()) {
                        loadAudioAnswer()
                    } else {
                        val audioDirectory=File(this.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath+File.separator+"audio")
                        if(audioDirectory.exists() || audioDirectory.mkdirs()) {
                            progressBar_answer.visibility = View.VISIBLE
                            play_pause_view_answer.visibility = View.GONE

                            AudioAnswerDownloadTask(this, audioFile).execute()
                        }
                    }
                }

            }
        }
        else {
            // A text answer is shown only when it is non-empty; otherwise both answer views keep
            // the visibility set in the layout.
            if(qnAnswer.ans.length>0) {
                textView_answer.visibility = View.VISIBLE
                answerLayout.visibility = View.GONE
                textView_answer.text = qnAnswer.ans
            }
        }

        submitButton.setOnClickListener {
            // Stored in the field rather than a local because SubmitAnswer reads it later in
            // doInBackground and copies it into qnAnswer on success.
            answer = qnEditText.text.toString().trim()

            // Blank input, including whitespace only since it is trimmed, shows a snackbar and
            // sends nothing.
            if(answer.length==0)
            {
                val snackbar = Snackbar.make(main_layout, "Please enter your answer", Snackbar.LENGTH_LONG)
                    .setAction("Ok") {
                        // Responds to click on the action
                    }
                snackbar.show()
            }
            else {
                // Asks for confirmation first; the Yes lambda from AnswerSubmitConfirm starts
                // SubmitAnswer and the No lambda does nothing.
                UtilityFunctions.showAlertOnActivity(this, "Are you sure?", "Yes", "No", true,false, AnswerSubmitConfirm(this), AnswerSubmitDecline)
            }
        }

        // The send card starts scaled to zero and stays that way until locked() scales it up to
        // full size.
        imageViewSend.animate().scaleX(0f).scaleY(0f).setDuration(100).setInterpolator(LinearInterpolator()).start()

        // Recording needs three permission flags cached in sessionManager; if any is false, the
        // touch only starts the permission flow and is consumed without recording.
        imageViewAudio.setOnTouchListener { v, event ->
            if (sessionManager.isAudioRecordPermissionGranted() && sessionManager.isReadStoragePermission() && sessionManager.isWriteStoragePermissionGranted())
            {
                // During the delete animation every event is swallowed, so a press cannot start a
                // new recording.
                if (isDeleting) {
                    return@setOnTouchListener true
                }

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Offsets scale with the card's x position: at x = 700 px a drag of 250 px
                        // to the left cancels and a drag of 280 px upwards locks.
                        cancelOffset = imageViewAudio.x / 2.8f
                        lockOffset = imageViewAudio.x / 2.5f

                        // The origin is taken only when it is 0, so it is fixed by the first press
                        // after stopRecording resets it.
                        if (firstX == 0f) {
                            firstX = event.rawX
                        }

                        if (firstY == 0f) {
                            firstY = event.rawY
                        }

                        startRecord()
                    }
                    // Lifting the finger finishes the recording as RELEASED; after a lock,
                    // stopRecording returns early, so the recording continues.
                    MotionEvent.ACTION_UP -> stopRecording(RecordingBehaviour.RELEASED)
                    MotionEvent.ACTION_MOVE -> {
                        // After a lock or cancel in this gesture, the remaining moves are ignored.
                        if (stopTrackingAction) {
                            return@setOnTouchListener true
                        }

                        // A drag to the left cancels the recording, a drag upwards locks it
                        var recordingState: UserBehaviour? = UserBehaviour.NONE

                        // Distances are absolute; the lastX < firstX and lastY < firstY checks
                        // confine the gesture to left and upward drags.
                        val motionDiffX = Math.abs(firstX - event.rawX)
                        val motionDiffY = Math.abs(firstY - event.rawY)

                        // The larger distance wins: from an origin of (800, 1500), a move to (650,
                        // 1480) gives diffX 150 against diffY 20, so the drag reads as CANCELING.
                        if (motionDiffX > directionOffset && motionDiffX > directionOffset && lastX < firstX && lastY < firstY) {
                            if (motionDiffX > motionDiffY && lastX < firstX) {
                                recordingState = UserBehaviour.CANCELING
                            } else if (motionDiffY > motionDiffX && lastY < firstY) {
                                recordingState = UserBehaviour.LOCKING
                            }
                        } else {
                            if (motionDiffX > motionDiffY && motionDiffX > directionOffset && lastX < firstX) {
                                recordingState = UserBehaviour.CANCELING
                            } else if (motionDiffY > motionDiffX && motionDiffY > directionOffset && lastY < firstY) {
                                recordingState = UserBehaviour.LOCKING
                            }
                        }

                        // Once a direction is set, cancel takes over only while the finger is
                        // within half a card width below the origin level: with width 120 and
                        // firstY 1500, rawY 1450 gives 1510 > 1500, which allows it.
                        if (recordingState == UserBehaviour.CANCELING) {
                            if (userBehaviour != UserBehaviour.NONE) {
                                if (event.rawY + imageViewAudio.width / 2 > firstY) {
                                    userBehaviour = UserBehaviour.CANCELING
                                }
                            } else {
                                userBehaviour = UserBehaviour.CANCELING
                            }

                            if (userBehaviour == UserBehaviour.CANCELING) {
                                // The offset is negative when the finger is left of the origin,
                                // for example -(800 - 650) = -150 px, which translateX compares
                                // with -cancelOffset.
                                translateX(-(firstX - event.rawX))
                            }
                        } else if (recordingState == UserBehaviour.LOCKING) {
                            if (userBehaviour != UserBehaviour.NONE) {
                                // The mirror rule for locking: it takes over only while rawX plus
                                // half the card width still exceeds the origin x.
                                if (event.rawX + imageViewAudio.width / 2 > firstX) {
                                    userBehaviour = UserBehaviour.LOCKING
                                }
                            } else {
                                userBehaviour = UserBehaviour.LOCKING
                            }

                            if (userBehaviour == UserBehaviour.LOCKING) {
                                // Negative when the finger is above the origin; translateY
                                // compares it with -lockOffset.
                                translateY(-(firstY - event.rawY))
                            }
                        }

                        // Stored after the checks, so the next move compares against this
                        // position.
                        lastX = event.rawX
                        lastY = event.rawY
                    }
                }
                // Passes the event on to the view's own handling, for example its pressed state.
                v.onTouchEvent(event)
            }
            else
            {
                askForRecordingPermission()
            }
            // Always returns true so the listener keeps receiving the rest of the gesture, even
            // when permission was missing.
            true
        }

        // Stop cancels a locked recording; isLocked is cleared first, otherwise stopRecording
        // would return before discarding the file.
        imageStop.setOnClickListener {
            isLocked = false
            stopRecording(RecordingBehaviour.CANCELED)
        }

        // Send finishes a locked recording the same way a release does, leading to the upload
        // confirmation in onRecordingCompleted.
        imageSend.setOnClickListener {
            isLocked = false
            stopRecording(RecordingBehaviour.RELEASED)
        }
    }

    /**
     * Sets up the question seek bar, replaces the question button's listener with the playback
     * toggle, then clicks it once so playback starts at once; the listener must be installed
     * before performClick.
     */
    internal fun loadAudioQuestion() {
        // Must build the same path that onCreate checked, or the player would open a different
        // file from the one fetched.
        val fileUrl = this.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath+File.separator+"audio"+File.separator+qnAnswer.qn_url.split("/").last()

        // The bar runs 0 to 100 as a percentage of the duration; max is set to 100 in the prepared
        // listener.
        audioSeekbar_question.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            // Stops the periodic updates while the user drags, so the timer task does not move the
            // thumb under the finger.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if(playingposition===fileUrl) {
                    timer?.cancel()
                    timer = null
                }
            }

            // Seeks to duration × progress / 100, for example 90000 ms at 40 gives 36000 ms, then
            // restarts the 20 ms updates. The product is an Int, which suits durations up to about
            // 21474836 ms.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if(playingposition===fileUrl) {
                    val progress = seekBar.progress
                    mediaPlayer?.seekTo((mediaPlayer?.duration ?: 0) * progress / 100)

                    timer?.cancel()
                    timer = null
                    timer = Timer().apply {
                        scheduleAtFixedRate(AudioQuestionSeekTask(this@Alpha07AnswerQuestionActivity), 0, 20)
                    }
                }
            }
        })

        play_pause_view_question.setOnClickListener {
            // Three cases: this file is loaded, so toggle pause; another file is loaded, so
            // release it and load this one; nothing is loaded, so load this one.
            if (mediaPlayer != null) {
                if (playingposition === fileUrl) {
                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.pause()
                        play_pause_view_question.change(true)
                    } else {
                        mediaPlayer!!.start()
                        play_pause_view_question.change(false)
                    }
                } else {
                    // Releases the other side's player and stops its timer so the two sides never
                    // play at once.
                    mediaPlayer?.stop()
                    mediaPlayer?.reset()
                    mediaPlayer?.release()
                    mediaPlayer = null
                    timer?.cancel()

                    try {
                        // MediaPlayer.create returns null when the file cannot be opened, which is
                        // why the following calls use safe calls.
                        mediaPlayer = MediaPlayer.create(this, Uri.parse(fileUrl))
                        mediaPlayer?.setOnPreparedListener { mp ->
                            mp.start()
                            playingposition = fileUrl
                            audioSeekbar_question.max = 100
                            play_pause_view_question.change(false)
                        }
                        // On completion the player is released and set to null, so the next tap
                        // takes the nothing-loaded branch and starts from the beginning.
                        mediaPlayer?.setOnCompletionListener {
                            timer?.cancel()
                            timer = null

                            mediaPlayer!!.stop()
                            mediaPlayer!!.reset()
                            mediaPlayer!!.release()
                            mediaPlayer = null
                            play_pause_view_question.change(true)
                            audioSeekbar_question.setProgress(0)
                        }

                        // This path schedules the switch variant of the seek task at 20 ms, while
                        // the nothing-loaded path below uses the start variant.
                        timer = Timer().apply {
                            scheduleAtFixedRate(AudioQuestionSwitchSeekTask(this@Alpha07AnswerQuestionActivity), 0, 20)
                        }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }

                }
            } else {
                try {
                    mediaPlayer = MediaPlayer.create(this, Uri.parse(fileUrl))
                    mediaPlayer?.setOnPreparedListener { mp ->
                        mp.start()
                        playingposition = fileUrl
                        audioSeekbar_question.max = 100
                        play_pause_view_question.change(false)
                    }
                    mediaPlayer?.setOnCompletionListener {
                        timer?.cancel()
                        timer = null

                        mediaPlayer!!.stop()
                        mediaPlayer!!.reset()
                        mediaPlayer!!.release()
                        mediaPlayer = null
                        play_pause_view_question.change(true)
                        audioSeekbar_question.setProgress(0)
                    }

                    timer = Timer().apply {
                        scheduleAtFixedRate(AudioQuestionStartSeekTask(this@Alpha07AnswerQuestionActivity), 0, 20)
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            }
        }
        // Starts playback straight away, since the user's first tap went to the onCreate listener.
        play_pause_view_question.performClick()
    }

    /**
     * Mirror of loadAudioQuestion for the answer side, using ans_url, the answer seek bar and
     * button, and the answer seek task variants.
     */
    internal fun loadAudioAnswer()
    {
        val fileUrl = this.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath+File.separator+"audio"+File.separator+qnAnswer.ans_url.split("/").last()

        audioSeekbar_answer.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if(playingposition===fileUrl) {
                    timer?.cancel()
                    timer = null
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if(playingposition===fileUrl) {
                    val progress = seekBar.progress
                    // Same percentage seek as the question bar: 60 out of 100 of a 50000 ms clip
                    // seeks to 30000 ms.
                    mediaPlayer?.seekTo((mediaPlayer?.duration ?: 0) * progress / 100)

                    timer?.cancel()
                    timer = null
                    timer = Timer().apply {
                        scheduleAtFixedRate(AudioAnswerSeekTask(this@Alpha07AnswerQuestionActivity), 0, 20)
                    }
                }
            }
        })

        play_pause_view_answer.setOnClickListener {
            if (mediaPlayer != null) {
                // A question file loaded in the shared player does not match here, so tapping the
                // answer button swaps the player over to the answer file.
                if (playingposition === fileUrl) {
                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.pause()
                        play_pause_view_answer.change(true)
                    } else {
                        mediaPlayer!!.start()
                        play_pause_view_answer.change(false)
                    }
                } else {
                    mediaPlayer?.stop()
                    mediaPlayer?.reset()
                    mediaPlayer?.release()
                    mediaPlayer = null
                    timer?.cancel()

                    try {
                        mediaPlayer = MediaPlayer.create(this, Uri.parse(fileUrl))
                        mediaPlayer?.setOnPreparedListener { mp ->
                            mp.start()
                            playingposition = fileUrl
                            audioSeekbar_answer.max = 100
                            play_pause_view_answer.change(false)
                        }
                        mediaPlayer?.setOnCompletionListener {
                            timer?.cancel()
                            timer = null

                            mediaPlayer!!.stop()
                            mediaPlayer!!.reset()
                            mediaPlayer!!.release()
                            mediaPlayer = null
                            play_pause_view_answer.change(true)
                            audioSeekbar_answer.setProgress(0)
                        }

                        timer = Timer().apply {
                            scheduleAtFixedRate(AudioAnswerSwitchSeekTask(this@Alpha07AnswerQuestionActivity), 0, 20)
                        }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }

                }
            } else {
                try {
                    mediaPlayer = MediaPlayer.create(this, Uri.parse(fileUrl))
                    mediaPlayer?.setOnPreparedListener { mp ->
                        mp.start()
                        playingposition = fileUrl
                        audioSeekbar_answer.max = 100
                        play_pause_view_answer.change(false)
                    }
                    mediaPlayer?.setOnCompletionListener {
                        timer?.cancel()
                        timer = null

                        mediaPlayer!!.stop()
                        mediaPlayer!!.reset()
                        mediaPlayer!!.release()
                        mediaPlayer = null
                        play_pause_view_answer.change(true)
                        audioSeekbar_answer.setProgress(0)
                    }

                    timer = Timer().apply {
                        scheduleAtFixedRate(AudioAnswerStartSeekTask(this@Alpha07AnswerQuestionActivity), 0, 20)
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            }
        }
        // The first load starts playback at once for the same reason as on the question side.
        play_pause_view_answer.performClick()
    }

    /**
     * Always cancels the progress timer, but stops and releases the player only when it is
     * playing; a paused player is left for onDestroy to release.
     */
    private fun closeMediaPlayer() {
        timer?.cancel()
        timer = null

        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                try {
                    if(mediaPlayer!=null) {
                        mediaPlayer!!.stop()
                        mediaPlayer!!.release()
                    }
                    mediaPlayer = null
                    timer?.cancel()
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }

            }
        }
    }

    override fun onDestroy() {
        // Stops playback, the progress timer and any recording before the activity is torn
        // down; a paused player and the recording timer are released too.
        closeMediaPlayer()
        // Releases a paused player that closeMediaPlayer left in place; after a release in
        // closeMediaPlayer the field is null, so this does nothing.
        mediaPlayer?.release()
        audioTimer?.cancel()
        // Stops any recorder still running, for example one left running by a lock.
        mAudioRecorder?.stopRecord()
        super.onDestroy()
    }

    /**
     * UserBehaviour is the direction chosen in the current drag; RecordingBehaviour is the outcome
     * passed to stopRecording, where LOCK_DONE is handled the same as RELEASED.
     */
    enum class UserBehaviour { CANCELING, LOCKING, NONE }
    enum class RecordingBehaviour { CANCELED, LOCKED, LOCK_DONE, RELEASED }

    /**
     * With lockOffset 280, y = -300 locks and snaps the card back; y = -100 moves the card up 100
     * px and the lock hint by half of that, 50 px.
     */
    private fun translateY(y: Float) {
        val newClaculatedWith = -lockOffset
        if (y < newClaculatedWith) {
            locked()
            imageViewAudio.translationY = 0f
        } else {
            if (layoutLock.visibility != View.VISIBLE) {
                layoutLock.visibility = View.VISIBLE
            }

            imageViewAudio.translationY = y
            layoutLock.translationY = (y / 2)
            imageViewAudio.translationX = 0f
        }
    }

    /**
     * With cancelOffset 250, x = -260 cancels; x = -100 slides the card and the cancel hint left
     * by 100 px and resets any vertical shift from an earlier lock drag.
     */
    private fun translateX(x: Float) {
        val newClaculatedWith =  -cancelOffset
        if (x < newClaculatedWith) {
            canceled()
            imageViewAudio.translationX = 0f
            layoutSlideCancel.translationX = 0f
        } else
        {
            imageViewAudio.translationX = x
            layoutSlideCancel.translationX = x
            layoutLock.translationY = 0f
            imageViewAudio.translationY = 0f

            // The lock hint hides once the drag reaches half the mic icon's width, so both hints
            // are not shown at the same time.
            val moveToX=Math.abs(x)
            if(moveToX>=imageViewMic.width/2)
            {
                if (layoutLock.visibility != View.GONE) {
                    layoutLock.visibility = View.GONE
                }
            }
            else
            {
                if (layoutLock.visibility != View.VISIBLE) {
                    layoutLock.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * stopRecording(LOCKED) runs while isLocked is still false so it can show the stop button;
     * isLocked is set only afterwards, so the later ACTION_UP returns early and keeps recording.
     */
    private fun locked()
    {
        stopTrackingAction = true

        stopRecording(RecordingBehaviour.LOCKED)
        isLocked = true

        imageViewSend.visibility = View.VISIBLE
        imageViewSend.animate().scaleX(1f).scaleY(1f).setDuration(100).setInterpolator(LinearInterpolator()).start()
    }

    /**
     * Marks the gesture as resolved so further moves are ignored, then discards the recording.
     */
    private fun canceled()
    {
        stopTrackingAction = true
        stopRecording(RecordingBehaviour.CANCELED)
    }

    /**
     * Gesture state and visuals are always reset first, so every exit path leaves the mic card
     * ready for the next press.
     */
    private fun stopRecording(recordingBehaviour: RecordingBehaviour) {
        stopTrackingAction = true

        firstX = 0f
        firstY = 0f
        lastX = 0f
        lastY = 0f
        userBehaviour = UserBehaviour.NONE

        imageViewAudio.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(100).setInterpolator(LinearInterpolator()).start()

        layoutSlideCancel.translationX = 0f
        layoutSlideCancel.visibility = View.GONE
        layoutLock.visibility = View.GONE
        layoutLock.translationY = 0f

        imageViewLockArrow.clearAnimation()
        imageViewLock.clearAnimation()

        // While locked, the recorder and the clock keep running and only the drag visuals were
        // reset.
        if (isLocked) {
            return
        }

        if (recordingBehaviour == RecordingBehaviour.LOCKED) {
            imageStop.visibility = View.VISIBLE
            onRecordingLocked()
        } else if (recordingBehaviour == RecordingBehaviour.CANCELED) {
            textViewTime.clearAnimation()
            textViewTime.visibility = View.INVISIBLE
            imageViewMic.visibility = View.INVISIBLE
            imageStop.visibility = View.GONE

            // Only this recording's TimerTask is cancelled; the shared audioTimer stays alive for
            // the next startRecord.
            timerTask?.cancel()
            // delete() runs the bin animation and blocks input, and onRecordingCanceled stops the
            // recorder and removes the file.
            delete()
            onRecordingCanceled()
            imageViewSend!!.visibility = View.GONE
            imageViewSend!!.animate().scaleX(0f).scaleY(0f).setDuration(100).setInterpolator(LinearInterpolator()).start()
        } else if (recordingBehaviour == RecordingBehaviour.RELEASED || recordingBehaviour == RecordingBehaviour.LOCK_DONE) {
            textViewTime.clearAnimation()
            textViewTime.visibility = View.INVISIBLE
            imageViewMic.visibility = View.INVISIBLE
            // Restores the text input and submit button that startRecord hid.
            qnEditText.visibility = View.VISIBLE
            submitButton.visibility = View.VISIBLE
            imageStop.visibility = View.GONE

            timerTask?.cancel()
            // Stops the recorder and decides between the upload prompt and deletion, depending on
            // the recorded length.
            onRecordingCompleted()
            imageViewSend!!.visibility = View.GONE
            imageViewSend!!.animate().scaleX(0f).scaleY(0f).setDuration(100).setInterpolator(LinearInterpolator()).start()
        }
    }

    private fun startRecord()
    {
        // The recorder is started before any visuals change, so the recording begins at the press.
        onRecordingStarted()
        stopTrackingAction = false
        qnEditText.visibility = View.GONE
        submitButton.visibility = View.GONE
        // scaleXBy(1) takes the card from scale 1 to 2; stopRecording animates it back to exactly
        // 1.
        imageViewAudio.animate().scaleXBy(1f).scaleYBy(1f).setDuration(200).setInterpolator(OvershootInterpolator()).start()

        textViewTime.visibility = View.VISIBLE
        layoutLock.visibility = View.VISIBLE
        layoutSlideCancel.visibility = View.VISIBLE
        imageViewMic.visibility = View.VISIBLE
        textViewTime.startAnimation(animBlink)

        imageViewLockArrow.clearAnimation()
        imageViewLock.clearAnimation()
        imageViewLockArrow.startAnimation(animJumpFast)
        imageViewLock.startAnimation(animJump)

        if (audioTimer == null) {
            audioTimer = Timer()

            // Setting UTC makes Date(elapsed ms) format as a plain duration instead of being
            // shifted by the local offset.
            timeFormatter.timeZone = TimeZone.getTimeZone("UTC")
        }

        timerTask = object : TimerTask() {
            override fun run() {
                // Each tick posts to the main thread, shows the count, then increments it, so the
                // display reads 0:00 at once and 0:01 a second later.
                handler?.post {
                    textViewTime!!.text = timeFormatter.format(Date(audioTotalTime * 1000L))

                    audioTotalTime++
                }
            }
        }

        // Reset before scheduling, so a new recording never continues the previous count.
        audioTotalTime = 0
        audioTimer?.schedule(timerTask, 0, 1000)
    }

    /**
     * Plays the cancel animation and blocks input for 1250 ms, which covers the 500 ms rise plus
     * the 350 ms return of the mic icon.
     */
    private fun delete() {
        imageViewMic.visibility = View.VISIBLE

        imageViewMic.rotation = 0f

        isDeleting = true
        imageViewAudio.isEnabled = false

        handler?.postDelayed({
            isDeleting = false
            imageViewAudio.isEnabled = true
        }, 1250)

        // The mic icon rises 150 dp, which is -450 px at density 3, while it flips 180 degrees and
        // grows.
        val translationY = -dp * 150
        imageViewMic.animate().translationY(translationY).rotation(180f).scaleXBy(0.6f).scaleYBy(0.6f).setDuration(500).setInterpolator(DecelerateInterpolator()).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // Both bin images start 40 dp to the left and slide to 0 while the lid rotates
                // open, timed to meet the rising mic.
                dustin.translationX = -dp * 40
                dustin_cover.translationX = -dp * 40

                dustin_cover.animate().translationX(0f).rotation(-120f).setDuration(350).setInterpolator(DecelerateInterpolator()).start()
                dustin.animate().translationX(0f).setDuration(350).setInterpolator(DecelerateInterpolator()).setListener(DeleteDustinStartListener(this@Alpha07AnswerQuestionActivity)).start()

            }

            override fun onAnimationEnd(animation: Animator) {
                // Brings the mic back down to its original place and scale; the listener passed
                // here takes over when that finishes.
                imageViewMic.animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(350).setInterpolator(LinearInterpolator()).setListener(DeleteDustinEndListener(this@Alpha07AnswerQuestionActivity)).start()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        }).start()
    }

    /**
     * Checks record-audio, read-storage and write-storage in turn and caches each result in
     * sessionManager, which the mic touch listener reads. Each check can ask, show a rationale or
     * point to Settings.
     */
    private fun askForRecordingPermission() {
        permissionManager.checkPermission(this, Manifest.permission.RECORD_AUDIO,object: PermissionManager.PermissionAskListener{
            override fun onNeedPermission() {
                sessionManager.setAudioPermission(false)
                // ask for permission
                ActivityCompat.requestPermissions(this@Alpha07AnswerQuestionActivity, arrayOf(Manifest.permission.RECORD_AUDIO),REQUEST_AUDIO_RECORD)
            }

            override fun onPermissionPreviouslyDenied() {
                // show a dialog explaining permission and then request permission
                sessionManager.setAudioPermission(false)
                showAudioRational()
            }

            override fun onPermissionPreviouslyDeniedWithNeverAskAgain() {
                sessionManager.setAudioPermission(false)
                // After a "never ask again" denial, the system no longer shows a prompt, so the
                // dialog offers the app's Settings page instead.
                dialogForSettings(getString(R.string.permission_denied), getString(R.string.permission_denied_allow_from_settings))
            }

            override fun onPermissionGranted() {
                sessionManager.setAudioPermission(true)
            }
        })

        permissionManager.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE,object: PermissionManager.PermissionAskListener{
            override fun onNeedPermission() {
                sessionManager.setReadStoragePermission(false)
                // ask for permission
                ActivityCompat.requestPermissions(this@Alpha07AnswerQuestionActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),READ_EXTERNAL_STORAGE)
            }

            override fun onPermissionPreviouslyDenied() {
                // show a dialog explaining permission and then request permission
                sessionManager.setReadStoragePermission(false)
                showReadStorageRational()
            }

            override fun onPermissionPreviouslyDeniedWithNeverAskAgain() {
                sessionManager.setReadStoragePermission(false)
                dialogForSettings(getString(R.string.permission_denied), getString(R.string.permission_denied_allow_from_settings))
            }

            override fun onPermissionGranted() {
                sessionManager.setReadStoragePermission(true)
            }
        })

        permissionManager.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,object: PermissionManager.PermissionAskListener{
            override fun onNeedPermission() {
                sessionManager.setWriteStoragePermission(false)
                // ask for permission
                ActivityCompat.requestPermissions(this@Alpha07AnswerQuestionActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),WRITE_EXTERNAL_STORAGE)
            }

            override fun onPermissionPreviouslyDenied() {
                // show a dialog explaining permission and then request permission
                sessionManager.setWriteStoragePermission(false)
                showWriteStorageRational()
            }

            override fun onPermissionPreviouslyDeniedWithNeverAskAgain() {
                sessionManager.setWriteStoragePermission(false)
                dialogForSettings(getString(R.string.permission_denied), getString(R.string.permission_denied_allow_from_settings))
            }

            override fun onPermissionGranted() {
                sessionManager.setWriteStoragePermission(true)
            }
        })
    }

    private fun dialogForSettings(title: String, msg: String)
    {
        // The Settings button runs goToSettings; "not now" does nothing.
        UtilityFunctions.showAlertOnActivity(this, "$title\n$msg", getString(R.string.settings), getString(R.string.not_now), true, true, DialogSettingsConfirm, DialogSettingsCancel)
    }

    /**
     * Opens the system page for this app's details, addressed by a package: URI built from
     * packageName.
     */
    private fun goToSettings(){
        var myAppSettings = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        myAppSettings.data = Uri.parse("package:" + packageName);
        startActivity(myAppSettings)
    }

    /**
     * The rationale dialogs re-request their permission only through their OK lambdas; cancel
     * leaves the cached flag false.
     */
    private fun showAudioRational() {
        UtilityFunctions.showAlertOnActivity(this,getString(R.string.audio_permission_required),getString(R.string.ok),getString(R.string.cancel),true, true, AudioRationalOK, AudioRationalCancel)
    }

    private fun showReadStorageRational() {
        UtilityFunctions.showAlertOnActivity(this,getString(R.string.read_storage_permission_required),getString(R.string.ok),getString(R.string.cancel),true, true, ReadStorageRationalOK, ReadStorageRationalCancel)
    }

    private fun showWriteStorageRational() {
        UtilityFunctions.showAlertOnActivity(this,getString(R.string.write_storage_permission_required),getString(R.string.ok),getString(R.string.cancel),true, true, WriteStorageRationalOK, WriteStorageRationalCancel)
    }

    /**
     * Records from the microphone into a new file in a "recording" folder; if the folder cannot be
     * made, no recorder or file is set up.
     */
    private fun onRecordingStarted()
    {
        val fileDir = File(this.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath+File.separator+"recording")
        if(fileDir.exists() || fileDir.mkdirs()) {
            mAudioRecorder = AudioRecorder.getInstance()
            // The file name joins a fixed prefix, the stored token and the current milliseconds,
            // so each recording gets a new file.
            mAudioFile = File(this.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath+File.separator+"recording"+File.separator+"AIMS${sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN,"")!!}${System.currentTimeMillis()}AUD.m4a")

            // Uses the microphone as the source, an MPEG-4 container and AAC encoding, matching
            // the .m4a extension.
            mAudioRecorder?.prepareRecord(MediaRecorder.AudioSource.MIC,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC,
                mAudioFile)
            mAudioRecorder?.startRecord()
            // The start time lets onRecordingCompleted reject recordings that are too short.
            time = System.currentTimeMillis()
        }
    }

    private fun onRecordingLocked()
    {

    }

    /**
     * Recordings of a whole second or more are offered for upload, and anything shorter is
     * deleted: 1499 ms gives 1 and prompts, 999 ms gives 0 and deletes.
     */
    private fun onRecordingCompleted()
    {
        if(mAudioRecorder!=null) {
            mAudioRecorder?.stopRecord()
            time = System.currentTimeMillis() - time
        }

        if(mAudioFile!=null) {
            if((time/1000)>=1) {
                // Yes starts SubmitAudioAnswer on mAudioFile; No deletes the file.
                UtilityFunctions.showAlertOnActivity(
                    this,
                    "Are you sure to upload this recording?",
                    "Yes",
                    "No",
                    true,
                    false,
                    { SubmitAudioAnswer().execute() },
                    { mAudioFile!!.delete() }
                )
            }
            else
                mAudioFile!!.delete()
        }
    }

    /**
     * Stops the recorder if one exists and removes the partial file.
     */
    private fun onRecordingCanceled()
    {
        showToast("canceled")

        if(mAudioRecorder!=null)
            mAudioRecorder?.stopRecord()
        mAudioFile?.delete()
    }

    private fun showToast(message: String)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends a text answer: onPreExecute shows the progress dialog, doInBackground posts user_id,
     * item_id, token and answer through JsonParser, and onPostExecute acts on the "status" flag.
     */
    inner class SubmitAnswer: AsyncTaskCoroutine<Void, JSONObject>()
    {
        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@Alpha07AnswerQuestionActivity)
        }

        override fun doInBackground(vararg params: Void): JSONObject? {
            val jsonParser = JsonParser()

            val params = HashMap<String, Any>()
            params["user_id"]=sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID,"")!!
            params["item_id"]=qnAnswer.id
            params["token"]=sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN,"")!!
            params["answer"]=answer

            // The endpoint path is appended to Constants.BASE_URL and the request uses POST with
            // the four form parameters.
            val json = jsonParser.makeHttpRequest(Constants.BASE_URL+"api/teacher/submit_answer","POST",params)
            return json
        }

        override fun onPostExecute(result: JSONObject?) {
            if(dialog!=null)
                dialog!!.dismiss()

            try {
                // A null result only dismisses the progress dialog, with no message.
                if (result != null) {
                    // On success the local copy becomes a text answer with no URL, so the object
                    // handed back to the question list matches what was sent.
                    if(result.getBoolean("status")) {
                        qnAnswer!!.ans=answer
                        qnAnswer!!.ans_type="text"
                        qnAnswer!!.ans_url=""

                        UtilityFunctions.showAlertOnActivity(this@Alpha07AnswerQuestionActivity, "Your answer submitted successfully!", "OK", "",false, false, SubmitAnswerResultCallback(this@Alpha07AnswerQuestionActivity), AnswerSubmittedDismiss)
                    }
                    else
                    {
                        // A "token_expired" value in data leads to the OK action logging the
                        // session out through sessionManager.
                        if(result.getString("data")=="token_expired")
                            UtilityFunctions.showAlertOnActivity(this@Alpha07AnswerQuestionActivity, result.getString("message"), "OK", "",false, false, TokenExpiredAction(this@Alpha07AnswerQuestionActivity), TokenExpiredDismiss)
                        else
                            UtilityFunctions.showAlertOnActivity(this@Alpha07AnswerQuestionActivity, result.getString("message"), "OK", "",false, true, AnswerErrorAction, AnswerErrorDismiss)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uploads the recorded file as multipart form data and, on success, stores the returned URL as
     * an audio answer.
     */
    inner class SubmitAudioAnswer : AsyncTaskCoroutine<Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@Alpha07AnswerQuestionActivity)
        }

        override fun doInBackground(vararg params: Void): String? {
            var response: String?=null

            try {
                // The MIME type comes from the URL-encoded file path, whose extension is .m4a; if
                // getMimeType returns null, the !! throws and the catch turns it into a null
                // result.
                val path = URLEncoder.encode(mAudioFile!!.toURI().toURL().path, "UTF-8")
                val audioType = UtilityFunctions.getMimeType(path)!!
                val MEDIA_TYPE = MediaType.parse(audioType)

                val audioBody = RequestBody.create(
                    MEDIA_TYPE,
                    mAudioFile!!
                )

                // The form carries the MIME type, the file under "audio" with its own name, and
                // the user id, item id and token from SharedPreferences.
                val requestBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("type",audioType)
                    .addFormDataPart("audio", mAudioFile!!.name, audioBody)
                    .addFormDataPart("user_id",sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID,"")!!)
                    .addFormDataPart("item_id",qnAnswer.id)
                    .addFormDataPart("token",sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN,"")!!)
                    .build()

                // Five-minute connect, write and read timeouts give long uploads time to finish,
                // and retryOnConnectionFailure(false) makes a failed connection end the call
                // instead of retrying it.
                var builder = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .readTimeout(5, TimeUnit.MINUTES)
                val client = builder.retryOnConnectionFailure(false).build()

                val request = Request.Builder()
                    .url(Constants.BASE_URL+"api/uploads/submit_audio_answer")
                    .post(ProgressHelper.withProgress(requestBodyBuilder, RequestBodyProgressListener()))
                    .build()

                // The body is read whatever the HTTP status, so a server error page reaches
                // onPostExecute and is parsed there as JSON.
                response = client.newCall(request).execute().body()?.string()

            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e: UnknownHostException) {
                e.printStackTrace()
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            // Every exception above is caught and printed, so any failure returns null and
            // onPostExecute says the answer was not submitted.
            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (dialog != null)
                dialog!!.dismiss()

            try {
                if (result != null) {
                    // Text that is not JSON throws JSONException, which is caught; the progress
                    // dialog is already dismissed, so no message appears.
                    val json=JSONObject(result)
                    if (json.getBoolean("status")) {

                        // An audio answer clears the text and takes its URL from data.url, the
                        // reverse of what SubmitAnswer stores for text.
                        qnAnswer!!.ans=""
                        qnAnswer!!.ans_type="audio"
                        qnAnswer!!.ans_url=json.getJSONObject("data").getString("url")

                        UtilityFunctions.showAlertOnActivity(
                            this@Alpha07AnswerQuestionActivity,
                            "Your answer submitted successfully!",
                            "OK",
                            "",
                            false,
                            false,
                            SubmitAudioAnswerResultCallback(this@Alpha07AnswerQuestionActivity),
                            AudioAnswerSubmittedDismiss
                        )
                    } else {
                        // Handled like the text task: token expiry logs out on OK, and any other
                        // failure shows the server message.
                        if(json.getString("data")=="token_expired")
                            UtilityFunctions.showAlertOnActivity(this@Alpha07AnswerQuestionActivity, json.getString("message"), "OK", "",false, false, AudioTokenExpiredAction(this@Alpha07AnswerQuestionActivity), AudioTokenExpiredDismiss)
                        else
                            UtilityFunctions.showAlertOnActivity(this@Alpha07AnswerQuestionActivity, json.getString("message"), "OK", "",false, true, AudioAnswerErrorAction, AudioAnswerErrorDismiss)
                    }
                } else
                    UtilityFunctions.showAlertOnActivity(this@Alpha07AnswerQuestionActivity, "Your answer could not be submitted. Check your connection and try again.", "OK", "",false, true, AudioAnswerErrorAction, AudioAnswerErrorDismiss)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Yes action of the submit confirmation; it starts SubmitAnswer, which reads the answer field
     * set by the submit button.
     */
    private fun AnswerSubmitConfirm(ac: Activity): () -> Unit = {
        SubmitAnswer().execute()
    }

    /**
     * The dialog helper always takes two callbacks, so this and the other empty lambdas fill the
     * slot for buttons that need no extra action.
     */
    private val AnswerSubmitDecline: () -> Unit = {

    }

    private val AnswerSubmittedDismiss: () -> Unit = {

    }

    private val AudioAnswerSubmittedDismiss: () -> Unit = {

    }

    private val AudioAnswerErrorAction: () -> Unit = {

    }

    private val AudioAnswerErrorDismiss: () -> Unit = {

    }

    /**
     * Both token-expiry actions call sessionManager.logout() when the user taps OK.
     */
    private fun TokenExpiredAction(ac: Activity): () -> Unit = {
        sessionManager.logout()
    }

    private val TokenExpiredDismiss: () -> Unit = {

    }

    private fun AudioTokenExpiredAction(ac: Activity): () -> Unit = {
        sessionManager.logout()
    }

    private val AudioTokenExpiredDismiss: () -> Unit = {

    }

    private val AnswerErrorAction: () -> Unit = {

    }

    private val AnswerErrorDismiss: () -> Unit = {

    }

    /**
     * Opens the app's Settings page from the "never ask again" dialog.
     */
    private val DialogSettingsConfirm: () -> Unit = {
        goToSettings()
    }

    private val DialogSettingsCancel: () -> Unit = {

    }

    /**
     * Re-requests only RECORD_AUDIO, with the same request code as the first request.
     */
    private val AudioRationalOK: () -> Unit = {
        ActivityCompat.requestPermissions(
            this@Alpha07AnswerQuestionActivity,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            REQUEST_AUDIO_RECORD
        )
    }

    private val AudioRationalCancel: () -> Unit = {

    }

    /**
     * The storage rationale callbacks use the Int request codes 15 and 14 stored in the fields
     * named after the permissions.
     */
    private val ReadStorageRationalOK: () -> Unit = {
        ActivityCompat.requestPermissions(this@Alpha07AnswerQuestionActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), READ_EXTERNAL_STORAGE)
    }

    private val ReadStorageRationalCancel: () -> Unit = {

    }

    private val WriteStorageRationalOK: () -> Unit = {
        ActivityCompat.requestPermissions(this@Alpha07AnswerQuestionActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE)
    }

    private val WriteStorageRationalCancel: () -> Unit = {

    }

    /**
     * Trimmed text from the input box, written by the submit button and read by SubmitAnswer both
     * for the request and when it updates qnAnswer.ans.
     */
    var answer:String = ""
}
