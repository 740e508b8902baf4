/*
 * Lists a student's questions and answers for one video and lets the student ask a new question,
 * either typed or recorded as an audio clip. onResume fetches the list into qnAnswerList, which
 * QnListAdapter draws. Audio rows download their clip on the first tap and then play it through
 * the single shared mediaPlayer, with timer holding the repeating progress task. Recording is
 * driven by the touch listener on imageViewAudio: a press starts the recorder, a slide left
 * cancels, a slide up locks it hands-free, and a lift (or the stop and send buttons once locked)
 * ends it through stopRecording. stopRecording hands each ending to onRecordingCanceled, which
 * deletes the file, or to onRecordingCompleted, which offers SubmitAudioQuestion; typed questions
 * go through SubmitQuestion.
 */
package com.garvitro.views

import android.Manifest
import android.animation.Animator
import android.annotation.SuppressLint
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
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvitro.R
import com.garvitro.model.QnAnswer
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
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
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the screen's state in fields that the touch handler, the recorder callbacks, the network
 * tasks and the list adapter all read and write directly through the activity.
 */
class Alpha15QnAnsStudentActivity : AppCompatActivity() {

    lateinit var qnEditText:EditText
    lateinit var submitButton: AppCompatButton
    lateinit var no_data_text_view:TextView
    lateinit var main_layout:LinearLayout
    lateinit var recyclerView:RecyclerView
    /**
     * Typed with a star so onPostExecute can call notifyDataSetChanged without naming the holder
     * type; the only assignment here sets it to a QnListAdapter in onCreate.
     */
    lateinit var viewAdapter:RecyclerView.Adapter<*>
    lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Replaced with a new list on each successful fetch; the adapter reads this field on every
     * call, so it sees the new list after notifyDataSetChanged.
     */
    var qnAnswerList = ArrayList<QnAnswer>()
    lateinit var permissionManager: PermissionManager
    lateinit var sessionManager: SessionManager
    /**
     * Request code for the combined read and write storage prompt raised from a row's play button.
     */
    private val MY_PERMISSIONS_REQUEST_STORAGE:Int=98
    private lateinit var action_back: ImageView
    lateinit var imageViewMic: ImageView
    /**
     * Request codes for the single-permission requests in askForRecordingPermission and the
     * rationale dialogs; each permission has its own code.
     */
    private var REQUEST_AUDIO_RECORD = 13
    private var WRITE_EXTERNAL_STORAGE = 14
    private var READ_EXTERNAL_STORAGE = 15

    /**
     * Minimum travel in pixels before a move counts as canceling or locking; at its value of 0,
     * any movement in a qualifying direction counts.
     */
    private var directionOffset: Float = 0.toFloat()
    /**
     * Set on each press from the button's x position; translateX and translateY end the gesture
     * once a drag passes them.
     */
    private var cancelOffset: Float = 0.toFloat()
    private var lockOffset: Float = 0.toFloat()
    private lateinit var animBlink: Animation
    private lateinit var animJump: Animation
    private lateinit var animJumpFast: Animation

    private lateinit var layoutSlideCancel: LinearLayout
    private lateinit var imageViewSend: CardView
    private lateinit var imageViewAudio: CardView
    private lateinit var imageViewLockArrow: ImageView
    private lateinit var imageViewLock: ImageView
    private lateinit var layoutLock: CardView
    private lateinit var textViewTime: TextView
    /**
     * The bin body and its lid, moved by delete and by DustinExitListener, which reach them
     * through the activity.
     */
    lateinit var dustin: ImageView
    lateinit var dustin_cover: ImageView
    /**
     * Pixels per density-independent pixel, set in onCreate; on a screen with density 3 it is 3,
     * so dp * 150 is 450 px.
     */
    var dp: Float = 0f

    /**
     * Raw screen coordinates where the current gesture started and where the last move was seen; 0
     * means unset, and stopRecording zeroes all four so the next press captures fresh values.
     */
    private var firstX: Float = 0.toFloat()
    private var firstY: Float = 0.toFloat()
    private var lastX: Float = 0.toFloat()
    private var lastY: Float = 0.toFloat()

    /**
     * The file being recorded and the recorder writing it; onRecordingStarted sets them, and the
     * stop, delete and upload paths read them.
     */
    private var mAudioFile: File? = null
    private var mAudioRecorder: AudioRecorder? = null

    /**
     * audioTimer is made once and reused; each recording schedules a new timerTask on it, and
     * audioTotalTime counts the seconds shown in textViewTime.
     */
    private var timerTask: TimerTask? = null
    private var audioTotalTime: Int = 0
    private var audioTimer: Timer? = null

    private lateinit var imageStop: TextView
    private lateinit var imageSend: ImageView
    /**
     * Main-thread handler that carries timer ticks to the UI and re-enables the record button
     * after the delete animation.
     */
    private var handler: Handler? = null

    /**
     * True once the gesture has ended by lock, cancel or release, so later move events of the same
     * touch are ignored; startRecord clears it.
     */
    private var stopTrackingAction: Boolean = false
    /**
     * Holds the start time in milliseconds while recording, then the duration once
     * onRecordingCompleted subtracts it.
     */
    private var time: Long = 0

    /**
     * Direction in which the finger drags the record button: left towards cancel, up towards lock,
     * or neither yet.
     */
    enum class UserBehaviour {
        CANCELING, LOCKING, NONE
    }

    private var userBehaviour = UserBehaviour.NONE

    /**
     * True while the delete animation runs; the touch listener swallows every event until the
     * delayed reset in delete clears it.
     */
    private var isDeleting: Boolean = false

    /**
     * True while a recording continues hands-free after a slide up; while it is set, stopRecording
     * only resets the gesture UI and leaves the recorder running.
     */
    private var isLocked: Boolean = false

    /**
     * Formats elapsed seconds as minutes and two-digit seconds; with its zone set to UTC in
     * startRecord, 75 seconds (75000 ms) prints as 1:15.
     */
    private val timeFormatter = SimpleDateFormat("m:ss", Locale.getDefault())
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * The video whose questions are listed and the text of the pending typed question; both go
     * into request bodies.
     */
    var videoID: String = ""
    var question: String = ""
    /**
     * Progress dialog shared by the three network tasks; each one sets it in onPreExecute and
     * dismisses it when its result arrives.
     */
    private var dialog: Dialog? = null

    /**
     * One player shared by every row, so starting a clip in one row stops the clip in another;
     * playingposition holds the file path of the loaded clip and timer the repeating task that
     * tracks its progress.
     */
    var mediaPlayer: MediaPlayer? = null
    var timer: Timer? = null
    var playingposition: String? = null

