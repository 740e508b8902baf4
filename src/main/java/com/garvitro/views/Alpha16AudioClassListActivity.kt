/*
 * onCreate reads video_id, attaches the adapter and starts GetAudioClassesList, which replaces
 * audioClassList and refreshes the rows. Rows play through loadAudioClass and startPlayer, which
 * share one MediaPlayer, its Timer and playingposition held on the activity; closeMediaPlayer is
 * where player and timer are torn down. Recording is driven by the mic's touch listener:
 * startRecord on press, then stopRecording on release, drag or cancel. After that comes either
 * SubmitAudioClass once the upload is confirmed or the dustin animation in delete. Every request
 * runs on AsyncTaskCoroutine and stores its spinner in dialog.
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
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvitro.R
import com.garvitro.model.AudioClass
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
import java.net.URLEncoder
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
 * Lists the audio classes of one video (extra video_id, the video's database id) and plays them.
 * A teacher can also delete one, and record a new one by holding the mic: release to stop and
 * upload it, slide left to throw it in the bin.
 */
class Alpha16AudioClassListActivity : AppCompatActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var sessionManager: SessionManager
    private lateinit var permissionManager: PermissionManager
    private lateinit var main_layout: LinearLayout
    private lateinit var action_back: ImageView
    private lateinit var no_data_text_view: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var recordLayout: View
    private lateinit var imageViewAudio: ImageView
    /**
     * The spinner of the running request. Each task overwrites it in onPreExecute and dismisses it
     * in onPostExecute, so overlapping requests leave only the latest spinner tracked.
     */
    private var dialog: Dialog? = null
    /**
     * Empty until onCreate reads the extra; if it is still empty then, onCreate finishes the
     * screen.
     */
    private var videoID = ""
    /**
     * A fetch assigns a new list instead of clearing this one. The adapter always reads it through
     * the activity, so it sees the replacement.
     */
    var audioClassList: ArrayList<AudioClass> = ArrayList()
    lateinit var viewAdapter: RecyclerView.Adapter<*>

    /**
     * One player and one progress timer are shared by all rows. playingposition is the cached
     * file the player was started with, compared by identity with the row's path.
     */
    var mediaPlayer: MediaPlayer? = null
    var timer: Timer? = null
    var playingposition: String? = null

    lateinit var imageViewMic: ImageView
    lateinit var dustin: ImageView
    lateinit var dustin_cover: ImageView
    lateinit var submitButton: Button
    var dp: Float = 0f
    /**
     * mAudioFile is the recording in progress or awaiting upload. SubmitAudioClass reads it, and
     * the next press replaces it.
     */
    private var mAudioRecorder: AudioRecorder? = null
    private var mAudioFile: File? = null
    /**
     * The press time in milliseconds, which stopRecording uses to require at least one second of
     * recording.
     */
    private var time: Long = 0
    /**
     * True from startRecord until stopRecording. MOVE, UP and CANCEL act only while it is set, so
     * a press where startRecord returned early is ignored.
     */
    private var isRecording = false
    /**
     * True during the bin animation; touches on the record button are ignored.
     */
    private var isDeleting = false
    /**
     * firstX is the raw x of the press, and cancelOffset is the leftward drag in pixels that
     * cancels the recording.
     */
    private var firstX = 0f
    private var cancelOffset = 0f

    /**
     * These request codes are passed to requestPermissions. Only MY_PERMISSIONS_REQUEST_STORAGE is
     * handled in onRequestPermissionsResult; the other three results are picked up by the next
     * press, which checks again.
     */
    private val MY_PERMISSIONS_REQUEST_STORAGE = 98
    private val REQUEST_AUDIO_RECORD = 13
    private val WRITE_EXTERNAL_STORAGE = 14
    private val READ_EXTERNAL_STORAGE = 15

    /**
     * The lint warning is suppressed because the mic's touch listener never calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_class_list)
        supportActionBar?.hide()
        main_layout = findViewById(R.id.main_layout)
        action_back = findViewById(R.id.action_back)
        no_data_text_view = findViewById(R.id.no_data_text_view)
        recordLayout = findViewById(R.id.recordLayout)
        imageViewAudio = findViewById(R.id.imageViewAudio)
        imageViewMic = findViewById(R.id.imageViewMic)
        dustin = findViewById(R.id.dustin)
        dustin_cover = findViewById(R.id.dustin_cover)
        submitButton = findViewById(R.id.submitButton)
        action_back.setOnClickListener { finish() }

        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        sessionManager = SessionManager(this)
        permissionManager = PermissionManager(this)
        // Pixels per dp, used to size the bin animation.
        dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
        // A missing extra becomes an empty string, and the check below then finishes the screen.
        videoID = intent.getStringExtra("video_id") ?: ""

        // The adapter is attached before any data arrives, so the list shows no rows until the
        // fetch returns.
        viewAdapter = AudioClassListAdapter(this)
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@Alpha16AudioClassListActivity)
            adapter = viewAdapter
        }
        // finish() only schedules the close; the rest of onCreate still runs.
        if (videoID.isEmpty()) {
            finish()
        } else if (ConnectionDetector.isConnected(this)) {
            GetAudioClassesList().execute()
        } else {
            // Offline, nothing refetches the list later; reopening the screen is what tries again.
            ConnectionDetector.errorSnackbar(main_layout)
        }

        // Only teachers record audio classes.
        recordLayout.visibility = if (isTeacher()) View.VISIBLE else View.GONE
        // The button only explains the gesture; uploads start from releasing the mic.
        submitButton.setOnClickListener {
            Snackbar.make(main_layout, "Hold the mic to record, release to upload, slide left to cancel", Snackbar.LENGTH_LONG)
                .setAction("Ok") {}.show()
        }
        imageViewAudio.setOnTouchListener { _, event ->
            // The permission flags are read from sessionManager. A press while one is missing
            // runs the checks, which store the flags again, and records only if all are granted.
            if (event.action == MotionEvent.ACTION_DOWN && !canRecord()) {
                askForRecordingPermission()
            }
            // While isDeleting is set every action is ignored, so a press during the dustin
            // animation neither starts nor stops a recording.
            if (canRecord() && !isDeleting) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // With the button at x = 700 px, a leftward drag past 250 px cancels.
                        firstX = event.rawX
                        cancelOffset = imageViewAudio.x / 2.8f
                        startRecord()
                    }
                    MotionEvent.ACTION_MOVE -> if (isRecording) {
                        // Drag distance since the press, negative when moving left.
                        val x = event.rawX - firstX
                        if (x < -cancelOffset) {
                            stopRecording(true)
                        } else {
                            // The button follows leftward drags only; a rightward move keeps it at
                            // its starting place.
                            imageViewAudio.translationX = if (x < 0) x else 0f
                        }
                    }
                    MotionEvent.ACTION_UP -> if (isRecording) stopRecording(false)
                    // A cancel, such as a parent taking over the gesture, is handled like sliding
                    // into the bin.
                    MotionEvent.ACTION_CANCEL -> if (isRecording) stopRecording(true)
                }
            }
            // Returning true keeps later events of the gesture coming to this listener, and it
            // also means the view's own click handling never runs.
            true
        }
    }

    /**
     * With no stored account type, the user counts as a student.
     */
    private fun isTeacher() = sharedPreferences.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.TEACHER

    /**
     * All three stored flags must be true. They change only when askForRecordingPermission runs,
     * not when the system grants or revokes a permission.
     */
    private fun canRecord() = sessionManager.isAudioRecordPermissionGranted() && sessionManager.isReadStoragePermission() && sessionManager.isWriteStoragePermissionGranted()

    /**
     * The cached copy of a row's recording: the last segment of its filename in the audio folder
     * under the app's external files directory, where the Q&A screens keep theirs.
     */
    private fun audioClassFile(position: Int) = File(getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + File.separator + "audio",
        audioClassList[position].filename.split("/").last())

    /**
     * Stops the progress timer before the player is released, so no tick reads a released player.
     */
    private fun closeMediaPlayer() {
        timer?.cancel()
        timer = null
        // Setting the field to null tells loadAudioClass that no player is active, so the next tap
        // creates a new one.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onDestroy() {
        // Playback stops with the screen, because the player and its timer belong to the activity.
        closeMediaPlayer()
        super.onDestroy()
    }

    private fun startRecord() {
        // Recordings go to a "recording" folder under the app's external files directory. If the
        // folder cannot be created, nothing is recorded.
        val fileDir = File(getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + File.separator + "recording")
        if (!fileDir.exists() && !fileDir.mkdirs()) {
            return
        }
        mAudioRecorder = AudioRecorder.getInstance()
        // The name joins "AIMS", the stored token and the current time, so each press writes a new
        // file.
        mAudioFile = File(fileDir, "AIMS" + sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN, "")!! + System.currentTimeMillis() + "AUD.m4a")
        // MPEG-4 container with AAC audio, matching the .m4a name.
        mAudioRecorder?.prepareRecord(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, mAudioFile)
        mAudioRecorder?.startRecord()
        // Marks the start of the recording for the one-second check in stopRecording.
        time = System.currentTimeMillis()
        isRecording = true
        // While recording, submitButton is hidden and imageViewMic is shown; stopRecording or the
        // dustin animation restores them.
        submitButton.visibility = View.GONE
        imageViewMic.visibility = View.VISIBLE
        // The held button grows by half with a small overshoot.
        imageViewAudio.animate().scaleX(1.5f).scaleY(1.5f).setDuration(200).setInterpolator(OvershootInterpolator()).start()
    }

    /**
     * A cancelled recording is deleted and thrown in the bin. A released one of 1 s or more is
     * offered for upload; a shorter one is deleted.
     */
    private fun stopRecording(canceled: Boolean) {
        // Cleared first, so a further MOVE or UP during the shrink animation cannot stop the
        // recording twice.
        isRecording = false
        mAudioRecorder?.stopRecord()
        // translationX back to 0 returns the button from wherever a drag left it.
        imageViewAudio.animate().scaleX(1f).scaleY(1f).translationX(0f).setDuration(100).setInterpolator(LinearInterpolator()).start()
        if (canceled) {
            Toast.makeText(this, "canceled", Toast.LENGTH_SHORT).show()
            mAudioFile?.delete()
            delete()
        } else {
            imageViewMic.visibility = View.INVISIBLE
            submitButton.visibility = View.VISIBLE
            // This uses integer division: 999 ms gives 0 and the file is deleted, while 1000 ms
            // gives 1 and the upload alert appears.
            if ((System.currentTimeMillis() - time) / 1000 >= 1) {
                // Yes uploads mAudioFile and No deletes it. Cancelling the alert with Back or an
                // outside tap runs neither, so the file stays on disk and is not uploaded.
                UtilityFunctions.showAlertOnActivity(this, "Are you sure to upload this recording?", "Yes", "No", true, false,
                    { SubmitAudioClass().execute() }, { mAudioFile?.delete() })
            } else {
                mAudioFile?.delete()
            }
        }
    }

    /**
     * The mic flies up and turns over while the bin slides in with its lid open (DustinShowListener
     * shows the bin), then drops back into it; DustinSlideOutListener closes the lid, slides the
     * bin out and shows submitButton again, 1300 ms after the start.
     */
    private fun delete() {
        imageViewMic.visibility = View.VISIBLE
        imageViewMic.rotation = 0f
        // isDeleting and the disabled button lock the mic for 1500 ms from now, so no new
        // recording can start during the animation.
        isDeleting = true
        imageViewAudio.isEnabled = false
        imageViewAudio.postDelayed({
            isDeleting = false
            imageViewAudio.isEnabled = true
        }, 1500)

        // The mic flies up 150 dp (450 px at 3 px per dp), turns half over and grows by 0.6 of its
        // scale in 500 ms.
        imageViewMic.animate().translationY(-dp * 150).rotation(180f).scaleXBy(0.6f).scaleYBy(0.6f).setDuration(500)
            .setInterpolator(DecelerateInterpolator()).setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // The bin starts 40 dp to the left. The delay and lid listener that the last
                    // slide-out left on these animators are cleared.
                    dustin.translationX = -dp * 40
                    dustin_cover.translationX = -dp * 40
                    // The lid slides in with the bin and tilts to -120 degrees, which shows it
                    // open.
                    dustin_cover.animate().translationX(0f).rotation(-120f).setDuration(350).setStartDelay(0)
                        .setInterpolator(DecelerateInterpolator()).setListener(null).start()
                    dustin.animate().translationX(0f).setDuration(350).setStartDelay(0).setInterpolator(DecelerateInterpolator())
                        .setListener(DustinShowListener(this@Alpha16AudioClassListActivity)).start()
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The mic drops back to its resting place and size in 350 ms, ending 850 ms
                    // after the start of the animation.
                    imageViewMic.animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(350).setInterpolator(LinearInterpolator())
                        .setListener(DustinSlideOutListener(this@Alpha16AudioClassListActivity)).start()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            }).start()
    }

    /**
     * Each permission is checked on its own and its result stored in sessionManager.
     */
    private fun askForRecordingPermission() {
        // All three checks run in one call, one after another, and each may show its own alert or
        // request.
        checkRecordingPermission(Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO_RECORD, R.string.audio_permission_required, AudioRationalNoOp) { sessionManager.setAudioPermission(it) }
        checkRecordingPermission(Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, R.string.read_storage_permission_required, ReadStorageRationalNoOp) { sessionManager.setReadStoragePermission(it) }
        checkRecordingPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, R.string.write_storage_permission_required, WriteStorageRationalNoOp) { sessionManager.setWriteStoragePermission(it) }
    }

    /**
     * Requests the permission, explains it first when it was denied before, or offers the app's
     * settings page when it was denied for good.
     */
    private fun checkRecordingPermission(permission: String, requestCode: Int, message: Int, rationalCancel: () -> Unit, store: (Boolean) -> Unit) {
        permissionManager.checkPermission(this, permission, object : PermissionManager.PermissionAskListener {
            override fun onNeedPermission() {
                // false is stored before asking because the answer arrives later; the next press
                // checks again and stores true once the permission is granted.
                store(false)
                ActivityCompat.requestPermissions(this@Alpha16AudioClassListActivity, arrayOf(permission), requestCode)
            }

            override fun onPermissionPreviouslyDenied() {
                store(false)
                // OK asks again and Cancel runs rationalCancel. The alert shows the error icon and
                // can be cancelled.
                UtilityFunctions.showAlertOnActivity(this@Alpha16AudioClassListActivity, getString(message), getString(R.string.ok), getString(R.string.cancel), true, true,
                    { ActivityCompat.requestPermissions(this@Alpha16AudioClassListActivity, arrayOf(permission), requestCode) }, rationalCancel)
            }

            override fun onPermissionPreviouslyDeniedWithNeverAskAgain() {
                store(false)
                // Settings opens this app's details page, and Not now runs DialogSettingsNoOp.
                UtilityFunctions.showAlertOnActivity(this@Alpha16AudioClassListActivity, getString(message), getString(R.string.settings), getString(R.string.not_now), true, true,
                    { goToSettings() }, DialogSettingsNoOp)
            }

            override fun onPermissionGranted() {
                store(true)
            }
        })
    }

    private fun goToSettings() {
        // The package: URI selects this app's page in the system settings.
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Storage asked for by a row's play control: a denial explains why and offers the
        // settings page.
        if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE && (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            UtilityFunctions.showAlertOnActivity(this, getString(R.string.read_storage_permission_required), getString(R.string.ok), getString(R.string.cancel), true, true,
                { goToSettings() }, PermissionsResultNoOp)
        }
    }

    /**
     * Fetches the video's audio classes, from the teacher endpoint for a teacher and the student
     * one otherwise, and replaces the list.
     */
    inner class GetAudioClassesList : AsyncTaskCoroutine<Void, JSONObject>() {
        override fun onPreExecute() {
            super.onPreExecute()
            // The spinner is kept in dialog so onPostExecute can close it.
            dialog = UtilityFunctions.showProgressDialog(this@Alpha16AudioClassListActivity)
        }

        override fun doInBackground(vararg params: Void?): JSONObject? {
            val httpParam = HashMap<String, String>()
            httpParam["user_id"] = sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            httpParam["video_id"] = videoID
            httpParam["token"] = sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            // The role is read on the background thread when the request runs, so the endpoint
            // follows the stored account type at that moment.
            val path = if (isTeacher()) "api/teacher/get_teacher_audio_class_list" else "api/student/get_all_audio_class_list"
            return JsonParser().makeHttpRequest(Constants.BASE_URL + path, "POST", httpParam)
        }

        override fun onPostExecute(result: JSONObject?) {
            dialog?.dismiss()
            // A null result only closes the spinner; no alert is shown and the list stays as it
            // was.
            if (result != null) {
                try {
                    // status true means "data" is an array of {id, title, filename}; otherwise it
                    // holds a reason such as token_expired.
                    if (result.getBoolean("status")) {
                        // A new list replaces the old one, so a refetch does not append
                        // duplicates.
                        audioClassList = ArrayList()
                        val data = result.getJSONArray("data")
                        for (index in 0 until data.length()) {
                            val item = AudioClass()
                            // A missing key throws JSONException, which stops the loop there. The
                            // catch below then skips the visibility and notify steps.
                            item.id = data.getJSONObject(index).getString("id")
                            item.title = data.getJSONObject(index).getString("title")
                            item.filename = data.getJSONObject(index).getString("filename")
                            audioClassList.add(item)
                        }
                        no_data_text_view.visibility = if (audioClassList.isEmpty()) View.VISIBLE else View.GONE
                        viewAdapter.notifyDataSetChanged()
                    } else if (result.getString("data") == "token_expired") {
                        UtilityFunctions.showAlertOnActivity(this@Alpha16AudioClassListActivity, result.getString("message"), "OK", "", false, false,
                            OpenLoginAction(this@Alpha16AudioClassListActivity), GetClassesTokenExpiredCancelNoOp)
                    } else {
                        UtilityFunctions.showAlertOnActivity(this@Alpha16AudioClassListActivity, result.getString("message"), "OK", "", false, true,
                            GetClassesErrorOkNoOp, GetClassesErrorCancelNoOp)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Deletes the audio class at position on the server; the row goes once the success alert is
     * confirmed.
     */
    inner class DeleteAudioClass(val position: Int) : AsyncTaskCoroutine<Void, JSONObject>() {
        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@Alpha16AudioClassListActivity)
        }

        override fun doInBackground(vararg params: Void?): JSONObject? {
            val httpParam = HashMap<String, String>()
            httpParam["user_id"] = sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            // The server id is read from the list entry at position when the request runs on the
            // background thread.
            httpParam["item_id"] = audioClassList[position].id
            httpParam["token"] = sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            return JsonParser().makeHttpRequest(Constants.BASE_URL + "api/teacher/delete_audio_class", "POST", httpParam)
        }

        override fun onPostExecute(result: JSONObject?) {
            dialog?.dismiss()
            if (result != null) {
                try {
                    // The success alert cannot be cancelled and has one button, so OK, which runs
                    // RefreshAudioClassList, is the only way to close it.
                    if (result.getBoolean("status")) {
                        UtilityFunctions.showAlertOnActivity(this@Alpha16AudioClassListActivity, "Audio class deleted successfully!", "OK", "", false, false,
                            RefreshAudioClassList(this@Alpha16AudioClassListActivity, this), DeleteSuccessCancelNoOp)
                    } else {
                        // A failure shows the server's message with the error icon. A null
                        // response only closes the spinner.
                        UtilityFunctions.showAlertOnActivity(this@Alpha16AudioClassListActivity, result.getString("message"), "OK", "", false, true,
                            DeleteErrorOkNoOp, DeleteErrorCancelNoOp)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Uploads mAudioFile as multipart form data for this video and returns the raw response text,
     * or null on any failure.
     */
    inner class SubmitAudioClass : AsyncTaskCoroutine<Void, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@Alpha16AudioClassListActivity)
        }

        override fun doInBackground(vararg params: Void?): String? {
            try {
                // If no recording exists, !! throws here; the catch below turns that into a null
                // result and the failure alert.
                val file = mAudioFile!!
                // The path is URL-encoded only to derive the MIME type from its extension.
                val type = UtilityFunctions.getMimeType(URLEncoder.encode(file.toURI().toURL().path, "UTF-8"))!!
                // The form carries the MIME type, the file under the field name audio, and the
                // user_id, video_id and token fields.
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("type", type)
                    .addFormDataPart("audio", file.name, RequestBody.create(MediaType.parse(type), file))
                    .addFormDataPart("user_id", sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID, "")!!)
                    .addFormDataPart("video_id", videoID)
                    .addFormDataPart("token", sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN, "")!!)
                    .build()
                // The body is wrapped so that RequestBodyProgressListener hears of upload
                // progress.
                val request = Request.Builder().url(Constants.BASE_URL + "api/uploads/submit_audio_class")
                    .post(ProgressHelper.withProgress(body, RequestBodyProgressListener())).build()
                // Five-minute timeouts leave room for long recordings; a failed upload is not
                // sent again on its own.
                val client = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .retryOnConnectionFailure(false)
                    .build()
                // The response text is returned whatever the HTTP status; only a thrown exception
                // or a missing body gives null.
                return client.newCall(request).execute().body()?.string()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            dialog?.dismiss()
            if (result != null) {
                try {
                    // Text that is not JSON throws here and is caught, so the spinner closes with
                    // no alert.
                    val json = JSONObject(result)
                    // Success, an expired token and other failures follow the same three branches
                    // as the list fetch, but here success leads to ReloadAudioClassesAction.
                    if (json.getBoolean("status")) {
                        // The list is fetched again so that it shows the new entry.
                        UtilityFunctions.showAlertOnActivity(this@Alpha16AudioClassListActivity, "Your audio class submitted successfully!", "OK", "", false, false,
                            ReloadAudioClassesAction(this@Alpha16AudioClassListActivity), SubmitAudioClassSuccessCancelNoOp)
                    } else if (json.getString("data") == "token_expired") {
                        UtilityFunctions.showAlertOnActivity(this@Alpha16AudioClassListActivity, json.getString("message"), "OK", "", false, false,
                            SubmitAudioClassLoginRedirect(this@Alpha16AudioClassListActivity), SubmitAudioClassTokenExpiredCancelNoOp)
                    } else {
                        UtilityFunctions.showAlertOnActivity(this@Alpha16AudioClassListActivity, json.getString("message"), "OK", "", false, true,
                            SubmitAudioClassErrorOkNoOp, SubmitAudioClassErrorCancelNoOp)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else UtilityFunctions.showAlertOnActivity(this@Alpha16AudioClassListActivity, "Your audio class could not be submitted. Check your connection and try again.", "OK", "", false, true,
                SubmitAudioClassErrorOkNoOp, SubmitAudioClassErrorCancelNoOp)
        }
    }

    /**
     * Each row shows its number and title, and a play control that downloads the recording once
     * into the audio cache and then plays it. Delete is shown to teachers only.
     */
    class AudioClassListAdapter(private val activity: Alpha16AudioClassListActivity) : RecyclerView.Adapter<AudioClassListAdapter.ViewHolder>() {

        /**
         * Looks up every row view once, when the holder is created.
         */
        class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var textViewSlNo: TextView = v.findViewById(R.id.textViewSlNo)
            var textView_name: TextView = v.findViewById(R.id.textView_name)
            var deleteButton: Button = v.findViewById(R.id.deleteButton)
            var playPauseView: PlayPauseView = v.findViewById(R.id.playPauseView)
            var progressBar: ProgressBar = v.findViewById(R.id.progressBar)
            var audioSeekbar: SeekBar = v.findViewById(R.id.audioSeekbar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_audio_class, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Holders are never recycled, so each keeps the listeners and playback state of its
            // row.
            holder.setIsRecyclable(false)
            // Rows are numbered from 1.
            holder.textViewSlNo.text = (position + 1).toString()
            holder.textView_name.text = activity.audioClassList[position].title
            // The role is read at every bind, so it follows the stored account type.
            holder.deleteButton.visibility = if (activity.isTeacher()) View.VISIBLE else View.GONE
            holder.deleteButton.setOnClickListener {
                // The confirm alert passes the bound position to DeleteAudioClassAction. No does
                // nothing, and the alert can also be cancelled.
                UtilityFunctions.showAlertOnActivity(activity, "Are you sure ?", "Yes", "No", true, false,
                    DeleteAudioClassAction(activity, position), DeleteDeclineNoOp)
            }
            holder.playPauseView.setOnClickListener {
                // The request is made only when both storage permissions are missing; with either
                // one granted, the row goes on to play.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        activity.MY_PERMISSIONS_REQUEST_STORAGE)
                } else {
                    // A cached file plays at once; otherwise it is downloaded first, with the
                    // progress bar in place of the play control.
                    val audioFile = activity.audioClassFile(position)
                    if (audioFile.exists()) {
                        loadAudioClass(activity, position, holder)
                    } else if (audioFile.parentFile!!.exists() || audioFile.parentFile!!.mkdirs()) {
                        holder.playPauseView.visibility = View.GONE
                        // The play control stays hidden while AudioDownloadTask, which receives
                        // the holder and the target file, does its work.
                        AudioDownloadTask(holder, activity, position, audioFile).execute()
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            // Reads the current list on each call, so a replaced list is picked up after
            // notifyDataSetChanged.
            return activity.audioClassList.size
        }

        companion object {
            /**
             * Wires the row's seek bar and play control to its cached file, then starts playback.
             */
            fun loadAudioClass(activity: Alpha16AudioClassListActivity, position: Int, holder: ViewHolder) {
                // This one String instance goes to the seek listener and to playingposition.
                val place_file_url = activity.audioClassFile(position).absolutePath
                // A maximum of 100 makes the seek bar's progress a percentage of the recording.
                holder.audioSeekbar.max = 100
                holder.audioSeekbar.setOnSeekBarChangeListener(AudioSeekBarListener(activity, place_file_url, holder))
                // This replaces the click listener set in onBindViewHolder, so later taps toggle
                // playback instead of checking permissions and downloading.
                holder.playPauseView.setOnClickListener {
                    val player = activity.mediaPlayer
                    // Only the String created in this call matches. Once loadAudioClass runs again
                    // for this row, the old player counts as another row's and is replaced.
                    if (player != null && activity.playingposition === place_file_url) {
                        if (player.isPlaying) {
                            player.pause()
                            holder.playPauseView.change(true)
                        } else {
                            player.start()
                            holder.playPauseView.change(false)
                        }
                    } else if (player != null) {
                        // Another row's recording is released before this one starts.
                        activity.closeMediaPlayer()
                        startPlayer(activity, place_file_url, holder, AudioClassSwitchProgressTask(activity, holder))
                    } else {
                        startPlayer(activity, place_file_url, holder, AudioClassStartProgressTask(activity, holder))
                    }
                }
                // Clicked here so that playback starts as soon as the listeners are installed.
                holder.playPauseView.performClick()
            }

            /**
             * The player and timer are stored on the activity so that closeMediaPlayer can release
             * and cancel them. progressTask runs on the Timer's own thread, not the main thread.
             */
            private fun startPlayer(activity: Alpha16AudioClassListActivity, place_file_url: String, holder: ViewHolder, progressTask: TimerTask) {
                // MediaPlayer.create returns null when the file cannot be opened.
                activity.mediaPlayer = MediaPlayer.create(activity, Uri.parse(place_file_url))
                // When create returned null, these ?. calls set no listeners, but the timer below
                // is scheduled either way.
                activity.mediaPlayer?.setOnPreparedListener {
                    it.start()
                    activity.playingposition = place_file_url
                    holder.playPauseView.change(false)
                }
                activity.mediaPlayer?.setOnCompletionListener {
                    // On completion the player is released and the row goes back to the start,
                    // with its play control reset and the seek bar at 0.
                    activity.closeMediaPlayer()
                    holder.playPauseView.change(true)
                    holder.audioSeekbar.progress = 0
                }
                // The played share is copied onto the seek bar every 20 ms.
                activity.timer = Timer().apply { scheduleAtFixedRate(progressTask, 0, 20) }
            }
        }
    }
}
