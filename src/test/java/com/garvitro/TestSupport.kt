package com.garvitro

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertThrows
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.Timer
import kotlin.concurrent.timerTask

/**
 * Shared steps of the job tests. The app's tasks do their HTTP work on a background thread
 * and post the result to the main looper, which a test runs with waitFor until the screen
 * shows what it waits for. The backend stand-in (stubs/server) is started by the build.
 */
object TestSupport {

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)

    /** Starts Picasso's content provider (from its library manifest), as a device does at app start and Robolectric does not. */
    fun startPicasso() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java, app.packageName + ".com.squareup.picasso")
    }

    /** Runs the main looper until [done] holds, while background tasks finish. */
    fun waitFor(what: String, timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** A request to the stand-in through the app's own JsonParser, waiting for it to be up. */
    fun api(path: String, vararg params: Pair<String, String>): JSONObject {
        val end = System.currentTimeMillis() + 30000
        while (true) {
            JsonParser().makeHttpRequest(Constants.BASE_URL + path, "POST", hashMapOf(*params))?.let { return it }
            if (System.currentTimeMillis() > end) fail("backend stand-in not reachable at ${Constants.BASE_URL}")
            Thread.sleep(200)
        }
    }

    /** A multipart post to the stand-in such as the app's uploads make: the [file] part (field to file name) and [fields]. */
    fun upload(path: String, file: Pair<String, String>, bytes: ByteArray, vararg fields: Pair<String, String>): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(file.first, file.second, RequestBody.create(MediaType.parse("application/octet-stream"), bytes))
        fields.forEach { body.addFormDataPart(it.first, it.second) }
        val reply = OkHttpClient().newCall(Request.Builder().url(Constants.BASE_URL + path).post(body.build()).build()).execute()
        return JSONObject(reply.body()!!.string())
    }

    /** The objects of a reply's "data" array. */
    fun rows(reply: JSONObject): List<JSONObject> = reply.getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** Logs in at the stand-in and stores the session as the login screen does. */
    fun signIn(username: String, password: String, teacher: Boolean = false): JSONObject {
        val user = api(if (teacher) "api/teacher/login" else "api/student/login",
            "username" to username, "password" to password).getJSONObject("data").getJSONObject("0")
        prefs().edit()
            .putString(Constants.PREFS_STUDENT_NAME, user.getString("name"))
            .putString(Constants.PREFS_STUDENT_USER_ID, user.getString("id"))
            .putString(Constants.PREFS_STUDENT_USERNAME, username)
            .putString(Constants.PREFS_STUDENT_TOKEN, user.getString("token"))
            .putInt(Constants.PREFS_ACCOUNT_TYPE, when {
                teacher -> Constants.TEACHER
                user.getBoolean("demo") -> Constants.DEMO
                else -> Constants.STUDENT
            })
            .putBoolean(Constants.PREFS_IS_LOGIN, true)
            .commit()
        return user
    }

    fun student() = signIn("student", "student123")

    fun teacher() = signIn("teacher", "teacher123", teacher = true)

    fun prefs() = app.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

    fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, Any>): ActivityController<T> {
        val intent = Intent(app, cls)
        for ((key, value) in extras) {
            when (value) {
                is String -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is java.io.Serializable -> intent.putExtra(key, value)
            }
        }
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** The activity the given one started last, as an intent, or null. */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    fun dialogText(): String? = dialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Waits for a showing alert whose message contains [text], then taps its positive (or negative) button. */
    fun answerDialog(text: String, positive: Boolean = true) {
        waitFor("dialog '$text'") { dialogText()?.contains(text) == true }
        dialog()!!.getButton(if (positive) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits until [items] holds [text], and returns its position. */
    fun waitForRow(activity: Activity, text: String, items: () -> List<String>): Int {
        waitFor("'$text' in ${activity.javaClass.simpleName}") { text in items() }
        return items().indexOf(text)
    }

    /** The row at [position] of the screen's recycler_view, scrolled into view. */
    fun row(activity: Activity, position: Int): View {
        val list = activity.view<RecyclerView>(R.id.recycler_view)
        list.scrollToPosition(position)
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Plays each of [clips] in turn; a clip taken over by the next one has its progress timer stopped. */
    fun assertStopsTimer(activity: Activity, timer: () -> Timer?, player: () -> MediaPlayer?, vararg clips: View) {
        var last: Timer? = null
        for (clip in clips) {
            clip.performClick()
            waitFor("${activity.javaClass.simpleName} to play the next clip") { timer() !== last && player()?.isPlaying == true }
            last?.let { assertCancelled(it) }
            last = timer()
        }
    }

    fun assertCancelled(timer: Timer) {
        assertThrows("the timer is cancelled", IllegalStateException::class.java) { timer.schedule(timerTask {}, 60000) }
    }

    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <V : View> Activity.view(id: Int): V = findViewById(id)

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
}