    /**
     * Binds views, wires the submit button and the press-and-slide recording gesture, and sets up
     * the list; loading the data is left to onResume.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_answer)
        supportActionBar?.hide()

        no_data_text_view=findViewById(R.id.no_data_text_view)
        dustin = findViewById(R.id.dustin)
        dustin_cover = findViewById(R.id.dustin_cover)
        imageViewLockArrow = findViewById(R.id.imageViewLockArrow)
        imageViewLock = findViewById(R.id.imageViewLock)
        textViewTime = findViewById(R.id.textViewTime)
        imageViewMic = findViewById(R.id.imageViewMic)
        layoutSlideCancel = findViewById(R.id.layoutSlideCancel)
        imageViewSend = findViewById(R.id.imageViewSend)
        imageStop = findViewById(R.id.imageStop)
        imageSend = findViewById(R.id.imageSend)
        imageViewAudio = findViewById(R.id.imageViewAudio)
        layoutLock = findViewById(R.id.layoutLock)

        action_back=findViewById(R.id.action_back)
        submitButton=findViewById(R.id.submitButton)
        qnEditText=findViewById(R.id.qnEditText)
        main_layout=findViewById(R.id.main_layout)

        action_back.setOnClickListener { finish() }

        // If the extra is absent, the string template turns the null into the text "null" rather
        // than leaving a Kotlin null.
        videoID="${intent.getStringExtra("video_id")}"

        sessionManager= SessionManager(this)
        permissionManager= PermissionManager(this)

        // Holds the student user id and token that every request sends and that recording file
        // names include.
        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        // use a linear layout manager
        viewManager = LinearLayoutManager(this)
        viewAdapter = QnListAdapter()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }

        // Bound to the main looper so timer ticks, which run on the Timer's own thread, can touch
        // views by posting here.
        handler = Handler(Looper.getMainLooper())
        // Converts 1 dp into pixels for this screen, giving the unit that the delete animations
        // multiply.
        dp= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)

        animBlink = AnimationUtils.loadAnimation(this, R.anim.blink)
        animJump = AnimationUtils.loadAnimation(this, R.anim.jump)
        animJumpFast = AnimationUtils.loadAnimation(this, R.anim.jump_fast)

        // An empty or whitespace-only entry shows a snackbar; otherwise the trimmed text is stored
        // in question and sent only after the user confirms.
        submitButton.setOnClickListener(View.OnClickListener {
            question=qnEditText.text.toString().trim()
            if (question.isEmpty()){
                val snackbar = Snackbar.make(main_layout, "Please enter your question", Snackbar.LENGTH_LONG)
                    .setAction("Ok") {}
                snackbar.show()
            }
            else{
                UtilityFunctions.showAlertOnActivity(this,"Are you sure?","Yes","No",true,false,
                    {
                        // Runs SubmitQuestion only on Yes; the No action does nothing and keeps
                        // the typed text.
                        SubmitQuestion().execute()
                    }, {

                })
            }
        })


        // The send button starts shrunk to nothing; locked() grows it back when a recording is
        // locked.
        imageViewSend.animate().scaleX(0f).scaleY(0f).setDuration(100)
            .setInterpolator(LinearInterpolator()).start()


        // Handles the whole recording gesture: press to start, slide left to cancel, slide up to
        // lock, lift to finish. Returning true claims each event so the move and up events keep
        // arriving.
        imageViewAudio.setOnTouchListener(object : View.OnTouchListener {

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View, event: MotionEvent): Boolean {

                // The three flags come from sessionManager and are set by the
                // askForRecordingPermission callbacks; until all are true, any touch only asks for
                // permissions.
                if (sessionManager.isAudioRecordPermissionGranted() && sessionManager.isReadStoragePermission() && sessionManager.isWriteStoragePermissionGranted()) {

                    if (isDeleting) {
                        return true
                    }
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        // The thresholds scale with the button's x position; with x at 700 px,
                        // canceling needs 250 px of slide to the left and locking 280 px of slide
                        // upward.
                        cancelOffset = (imageViewAudio.x / 2.8).toFloat()
                        lockOffset = (imageViewAudio.x / 2.5).toFloat()

                        // An anchor is taken only while it is 0, so a press that follows a system
                        // cancel, which does not reach stopRecording, keeps the old start point.
                        if (firstX == 0f) {
                            firstX = event.rawX
                        }
                        if (firstY == 0f) {
                            firstY = event.rawY
                        }
                        startRecord()
                    } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                        if (event.action == MotionEvent.ACTION_UP) {
                            // While locked, stopRecording returns early after resetting the
                            // button, so lifting the finger keeps the recording going.
                            stopRecording(RecordingBehaviour.RELEASED)
                        }
                    } else if (event.action == MotionEvent.ACTION_MOVE) {
                        if (stopTrackingAction) {
                            return true
                        }

                        // Judges direction from the total travel since the press and counts only
                        // movement to the left of or above the start point.
                        var moveBehaviour = UserBehaviour.NONE

                        val moveX = abs(firstX - event.rawX)
                        val moveY = abs(firstY - event.rawY)
                        // Classifies the move by its larger axis: mostly horizontal travel to the
                        // left is canceling, mostly vertical travel upward is locking.
                        if (moveX > directionOffset && moveX > directionOffset && lastX < firstX && lastY < firstY) {
                            if (moveX > moveY && lastX < firstX) {
                                moveBehaviour = UserBehaviour.CANCELING
                            } else if (moveY > moveX && lastY < firstY) {
                                moveBehaviour = UserBehaviour.LOCKING
                            }
                        } else if (moveX > moveY && moveX > directionOffset && lastX < firstX) {
                            moveBehaviour = UserBehaviour.CANCELING
                        } else if (moveY > moveX && moveY > directionOffset && lastY < firstY) {
                            moveBehaviour = UserBehaviour.LOCKING
                        }

                        if (moveBehaviour == UserBehaviour.CANCELING) {
                            // Once a direction is chosen, switching to canceling needs the finger
                            // to be no more than half the button's width above its start; with a
                            // 100 px width and firstY of 1500, rawY must exceed 1450.
                            if (userBehaviour != UserBehaviour.NONE) {
                                if (event.rawY + imageViewAudio.width / 2 > firstY) {
                                    userBehaviour = UserBehaviour.CANCELING
                                }
                            } else {
                                userBehaviour = UserBehaviour.CANCELING
                            }
                            if (userBehaviour == UserBehaviour.CANCELING) {
                                // Passes the horizontal offset from the start, which is negative
                                // when the finger is left of it.
                                translateX(-(firstX - event.rawX))
                            }

                        } else if (moveBehaviour == UserBehaviour.LOCKING) {
                            // Mirror rule for locking: the finger must be no more than half the
                            // button's width to the left of where it started.
                            if (userBehaviour != UserBehaviour.NONE) {
                                if (event.rawX + imageViewAudio.width / 2 > firstX) {
                                    userBehaviour = UserBehaviour.LOCKING
                                }
                            } else {
                                userBehaviour = UserBehaviour.LOCKING
                            }
                            if (userBehaviour == UserBehaviour.LOCKING) {
                                translateY(-(firstY - event.rawY))
                            }
                        }

                        // Remembers this position so the next move can tell which side of the
                        // start the finger is on.
                        lastX = event.rawX
                        lastY = event.rawY
                    }
                    // Lets the button run its normal touch handling, such as its pressed state,
                    // while the event still counts as consumed here.
                    view.onTouchEvent(event)
                    return true
                } else {
                    askForRecordingPermission()
                    return true
                }
            }


            // Moves the button up with the finger and the lock panel by half as much, and locks
            // once past lockOffset; with lockOffset 280, a y of -100 moves the panel 50 px, and a
            // y of -300 locks.
            private fun translateY(y: Float) {
                if (y < -lockOffset) {
                    locked()
                    // Snaps the button back to its row once locked so it stops following the
                    // finger.
                    imageViewAudio.translationY = 0f
                    return
                }
                if (layoutLock.visibility != View.VISIBLE) {
                    layoutLock.visibility = View.VISIBLE
                }
                imageViewAudio.translationY = y
                layoutLock.translationY = y / 2
                imageViewAudio.translationX = 0f
            }


            // Slides the button and the slide-to-cancel hint left with the finger and cancels once
            // past cancelOffset; any upward offset from an earlier lock drag is cleared.
            private fun translateX(x: Float) {
                if (x < -cancelOffset) {
                    canceled()

                    imageViewAudio.translationX = 0f
                    layoutSlideCancel.translationX = 0f

                    return
                }
                imageViewAudio.translationX = x
                layoutSlideCancel.translationX = x
                layoutLock.translationY = 0f
                imageViewAudio.translationY = 0f

                // The lock panel shows only while the slide is under half the mic icon's width;
                // with a 48 px icon, sliding 24 px or more hides it.
                if (abs(x) < imageViewMic.width / 2) {

                    if (layoutLock.visibility != View.VISIBLE) {
                        layoutLock.visibility = View.VISIBLE
                    }
                } else {

                    if (layoutLock.visibility != View.GONE) {
                        layoutLock.visibility = View.GONE
                    }
                }
            }

            // stopTrackingAction is set first so further moves are ignored, and stopRecording runs
            // before isLocked is set so its LOCKED branch still shows the stop button; setting
            // isLocked afterwards keeps later lifts from ending the recording.
            private fun locked() {
                stopTrackingAction = true
                stopRecording(RecordingBehaviour.LOCKED)
                isLocked = true
                imageViewSend.visibility = View.VISIBLE
                imageViewSend.animate().scaleX(1f).scaleY(1f).setDuration(100)
                    .setInterpolator(LinearInterpolator()).start()
            }

            // Ends the gesture and sends the recording down the CANCELED path, which plays the
            // delete animation and removes the file.
            private fun canceled() {
                stopTrackingAction = true
                stopRecording(RecordingBehaviour.CANCELED)

            }
        })


        // Both buttons clear isLocked first, since stopRecording returns early while it is set;
        // stop discards the recording and send finishes it.
        imageStop.setOnClickListener {
            isLocked = false
            stopRecording(RecordingBehaviour.CANCELED)
        }
        imageSend.setOnClickListener {
            isLocked = false
            stopRecording(RecordingBehaviour.RELEASED)
        }
    }

    /**
     * How a recording ended; LOCK_DONE takes the same path as RELEASED.
     */
    enum class RecordingBehaviour {
        CANCELED,
        LOCKED,
        LOCK_DONE,
        RELEASED
    }

