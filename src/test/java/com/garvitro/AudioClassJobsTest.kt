/*
 * Drives the audio class list screen under Robolectric against the backend reached through
 * TestSupport, checking what students and teachers see and can do. Each test seeds backend state
 * first: upload posts a recording as the teacher, and listed reads the teacher's list back, both
 * signing in afresh through teacherSession. The screen is then started with a video_id extra. row
 * waits until the screen's audioClassList holds the wanted id before fetching its view holder.
 * touch sends gestures to the record button and drains the main looper, so the screen's handlers
 * have run before each assertion.
 */
package com.garvitro

import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.garvitro.TestSupport.view
import com.garvitro.utils.Constants
import com.garvitro.views.Alpha02LoginCommonActivity
import com.garvitro.views.Alpha13YoutubePlayerActivity
import com.garvitro.views.Alpha16AudioClassListActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioClassJobsTest {

    /**
     * Video id shared by the tests that list, play and delete. The recording tests use their own
     * ids, 10 and 11, so the single new row can be found by diffing listed against its snapshot
     * taken before the action.
     */
    private val linearEquations = "9"

    @Before
    fun permissions() {
        TestSupport.grantPermissions()
    }

    @Test
    fun studentOpensAudioClassesFromThePlayer() {
        // Uploaded before anyone opens a screen, so the row already exists at the backend. The
        // returned data object supplies the id, title and filename used below.
        val uploaded = upload(linearEquations, byteArrayOf(1, 2, 3))
        TestSupport.student()
        val player = TestSupport.start(Alpha13YoutubePlayerActivity::class.java,
            "video_id" to "kT9wR4bNc1U", "video_db_id" to linearEquations, "video_title" to "Linear equations").get()
        player.view<CardView>(R.id.audioClassesButton).performClick()
        // nextStarted returns the intent the player launched without running it. The list screen
        // is then built from that same intent, so the forwarded video_id extra is what it actually
        // receives.
        val next = TestSupport.nextStarted(player)!!
        assertEquals(Alpha16AudioClassListActivity::class.java.name, next.component!!.className)
        assertEquals(linearEquations, next.getStringExtra("video_id"))

        val screen = Robolectric.buildActivity(Alpha16AudioClassListActivity::class.java, next).setup().get()
        val row = row(screen, uploaded.getString("id"))
        assertEquals(uploaded.getString("title"), row.textView_name.text.toString())
        // A student sees neither the delete button nor the record layout.
        assertEquals(View.GONE, row.deleteButton.visibility)
        assertEquals(View.GONE, screen.view<View>(R.id.recordLayout).visibility)
    }

    @Test
    fun studentPlaysAnAudioClass() {
        // 3000 varied bytes, each index times 7 wrapped to a byte (index 37 gives 259, stored as
        // 3), so the cached copy can be compared byte for byte with the upload.
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val uploaded = upload(linearEquations, bytes)
        TestSupport.student()
        val controller = TestSupport.start(Alpha16AudioClassListActivity::class.java, "video_id" to linearEquations)
        val screen = controller.get()
        val row = row(screen, uploaded.getString("id"))
        // The path where the screen is expected to cache the download: the external files dir
        // named by the data directory path, then audio/ and the upload's file name without its
        // folder part. ShadowMediaPlayer must have media info registered for a data source before
        // it can prepare it, here as a 60000 ms clip.
        val cached = File(screen.getExternalFilesDir(Environment.getDataDirectory().absolutePath), "audio/" + uploaded.getString("filename").substringAfterLast('/'))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.absolutePath), ShadowMediaPlayer.MediaInfo(60000, 0))

        row.playPauseView.performClick()
        // The first click downloads the file and then starts playback. waitFor polls until the
        // player reports playing.
        TestSupport.waitFor("playback") { screen.mediaPlayer?.isPlaying == true }
        assertArrayEquals(bytes, cached.readBytes())
        assertEquals(View.VISIBLE, row.playPauseView.visibility)
        assertEquals(View.GONE, row.progressBar.visibility)
        // isPlay flips on each click: false while audio plays, and true again once paused.
        assertFalse(row.playPauseView.isPlay)

        row.playPauseView.performClick()
        assertFalse(screen.mediaPlayer!!.isPlaying)
        assertTrue(row.playPauseView.isPlay)
        // Ends the activity's lifecycle in order, so its pause, stop and destroy callbacks run.
        controller.pause().stop().destroy()
    }

    @Test
    fun teacherRecordsAndSubmitsAnAudioClass() {
        TestSupport.teacher()
        val video = "10"
        // Backend ids before recording, used below to isolate the one row this test adds.
        val before = listed(video).keys
        val screen = open(video)
        assertEquals(View.VISIBLE, screen.view<View>(R.id.recordLayout).visibility)

        // Press at x 700 starts recording. The submit button hides until the gesture ends.
        touch(screen, MotionEvent.ACTION_DOWN, 700f)
        assertEquals(View.GONE, screen.submitButton.visibility)
        val pressed = System.currentTimeMillis()
        // Polls real wall time so that the press lasts over a second. The cancel test shows that a
        // quicker release uploads nothing.
        TestSupport.waitFor("a second of recording") { System.currentTimeMillis() - pressed > 1000 }
        touch(screen, MotionEvent.ACTION_UP, 700f)
        // Reads the private mAudioFile by reflection and fills it with 2000 bytes, so the upload
        // has audio content to send.
        val recording = Alpha16AudioClassListActivity::class.java.getDeclaredField("mAudioFile").apply { isAccessible = true }.get(screen) as File
        recording.writeBytes(ByteArray(2000) { 5 })
        // Two dialogs in order: the upload confirmation, then the success notice.
        TestSupport.answerDialog("Are you sure to upload this recording?")
        TestSupport.answerDialog("Your audio class submitted successfully!")

        val added = listed(video).filterKeys { it !in before }
        assertEquals(1, added.size)
        // single() fails unless exactly one entry was added, which the line above already asserts.
        val (id, title) = added.entries.single()
        assertEquals(title, row(screen, id).textView_name.text.toString())
    }

    @Test
    fun teacherCancelsARecordingBySlidingLeftOrReleasingTooSoon() {
        TestSupport.teacher()
        val video = "11"
        val before = listed(video).keys
        val screen = open(video)

        // Down at x 700 shows the mic. A move to x 0 is the slide left that cancels.
        touch(screen, MotionEvent.ACTION_DOWN, 700f)
        assertEquals(View.VISIBLE, screen.imageViewMic.visibility)
        touch(screen, MotionEvent.ACTION_MOVE, 0f)
        // Advances the main looper's clock by 1.5 s, so delayed steps of the cancel run before the
        // toast and views are checked.
        idle(1500)
        assertEquals("canceled", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, screen.dustin.visibility)
        assertEquals(View.INVISIBLE, screen.imageViewMic.visibility)
        assertEquals(View.VISIBLE, screen.submitButton.visibility)

        // Down then an immediate up is a release too soon. Submit comes back, no confirmation
        // dialog appears, and the backend list stays unchanged.
        touch(screen, MotionEvent.ACTION_DOWN, 700f)
        assertEquals(View.GONE, screen.submitButton.visibility)
        touch(screen, MotionEvent.ACTION_UP, 700f)
        assertEquals(View.VISIBLE, screen.submitButton.visibility)
        assertNotEquals("Are you sure to upload this recording?", TestSupport.dialogText())
        assertEquals(before, listed(video).keys)
    }

    @Test
    fun teacherDeletesAnAudioClass() {
        val uploaded = upload(linearEquations, byteArrayOf(9, 9))
        val id = uploaded.getString("id")
        TestSupport.teacher()
        val screen = open(linearEquations)
        row(screen, id).deleteButton.performClick()
        TestSupport.answerDialog("Are you sure ?")
        TestSupport.answerDialog("Audio class deleted successfully!")

        // Checks that the row is gone both from the screen's own list and from the backend.
        assertFalse(screen.audioClassList.any { it.id == id })
        assertFalse(id in listed(linearEquations))
    }

    @Test
    fun anExpiredSessionLeadsToTheLogin() {
        TestSupport.student()
        // Replaces the stored student token so the screen's first request is refused, which leads
        // to the Session expired dialog.
        TestSupport.prefs().edit().putString(Constants.PREFS_STUDENT_TOKEN, "expired").commit()
        val screen = open(linearEquations)
        TestSupport.answerDialog("Session expired")
        assertEquals(Alpha02LoginCommonActivity::class.java.name, TestSupport.nextStarted(screen)!!.component!!.className)
        // Answering the dialog starts the login screen and finishes this one.
        assertTrue(screen.isFinishing)
    }

    private fun open(videoId: String) =
        TestSupport.start(Alpha16AudioClassListActivity::class.java, "video_id" to videoId).get()

    /**
     * Waits for the list to load, then scrolls to the row and idles 100 ms so RecyclerView lays it
     * out. findViewHolderForAdapterPosition returns null for a row that is not laid out, and the
     * cast would then fail.
     */
    private fun row(screen: Alpha16AudioClassListActivity, id: String): Alpha16AudioClassListActivity.AudioClassListAdapter.ViewHolder {
        TestSupport.waitFor("audio class $id listed") { screen.audioClassList.any { it.id == id } }
        val position = screen.audioClassList.indexOfFirst { it.id == id }
        val list = screen.view<RecyclerView>(R.id.recycler_view)
        list.scrollToPosition(position)
        idle(100)
        return list.findViewHolderForAdapterPosition(position) as Alpha16AudioClassListActivity.AudioClassListAdapter.ViewHolder
    }

    private fun touch(screen: Alpha16AudioClassListActivity, action: Int, x: Float) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. The looper
        // is drained so the listener's posted work runs.
        screen.view<View>(R.id.imageViewAudio).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The video's audio classes at the backend, id to title. */
    private fun listed(videoId: String): Map<String, String> {
        // Signs in as the teacher on every call, so the list can be read whoever is signed in on
        // the device.
        val t = teacherSession()
        val data = TestSupport.api("api/teacher/get_teacher_audio_class_list", "user_id" to t.getString("id"),
            "token" to t.getString("token"), "video_id" to videoId).getJSONArray("data")
        // Maps each returned row's id to its title, for example {"12": "Class 1"}. A video with no
        // classes gives an empty map.
        return (0 until data.length()).associate { data.getJSONObject(it).getString("id") to data.getJSONObject(it).getString("title") }
    }

    /** An audio class uploaded as the teacher's device does, for the tests that start from one. */
    private fun upload(videoId: String, audio: ByteArray): JSONObject {
        // Sends the bytes as the audio part named class.m4a with type audio/mp4, together with the
        // teacher's id and token, and returns the reply's data object.
        val t = teacherSession()
        return TestSupport.upload("api/uploads/submit_audio_class", "audio" to "class.m4a", audio, "user_id" to t.getString("id"),
            "token" to t.getString("token"), "video_id" to videoId, "type" to "audio/mp4").getJSONObject("data")
    }

    /**
     * The login reply nests the user as an object under the key "0" inside data, not as an array
     * element.
     */
    private fun teacherSession() = TestSupport.api("api/teacher/login", "username" to "teacher", "password" to "teacher123")
        .getJSONObject("data").getJSONObject("0")
}