    /**
     * Each call resets the gesture state and the button's position; then, unless locked, the
     * behaviour decides whether the recording is kept for upload, discarded, or left running under
     * lock.
     */
    private fun stopRecording(recordingBehaviour: RecordingBehaviour) {
        stopTrackingAction = true
        firstX = 0f
        firstY = 0f
        lastX = 0f
        lastY = 0f

        userBehaviour = UserBehaviour.NONE

        // Brings the button back to scale 1 and to its resting place, undoing the growth from
        // startRecord and any drag.
        imageViewAudio.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(100)
            .setInterpolator(LinearInterpolator()).start()
        layoutSlideCancel.translationX = 0f
        layoutSlideCancel.visibility = View.GONE
        layoutLock.visibility = View.GONE
        layoutLock.translationY = 0f

        imageViewLockArrow.clearAnimation()
        imageViewLock.clearAnimation()

        // While locked, the recorder keeps running and the time display and its ticking task stay
        // as they are.
        if (isLocked)
            return

        // The lock path only shows the stop button; the recorder keeps running.
        if (recordingBehaviour == RecordingBehaviour.LOCKED) {
            imageStop.visibility = View.VISIBLE
            onRecordingLocked()
        } else if (recordingBehaviour == RecordingBehaviour.CANCELED) {
            // Stops the elapsed-time ticks, plays the bin animation, then stops the recorder and
            // deletes the file through onRecordingCanceled.
            textViewTime.clearAnimation()
            textViewTime.visibility = View.INVISIBLE
            imageViewMic.visibility = View.INVISIBLE
            imageStop.visibility = View.GONE
            timerTask?.cancel()
            delete()
            onRecordingCanceled()
            imageViewSend.visibility = View.GONE
            imageViewSend.animate().scaleX(0f).scaleY(0f).setDuration(100)
                .setInterpolator(LinearInterpolator()).start()
        } else if (recordingBehaviour == RecordingBehaviour.RELEASED || recordingBehaviour === RecordingBehaviour.LOCK_DONE) {

            // Restores the text input, stops the ticks, and hands the file to
            // onRecordingCompleted, which may offer it for upload.
            textViewTime.clearAnimation()
            textViewTime.visibility = View.INVISIBLE
            imageViewMic.visibility = View.INVISIBLE
            qnEditText.visibility = View.VISIBLE
            submitButton.visibility=View.VISIBLE
            imageStop.visibility = View.GONE
            timerTask?.cancel()

            onRecordingCompleted()
            imageViewSend.visibility = View.GONE
            imageViewSend.animate().scaleX(0f).scaleY(0f).setDuration(100)
                .setInterpolator(LinearInterpolator()).start()
        }
    }

    /**
     * The recorder starts before any UI change, so its start time is taken as the press lands.
     */
    private fun startRecord() {
        onRecordingStarted()
        stopTrackingAction = false
        qnEditText.visibility=View.GONE
        submitButton.visibility=View.GONE
        // scaleXBy adds to the current scale, so the button grows from 1 to 2; stopRecording
        // animates it back to 1.
        imageViewAudio.animate().scaleXBy(1f).scaleYBy(1f).setDuration(200)
            .setInterpolator(OvershootInterpolator()).start()
        textViewTime.visibility = View.VISIBLE
        layoutLock.visibility = View.VISIBLE
        layoutSlideCancel.visibility = View.VISIBLE
        imageViewMic.visibility = View.VISIBLE
        textViewTime.startAnimation(animBlink)
        imageViewLockArrow.clearAnimation()
        imageViewLock.clearAnimation()
        imageViewLockArrow.startAnimation(animJumpFast)
        imageViewLock.startAnimation(animJump)

        // The Timer is made once and kept until onDestroy cancels it. The formatter's zone is set
        // to UTC so a count in milliseconds reads as elapsed time rather than shifted by the local
        // offset.
        if (audioTimer == null) {
            audioTimer = Timer()
            timeFormatter.timeZone = TimeZone.getTimeZone("UTC")
        }

        // Each tick posts to the main thread, shows the current count and then increments it, so
        // the display reads 0:00 at once, 0:01 a second later, and so on.
        timerTask = object : TimerTask() {
            override fun run() {
                handler?.post {
                    textViewTime.text = timeFormatter.format(Date(audioTotalTime * 1000L))
                    audioTotalTime++
                }
            }
        }

        audioTotalTime = 0

        // Starts with no delay and repeats every 1000 ms until a stopRecording branch cancels the
        // task.
        audioTimer?.schedule(timerTask!!, 0, 1000)
    }

    /**
     * Touches are blocked through isDeleting, and the button is disabled for 1250 ms. That covers
     * the mic's 500 ms rise plus its 350 ms return (850 ms), as well as the bin's 350 ms slide-in
     * and most of its slide-out, which starts 250 ms after the return.
     */
    private fun delete() {
        // The mic is shown and its rotation reset so the rise-and-spin animation starts from an
        // upright icon.
        imageViewMic.visibility = View.VISIBLE
        imageViewMic.rotation = 0f
        isDeleting = true

        // Disabling the button and setting isDeleting both block a new press during the animation;
        // the delayed task undoes both after 1250 ms.
        imageViewAudio.isEnabled = false
        handler?.postDelayed({
            isDeleting = false
            imageViewAudio.isEnabled = true
        }, 1250)

        // Raises the mic 150 dp while turning it half a turn and growing its scale by 0.6 over 500
        // ms; its end callback brings it back down.
        imageViewMic.animate().translationY(-dp * 150).rotation(180f).scaleXBy(0.6f).scaleYBy(0.6f).setDuration(500)
            .setInterpolator(DecelerateInterpolator()).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                // The bin and its lid start 40 dp left and slide into place while the lid rotates
                // open to -120 degrees. DeleteAnimationStartListener shows both as the slide
                // starts.
                dustin.translationX = -dp * 40f
                dustin_cover.translationX = -dp * 40f
                dustin_cover.animate().translationX(0f).rotation(-120f).setDuration(350)
                    .setInterpolator(DecelerateInterpolator()).start()
                dustin.animate().translationX(0f).setDuration(350).setInterpolator(DecelerateInterpolator())
                    .setListener(DeleteAnimationStartListener(this@Alpha15QnAnsStudentActivity)).start()
            }

            // Returns the mic to its resting height and normal size over 350 ms.
            override fun onAnimationEnd(animator: Animator) {
                imageViewMic.animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(350)
                    .setInterpolator(LinearInterpolator()).setListener(DeleteAnimationEndListener(this@Alpha15QnAnsStudentActivity))
                    .start()
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        }).start()
    }

    /**
     * When the animation it is attached to ends, slides the bin and its lid 30 dp to the left over
     * 250 ms and turns the lid back to 0 degrees.
     */
    internal class DustinExitListener(activity: Alpha15QnAnsStudentActivity) : Animator.AnimatorListener {
        var activity = activity
        override fun onAnimationStart(animator: Animator) {

        }

        override fun onAnimationEnd(animator: Animator) {
            activity.dustin.animate().translationX(-activity.dp * 30f).setDuration(250).setInterpolator(DecelerateInterpolator()).start()
            activity.dustin_cover.animate().translationX(-activity.dp * 30f).setDuration(250).rotation(0f)
                .setInterpolator(DecelerateInterpolator()).start()
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationRepeat(animator: Animator) {
        }
    }

    /**
     * When its animation ends, puts the white mic drawable back on the mic icon, but only if the
     * lock panel is not showing.
     */
    internal class MicResetListener(activity: Alpha15QnAnsStudentActivity) : Animator.AnimatorListener {
        var activity = activity
        override fun onAnimationStart(animator: Animator) {

        }

        override fun onAnimationEnd(animator: Animator) {
            if (activity.layoutLock.visibility != View.VISIBLE) {
                activity.imageViewMic.visibility = View.VISIBLE
                activity.imageViewMic.setImageResource(R.drawable.ic_mic_white)
            }
        }

        override fun onAnimationCancel(animator: Animator) {

        }

        override fun onAnimationRepeat(animator: Animator) {

        }
    }

    /**
     * Fetches the list each time the screen comes to the front, so returning from settings or
     * another screen reloads it; without a connection only a snackbar is shown.
     */
    override fun onResume() {
        super.onResume()
        if (ConnectionDetector.isConnected(this)) {
            GetAllQnAnswerList().execute()
        } else {
            val snackbar = Snackbar.make(main_layout, "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG)
                .setAction("Ok") {}
            snackbar.show()
        }
    }

    /**
     * Checks the three permissions one after another; for each, the callback records the result in
     * sessionManager, which the touch listener reads, and then requests the permission, explains
     * it, or points the user to settings.
     */
    private fun askForRecordingPermission() {
        permissionManager.checkPermission(
            this, Manifest.permission.RECORD_AUDIO,
            object : PermissionManager.PermissionAskListener {

                // First request for this permission; the flag stays false until a later check
                // reports it granted.
                override fun onNeedPermission() {
                    sessionManager.setAudioPermission(false)
                    ActivityCompat.requestPermissions(this@Alpha15QnAnsStudentActivity, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_RECORD)
                }

                // Refused before but still askable: a dialog explains the need and its OK asks
                // again.
                override fun onPermissionPreviouslyDenied() {

                    sessionManager.setAudioPermission(false)
                    showAudioRational()
                }

                // Refused with never-ask-again, so the system prompt cannot appear; the user is
                // offered the settings page instead.
                override fun onPermissionPreviouslyDeniedWithNeverAskAgain() {
                    sessionManager.setAudioPermission(false)
                    //show dialog to redirect from settings
                    dialogForSettings(getString(R.string.permission_denied), getString(R.string.permission_denied_allow_from_settings))
                }

                override fun onPermissionGranted() {
                    sessionManager.setAudioPermission(true)
                }
            }
        )

        // Same flow for reading storage, with its own flag and request code; writing storage
        // follows below in the same way.
        permissionManager.checkPermission(
            this, Manifest.permission.READ_EXTERNAL_STORAGE,
            object : PermissionManager.PermissionAskListener {
                override fun onNeedPermission() {
                    sessionManager.setReadStoragePermission(false)
                    ActivityCompat.requestPermissions(this@Alpha15QnAnsStudentActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), READ_EXTERNAL_STORAGE)
                }

                override fun onPermissionPreviouslyDenied() {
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
            }
        )

        permissionManager.checkPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            object : PermissionManager.PermissionAskListener {
                override fun onNeedPermission() {
                    sessionManager.setWriteStoragePermission(false)
                    ActivityCompat.requestPermissions(this@Alpha15QnAnsStudentActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE)
                }

                override fun onPermissionPreviouslyDenied() {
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
            }
        )
    }

    /**
     * Offers to open this app's settings page; the second button does nothing.
     */
    private fun dialogForSettings(title: String, msg: String) {
        UtilityFunctions.showAlertOnActivity(this,
            "$title\n$msg",
            getString(R.string.settings), getString(R.string.not_now),true,true,
            {
                goToSettings()
            },{

            })
    }

    /**
     * Cancels the progress timer first, then stops and releases the player only if it is playing;
     * a paused player is left to the caller.
     */
    private fun closeMediaPlayer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer?.stop()
                    mediaPlayer?.release()
                }
                mediaPlayer = null
                timer?.cancel()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }

        }
    }

    override fun onDestroy() {
        // A paused player, the recording timer and a recording still running go with the screen.
        closeMediaPlayer()
        mediaPlayer?.release()
        audioTimer?.cancel()
        mAudioRecorder?.stopRecord()
        super.onDestroy()
    }

    /**
     * Opens the system details page for this package, where a permission refused for good can be
     * turned back on.
     */
    private fun goToSettings() {
        val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.packageName))
        startActivity(myAppSettings)
    }

    /**
     * Shown when the permission was refused before; OK asks again with the same request code.
     */
    private fun showAudioRational() {
        UtilityFunctions.showAlertOnActivity(this,
            getString(R.string.audio_permission_required),
            getString(R.string.ok), getString(R.string.cancel),true,true,
            {
                ActivityCompat.requestPermissions(this@Alpha15QnAnsStudentActivity, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_RECORD)
            },{

            })

    }

    private fun showReadStorageRational() {
        UtilityFunctions.showAlertOnActivity(this,
            getString(R.string.read_storage_permission_required),
            getString(R.string.ok), getString(R.string.cancel),true,true,
            {
                ActivityCompat.requestPermissions(this@Alpha15QnAnsStudentActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), READ_EXTERNAL_STORAGE)
            },{

            })

    }

    private fun showWriteStorageRational() {
        UtilityFunctions.showAlertOnActivity(this,
            getString(R.string.write_storage_permission_required),
            getString(R.string.ok), getString(R.string.cancel),true,true,
            {
                ActivityCompat.requestPermissions(this@Alpha15QnAnsStudentActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE)
            },{

            })
    }

    /**
     * Recordings go into a recording folder under the app's external files directory; if the
     * folder is missing and cannot be made, nothing is recorded.
     */
    private fun onRecordingStarted() {
        val file = File(getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath +
                File.separator + "recording")
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return
            }
        }
        mAudioRecorder = AudioRecorder.getInstance()
        // The name joins a fixed prefix, the stored token and the current time in milliseconds, so
        // each recording gets a new file.
        mAudioFile = File(
            getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath +
                    File.separator + "recording" + File.separator +"AIMS" + sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN,"")!! + System.currentTimeMillis() + "AUD.m4a"
        )


        // MPEG-4 container with AAC audio from the microphone, matching the .m4a extension.
        mAudioRecorder!!.prepareRecord(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, mAudioFile)
        mAudioRecorder!!.startRecord()
        time = System.currentTimeMillis()
    }

    /**
     * time changes here from a start time into a duration; 999 ms gives 0 on the division below
     * and the file is deleted, while 1000 ms or more brings a prompt where Yes uploads and No
     * deletes.
     */
    private fun onRecordingCompleted() {
        if (null != mAudioRecorder) {
            mAudioRecorder?.stopRecord()
            time = System.currentTimeMillis() - time
        }
        if (mAudioFile!=null) {
            // recordings shorter than one second are discarded
            if (time / 1000 >= 1) {
                UtilityFunctions.showAlertOnActivity(
                    this,
                    "Are you sure to upload this recording?",
                    "Yes",
                    "No",
                    true,
                    false,
                    {
                        SubmitAudioQuestion().execute()
                    },
                    {
                        mAudioFile!!.delete()
                    })
            }
            else{
                mAudioFile!!.delete()
            }
        }
    }

    /**
     * Shows a short toast, stops the recorder and removes the partial file.
     */
    private fun onRecordingCanceled() {
        showToast("canceled")
        if (null != mAudioRecorder) {
            mAudioRecorder?.stopRecord()
        }
        mAudioFile?.delete()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun onRecordingLocked() {
    }

    /**
     * Loads every question and answer for this video for the current student; the result is parsed
     * on completion and fed to the adapter.
     */
    inner class GetAllQnAnswerList : AsyncTaskCoroutine<Void, JSONObject>() {

        @SuppressLint("NewApi")
        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@Alpha15QnAnsStudentActivity)
        }

        @SuppressLint("NewApi")
        override fun doInBackground(vararg params: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val httpParams = HashMap<String, String>()
            httpParams["user_id"] = sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID,"")!!
            httpParams["video_id"] = videoID
            httpParams["token"] = sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN,"")!!

            return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/student/get_all_qn_answer_list",
                "POST", httpParams)
        }

        @SuppressLint("NewApi")
        override fun onPostExecute(result: JSONObject?) {
            dialog?.dismiss()
            // A null result leaves the list and the screen as they were, apart from the closed
            // dialog.
            if (result != null) {
                try {
                    if (result.getBoolean("status")) {
                        // Replaced with a new list rather than cleared, so the adapter, which
                        // reads the field, sees only the fresh items.
                        qnAnswerList= ArrayList()

                        val response=result.getJSONArray("data")

                        var count=response.length()
                        if (count>0){
                            // Each item must carry all six keys; a missing one throws
                            // JSONException, which the catch below logs, and the adapter is then
                            // not notified.
                            for (x in 0 until count){
                                val qnAnswer= QnAnswer()
                                qnAnswer.qn=response.getJSONObject(x).getString("question")
                                qnAnswer.qn_type=response.getJSONObject(x).getString("question_type")
                                qnAnswer.qn_url=response.getJSONObject(x).getString("question_url")
                                qnAnswer.ans=response.getJSONObject(x).getString("answer")
                                qnAnswer.ans_type=response.getJSONObject(x).getString("answer_type")
                                qnAnswer.ans_url=response.getJSONObject(x).getString("answer_url")
                                qnAnswerList.add(qnAnswer)
                            }
                        }

                        val item_count = qnAnswerList.size
                        // Shows the empty-state text when the server returns no items.
                        if (item_count == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE

                        }
                        viewAdapter.notifyDataSetChanged()

                    } else {
                        // A token_expired marker gets an OK-only alert whose action is
                        // GetAllQnAnswerListRedirectToLogin; any other failure shows the server's
                        // message with no-op actions.
                        if (result.getString("data") == "token_expired") {
                            val msg: String = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@Alpha15QnAnsStudentActivity,
                                msg,
                                "OK", "", false, false,
                                GetAllQnAnswerListRedirectToLogin(this@Alpha15QnAnsStudentActivity), GetAllQnAnswerListTokenExpiredCancelNoOp)
                        } else {
                            val msg: String = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@Alpha15QnAnsStudentActivity,
                                msg,
                                "OK", "", false, true,
                                GetAllQnAnswerListErrorOkNoOp, GetAllQnAnswerListErrorCancelNoOp)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }

    }

    /**
     * Sends the typed text held in question, with the same user id, video id and token as the list
     * fetch.
     */
    inner class SubmitQuestion : AsyncTaskCoroutine<Void, JSONObject>() {

        @SuppressLint("NewApi")
        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@Alpha15QnAnsStudentActivity)
        }

        @SuppressLint("NewApi")
        override fun doInBackground(vararg params: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val httpParams = HashMap<String, String>()
            httpParams["user_id"] = sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID,"")!!
            httpParams["video_id"] = videoID
            httpParams["token"] = sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN,"")!!
            httpParams["question"] = question

            return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/student/submit_question",
                "POST", httpParams)
        }

        @SuppressLint("NewApi")
        override fun onPostExecute(result: JSONObject?) {
            dialog?.dismiss()
            if (result != null) {
                try {
                    // On success the OK action is SubmitQuestionClearText, handed the activity;
                    // the failure branches follow the same pattern as the list fetch.
                    if (result.getBoolean("status")) {
                        UtilityFunctions.showAlertOnActivity(this@Alpha15QnAnsStudentActivity,
                            "Your question submitted successfully!",
                            "OK", "", false, false,
                               SubmitQuestionClearText(this@Alpha15QnAnsStudentActivity), SubmitQuestionSuccessCancelNoOp())

                    } else {
                        if (result.getString("data") == "token_expired") {
                            val msg: String = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@Alpha15QnAnsStudentActivity,
                                msg,
                                "OK", "", false, false,
                                SubmitQuestionLogin(this@Alpha15QnAnsStudentActivity), SubmitQuestionTokenExpiredCancelNoOp())
                        } else {
                            val msg: String = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@Alpha15QnAnsStudentActivity,
                                msg,
                                "OK", "", false, true,
                                SubmitQuestionErrorOkNoOp(), SubmitQuestionErrorCancelNoOp())
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }

    }

    /**
     * Uploads the recorded clip as a multipart form and returns the raw response body, or null if
     * any exception is thrown on the way.
     */
    inner class SubmitAudioQuestion : AsyncTaskCoroutine<Void, String>() {

        @SuppressLint("NewApi")
        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@Alpha15QnAnsStudentActivity)
        }

        @SuppressLint("NewApi")
        override fun doInBackground(vararg params: Void?): String? {
            try {
                // If mAudioFile is null, or getMimeType returns null, the !! throws and the
                // general catch turns that into a null result.
                val file_url= mAudioFile!!
                // The file's URL path is percent-encoded and passed to getMimeType, which picks
                // the content type sent with the file and in the type field.
                val s1 = URLEncoder.encode(file_url.toURI().toURL().path, "UTF-8")
                val type: String = UtilityFunctions.getMimeType(s1)!!
                val MEDIA_TYPE = MediaType.parse(type)
                val requestBody: RequestBody = RequestBody.create(MEDIA_TYPE, mAudioFile!!)
                // Form fields: the content type, the audio file under its own name, then the user
                // id, video id and token.
                val requestBody1: MultipartBody.Builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("type", type)
                    .addFormDataPart("audio", mAudioFile!!.name, requestBody)
                .addFormDataPart("user_id",sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID,"")!!)
                    .addFormDataPart("video_id",videoID)
                    .addFormDataPart("token",sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN,"")!!)

                // Wraps the body so RequestBodyProgressListener is called as bytes are written.
                val req: RequestBody = ProgressHelper.withProgress(requestBody1.build(),
                    RequestBodyProgressListener()
                )
                val request: Request = Request.Builder()
                    .url(Constants.BASE_URL + "api/uploads/submit_audio_question").post(req).build()

                // Five-minute limits on connecting, writing and reading leave room for slow
                // uploads; with retries off, a failed connection surfaces at once as an exception.
                val client: OkHttpClient = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(5,TimeUnit.MINUTES)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .retryOnConnectionFailure(false)
                    .build()

                val response: Response = client.newCall(request).execute()
                // The body is returned whatever the HTTP status, so a reply that is not JSON
                // reaches the parse in onPostExecute and is logged there by the JSONException
                // catch.
                return response.body()?.string()
            } catch (expt: UnsupportedEncodingException) {
                expt.printStackTrace()
            } catch (expt: UnknownHostException) {
                expt.printStackTrace()
            } catch (expt: Exception) {
                expt.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            dialog?.dismiss()
            // A null result, from a network or encoding failure, says the question was not
            // submitted.
            if (result != null) {
                try {
                    // A body that lacks status, data or message throws JSONException and is only
                    // logged.
                    val body = JSONObject(result)
                    if (body.getBoolean("status")) {
                        UtilityFunctions.showAlertOnActivity(this@Alpha15QnAnsStudentActivity,
                            "Your question submitted successfully!",
                            "OK", "", false, false,
                            SubmitAudioQuestionClearText(this@Alpha15QnAnsStudentActivity), SubmitAudioQuestionSuccessCancelNoOp())

                    } else {
                        if (body.getString("data") == "token_expired") {
                            val msg: String = body.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@Alpha15QnAnsStudentActivity,
                                msg,
                                "OK", "", false, false,
                                SubmitAudioQuestionLogin(this@Alpha15QnAnsStudentActivity), SubmitAudioQuestionTokenExpiredCancelNoOp())
                        } else {
                            val msg: String = body.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@Alpha15QnAnsStudentActivity,
                                msg,
                                "OK", "", false, true,
                                SubmitAudioQuestionErrorOkNoOp(), SubmitAudioQuestionErrorCancelNoOp())
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            } else UtilityFunctions.showAlertOnActivity(this@Alpha15QnAnsStudentActivity,
                "Your question could not be submitted. Check your connection and try again.",
                "OK", "", false, true,
                SubmitAudioQuestionErrorOkNoOp(), SubmitAudioQuestionErrorCancelNoOp())
        }

    }

    /**
     * Draws one row per item of qnAnswerList, showing each question and answer either as text or
     * as a play control for audio.
     */
    inner class QnListAdapter : RecyclerView.Adapter<QnListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_qn_answer, parent, false)

            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder,
                                      position: Int) {
            // Keeps holders from being recycled for other positions, so the click listeners and
            // player state bound to a row stay with that row.
            holder.setIsRecyclable(false)

            // Audio items carry a URL; the local copy lives in an audio folder under the app's
            // external files directory, named after the URL's last path segment, so a qn_url
            // ending in /clips/q12.m4a maps to audio/q12.m4a.
            if (qnAnswerList[position].qn_type == "audio"){

                val qn_file_url= "${getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath}${File.separator}audio${File.separator}${qnAnswerList[position].qn_url.split("/").last()}"
                val q_file = File(qn_file_url)

                holder.qnTextView.visibility=View.GONE
                holder.questionLayout.visibility=View.VISIBLE
                // First tap: checks storage permissions, then plays the local file or downloads
                // it; loadAudioQuestion swaps this listener out once the file exists.
                holder.play_pause_view_question.setOnClickListener{
                    val permission1 = ActivityCompat.checkSelfPermission(
                        this@Alpha15QnAnsStudentActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                    val permission2 = ActivityCompat.checkSelfPermission(
                        this@Alpha15QnAnsStudentActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    // The prompt appears only when both read and write are refused; with either
                    // one granted, the tap goes on to play or download.
                    if (permission1 != PackageManager.PERMISSION_GRANTED && permission2!=PackageManager.PERMISSION_GRANTED) {
                        // We don't have permission so prompt the user
                        ActivityCompat.requestPermissions(this@Alpha15QnAnsStudentActivity,
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            MY_PERMISSIONS_REQUEST_STORAGE)
                    }
                    else {
                        // If the file is already there, playback starts at once through
                        // loadAudioQuestion.
                        if (q_file.exists()) {
                            loadAudioQuestion(this@Alpha15QnAnsStudentActivity, position, holder)
                        }
                        else{

                            val file = File(getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath +
                                    File.separator + "audio")
                            // If the audio folder cannot be made, the tap does nothing; otherwise
                            // the spinner replaces the play button while QuestionAudioDownloader
                            // fetches the clip into q_file.
                            if (!file.exists()) {
                                if (!file.mkdirs()) {

                                }
                                else{
                                    holder.progressBar_question.visibility=View.VISIBLE
                                    holder.play_pause_view_question.visibility=View.GONE
                                    val audioDownloader = QuestionAudioDownloader(holder,this@Alpha15QnAnsStudentActivity,position, q_file)
                                    audioDownloader.execute()
                                }
                            }
                            else {

                                holder.progressBar_question.visibility=View.VISIBLE
                                holder.play_pause_view_question.visibility=View.GONE
                                val audioDownloader = QuestionAudioDownloader(holder,this@Alpha15QnAnsStudentActivity,position, q_file)
                                audioDownloader.execute()

                            }
                        }
                    }

                }
            }
            else{
                holder.qnTextView.visibility=View.VISIBLE
                holder.questionLayout.visibility=View.GONE
                holder.qnTextView.text=qnAnswerList[position].qn
            }

            // Same handling as for the question, using the answer's URL, its views and
            // AnswerAudioDownloader.
            if (qnAnswerList[position].ans_type == "audio"){

                val ans_file_url= "${getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath}${File.separator}audio${File.separator}${qnAnswerList[position].ans_url.split("/").last()}"
                val ans_file = File(ans_file_url)

                holder.anwerTextView.visibility=View.GONE
                holder.answerLayout.visibility=View.VISIBLE
                holder.play_pause_view_answer.setOnClickListener{
                    val permission1 = ActivityCompat.checkSelfPermission(
                        this@Alpha15QnAnsStudentActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                    val permission2 = ActivityCompat.checkSelfPermission(
                        this@Alpha15QnAnsStudentActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    if (permission1 != PackageManager.PERMISSION_GRANTED && permission2!=PackageManager.PERMISSION_GRANTED) {
                        // We don't have permission so prompt the user
                        ActivityCompat.requestPermissions(this@Alpha15QnAnsStudentActivity,
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            MY_PERMISSIONS_REQUEST_STORAGE)
                    }
                    else {
                        if (ans_file.exists()) {
                            loadAudioAnswer(this@Alpha15QnAnsStudentActivity, position, holder)
                        }
                        else{

                            val file = File(getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath +
                                    File.separator + "audio")
                            if (!file.exists()) {
                                if (!file.mkdirs()) {

                                }
                                else{
                                    holder.progressBar_answer.visibility=View.VISIBLE
                                    holder.play_pause_view_answer.visibility=View.GONE
                                    val audioDownloader = AnswerAudioDownloader(holder,this@Alpha15QnAnsStudentActivity,position, ans_file)
                                    audioDownloader.execute()
                                }
                            }
                            else {

                                holder.progressBar_answer.visibility=View.VISIBLE
                                holder.play_pause_view_answer.visibility=View.GONE
                                val audioDownloader = AnswerAudioDownloader(holder,this@Alpha15QnAnsStudentActivity,position, ans_file)
                                audioDownloader.execute()

                            }
                        }
                    }

                }
            }
            else{
                holder.anwerTextView.visibility=View.VISIBLE
                holder.answerLayout.visibility=View.GONE
                holder.anwerTextView.text=qnAnswerList[position].ans
            }

            // Rows are numbered from 1, so position 0 shows 1.
            val sl_no=position+1
            holder.textViewSlNo.text="${sl_no}"

        }

        /**
         * Binds the seek bar and swaps the play button's listener for one that drives the shared
         * player, then clicks it once so the clip starts without a second tap.
         */
        internal fun loadAudioQuestion(activity: Alpha15QnAnsStudentActivity, position: Int, holder: ViewHolder) {

            val place_file_url= "${getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath}" +
                    "${File.separator}audio${File.separator}${qnAnswerList[position].qn_url.split("/").last()}"

            holder.audioSeekbar_question.setOnSeekBarChangeListener(AudioQuestionSeekListener(activity, place_file_url, holder))


            holder.play_pause_view_question.setOnClickListener{

                if (activity.mediaPlayer != null){
                    // Identity comparison: it matches only when playingposition is the very string
                    // this call built, which the prepared callback stores; a tap then toggles
                    // pause and play and flips the icon.
                    if (activity.playingposition === place_file_url) {
                        if (activity.mediaPlayer!!.isPlaying) {
                            activity.mediaPlayer!!.pause()
                            holder.play_pause_view_question.change(true)
                        } else {
                            activity.mediaPlayer!!.start()
                            holder.play_pause_view_question.change(false)
                        }

                    }
                    else{

                        // Another clip is loaded, so the old player is torn down and its timer
                        // cancelled before this row's clip is created.
                        activity.mediaPlayer!!.stop()
                        activity.mediaPlayer!!.reset()
                        activity.mediaPlayer!!.release()
                        activity.mediaPlayer = null
                        activity.timer?.cancel()

                        try {
                            // The prepared callback starts playback, records which clip is loaded,
                            // sets the seek bar scale to 0 to 100 and shows the pause icon.
                            activity.mediaPlayer = MediaPlayer.create(activity, Uri.parse(place_file_url))
                            activity.mediaPlayer?.setOnPreparedListener {
                                it.start()
                                activity.playingposition = place_file_url
                                holder.audioSeekbar_question.max = 100
                                holder.play_pause_view_question.change(false)

                            }
                            // At the end of the clip the timer and player are released and the row
                            // goes back to the play icon with the bar at 0, so the next tap takes
                            // the no-player branch.
                            activity.mediaPlayer?.setOnCompletionListener {
                                if (activity.timer != null) {
                                    activity.timer!!.cancel()
                                    activity.timer = null
                                }

                                activity.mediaPlayer!!.stop()
                                activity.mediaPlayer!!.reset()
                                activity.mediaPlayer!!.release()
                                activity.mediaPlayer = null
                                holder.play_pause_view_question.change(true)
                                holder.audioSeekbar_question.progress = 0

                            }
                            // Repeats every 20 ms from now; the timer is kept in activity.timer so
                            // completion, a switch of clip or closeMediaPlayer can cancel it.
                            val timer = Timer()
                            timer.scheduleAtFixedRate(SwitchQuestionTimerTask(activity, holder), 0, 20)
                            activity.timer= timer
                        }
                        catch (e:FileNotFoundException){
                            e.printStackTrace()
                        }
                    }
                }
                else{

                    // No clip loaded yet: the same setup as above, with PlayQuestionTimerTask as
                    // the repeating task.
                    try {

                        activity.mediaPlayer = MediaPlayer.create(activity, Uri.parse(place_file_url))
                        activity.mediaPlayer?.setOnPreparedListener {
                            it.start()
                            activity.playingposition = place_file_url
                            holder.audioSeekbar_question.max = 100
                            holder.play_pause_view_question.change(false)

                        }
                        activity.mediaPlayer?.setOnCompletionListener {
                            if (activity.timer != null) {
                                activity.timer!!.cancel()
                                activity.timer = null
                            }

                            activity.mediaPlayer!!.stop()
                            activity.mediaPlayer!!.reset()
                            activity.mediaPlayer!!.release()
                            activity.mediaPlayer = null
                            holder.play_pause_view_question.change(true)
                            holder.audioSeekbar_question.progress = 0

                        }
                        val timer = Timer()
                        timer.scheduleAtFixedRate(PlayQuestionTimerTask(activity, holder), 0, 20)
                        activity.timer= timer
                    }
                    catch (e:FileNotFoundException){
                        e.printStackTrace()
                    }
                }
            }

            // Fires the new listener once, so the tap that found the file on disk, or the path
            // that follows a download, also starts playback.
            holder.play_pause_view_question.performClick()
        }

        /**
         * Answer counterpart of loadAudioQuestion, using the answer URL, the answer seek bar and
         * play button, and the answer timer tasks.
         */
        internal fun loadAudioAnswer(activity: Alpha15QnAnsStudentActivity, position: Int, holder: ViewHolder) {

            val place_file_url= "${getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath}" +
                    "${File.separator}audio${File.separator}${qnAnswerList[position].ans_url.split("/").last()}"

            holder.audioSeekbar_answer.setOnSeekBarChangeListener(AnswerSeekBarListener(activity, place_file_url, holder))


            holder.play_pause_view_answer.setOnClickListener{

                // Same three cases as for the question: toggle the loaded clip, switch from
                // another clip, or start with no player.
                if (activity.mediaPlayer != null){
                    if (activity.playingposition === place_file_url) {
                        if (activity.mediaPlayer!!.isPlaying) {
                            activity.mediaPlayer!!.pause()
                            holder.play_pause_view_answer.change(true)
                        } else {
                            activity.mediaPlayer!!.start()
                            holder.play_pause_view_answer.change(false)
                        }

                    }
                    else{

                        activity.mediaPlayer!!.stop()
                        activity.mediaPlayer!!.reset()
                        activity.mediaPlayer!!.release()
                        activity.mediaPlayer = null
                        activity.timer?.cancel()

                        try {
                            activity.mediaPlayer = MediaPlayer.create(activity, Uri.parse(place_file_url))
                            activity.mediaPlayer?.setOnPreparedListener {
                                it.start()
                                activity.playingposition = place_file_url
                                holder.audioSeekbar_answer.max = 100
                                holder.play_pause_view_answer.change(false)

                            }
                            activity.mediaPlayer?.setOnCompletionListener {
                                if (activity.timer != null) {
                                    activity.timer!!.cancel()
                                    activity.timer = null
                                }

                                activity.mediaPlayer!!.stop()
                                activity.mediaPlayer!!.reset()
                                activity.mediaPlayer!!.release()
                                activity.mediaPlayer = null
                                holder.play_pause_view_answer.change(true)
                                holder.audioSeekbar_answer.progress = 0

                            }
                            val timer = Timer()
                            // Same 20 ms period, with SwitchAnswerTimerTask as the repeating task.
                            timer.scheduleAtFixedRate(SwitchAnswerTimerTask(activity, holder), 0, 20)
                            activity.timer= timer
                        }
                        catch (e:FileNotFoundException){
                            e.printStackTrace()
                        }
                    }
                }
                else{

                    try {

                        activity.mediaPlayer = MediaPlayer.create(activity, Uri.parse(place_file_url))
                        activity.mediaPlayer?.setOnPreparedListener {
                            it.start()
                            activity.playingposition = place_file_url
                            holder.audioSeekbar_answer.max = 100
                            holder.play_pause_view_answer.change(false)

                        }
                        activity.mediaPlayer?.setOnCompletionListener {
                            if (activity.timer != null) {
                                activity.timer!!.cancel()
                                activity.timer = null
                            }

                            activity.mediaPlayer!!.stop()
                            activity.mediaPlayer!!.reset()
                            activity.mediaPlayer!!.release()
                            activity.mediaPlayer = null
                            holder.play_pause_view_answer.change(true)
                            holder.audioSeekbar_answer.progress = 0

                        }
                        val timer = Timer()
                        timer.scheduleAtFixedRate(PlayAnswerTimerTask(activity, holder), 0, 20)
                        activity.timer= timer
                    }
                    catch (e:FileNotFoundException){
                        e.printStackTrace()
                    }
                }
            }


            holder.play_pause_view_answer.performClick()
        }

        /**
         * Reads the field at call time, so the count follows the list swapped in by
         * GetAllQnAnswerList.
         */
        override fun getItemCount(): Int {
            return qnAnswerList.size
        }

        /**
         * Looks up the row's views once; question and answer each have a text view and an audio
         * panel with seek bar, play control and spinner, and onBindViewHolder shows only one of
         * each pair per item.
         */
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

            var qnTextView:TextView= v.findViewById(R.id.textView_question)
            var anwerTextView:TextView= v.findViewById(R.id.textView_answer)

            var questionLayout:LinearLayout= v.findViewById(R.id.questionLayout)
            var audioSeekbar_question: SeekBar = v.findViewById(R.id.audioSeekbar_question)
            var play_pause_view_question: PlayPauseView =
                v.findViewById(R.id.play_pause_view_question)
            var progressBar_question: ProgressBar = v.findViewById(R.id.progressBar_question)

            var textViewSlNo: TextView = v.findViewById(R.id.textViewSlNo)

            var answerLayout:LinearLayout= v.findViewById(R.id.answerLayout)
            var audioSeekbar_answer: SeekBar = v.findViewById(R.id.audioSeekbar_answer)
            var play_pause_view_answer: PlayPauseView =
                v.findViewById(R.id.play_pause_view_answer)
            var progressBar_answer: ProgressBar = v.findViewById(R.id.progressBar_answer)

        }

    }

}
