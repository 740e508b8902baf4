/*
 * Robolectric tests that drive the student screens against the backend reached through
 * TestSupport, checking what each screen shows and which intents and dialogs it produces. A test
 * first signs a student in with TestSupport.student or signIn, then seeds data with api and upload
 * calls. It opens each activity from the intent the previous screen started, waits for rows to
 * load, and presses views or sends touches. The helpers at the bottom build session pairs, submit
 * and answer questions, page through notifications and synthesise touch events. The only state the
 * tests share is `stamp`, which marks the rows each run creates.
 */
package com.garvitro

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvitro.TestSupport.click
import com.garvitro.TestSupport.row
import com.garvitro.TestSupport.rows
import com.garvitro.TestSupport.text
import com.garvitro.TestSupport.view
import com.garvitro.TestSupport.waitForRow
import com.garvitro.utils.Constants
import com.garvitro.utils.UniqueID
import com.garvitro.views.Alpha02LoginCommonActivity
import com.garvitro.views.Alpha08DashboardStudentActivity
import com.garvitro.views.Alpha09SubjectsStudentActivity
import com.garvitro.views.Alpha13VideoListActivity
import com.garvitro.views.Alpha13YoutubePlayerActivity
import com.garvitro.views.Alpha14StudyMatListActivity
import com.garvitro.views.Alpha14ViewDocumentActivity
import com.garvitro.views.Alpha15QnAnsStudentActivity
import com.garvitro.views.Alpha17NotificationListActivity
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.ohoussein.playpause.PlayPauseView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Timer

@RunWith(RobolectricTestRunner::class)
class StudentJobsTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own stamp. It is appended
     * to titles and question texts so that waitForRow finds this run's row among rows left on the
     * backend by earlier runs.
     */
    private val stamp = System.nanoTime().toString()

    /**
     * Runs before every test: permissions are granted up front and Picasso is started before any
     * activity is built.
     */
    @Before
    fun setUp() {
        TestSupport.grantPermissions()
        TestSupport.startPicasso()
    }

    @Test
    fun dashboardShowsTheUnreadDotAndBindsThisDevice() {
        // The signed-in student's JSON, whose id and token feed session and device.
        val me = TestSupport.student()
        // Creates an unread QN_ANSWERED notification, which is what makes the dashboard's countTV
        // dot visible.
        answered(me, "Is a cell alive? $stamp")
        val dashboard = TestSupport.start(Alpha08DashboardStudentActivity::class.java)
        val dot = dashboard.get().view<View>(R.id.countTV)
        TestSupport.waitFor("the unread dot") { dot.visibility == View.VISIBLE }
        // Listing every page marks the notifications read; the dot is expected to go only after
        // the dashboard is paused and resumed.
        readAll(me)
        dashboard.pause().resume()
        TestSupport.waitFor("the dot to go") { dot.visibility == View.GONE }

        // Starting the dashboard binds the account to this device's id, so checking the same id
        // succeeds and checking any other id fails.
        assertTrue(device(me, UniqueID.getDeviceUniqueID()).getBoolean("status"))
        assertFalse(device(me, "another-device").getBoolean("status"))
        // Neither the binding nor the refresh may raise a dialog.
        assertNull(TestSupport.dialogText())
    }

    @Test
    fun aStudentLockedToAnotherDeviceIsSignedOut() {
        // student2 is bound to a foreign id before the dashboard runs, so the dashboard's own
        // device check fails.
        val me = TestSupport.signIn("student2", "student456")
        device(me, "another-device")
        val dashboard = TestSupport.start(Alpha08DashboardStudentActivity::class.java).get()
        TestSupport.waitFor("the lock alert") { TestSupport.dialogText() != null }
        // The login flag must already be cleared while the alert is still open, before the user
        // answers it.
        assertFalse(TestSupport.prefs().getBoolean(Constants.PREFS_IS_LOGIN, false))
        TestSupport.answerDialog("Your account is locked to another device. Contact Admin for support")
        // Answering the alert starts the login screen and finishes the dashboard.
        assertEquals(Alpha02LoginCommonActivity::class.java.name, TestSupport.nextStarted(dashboard)!!.component!!.className)
        assertTrue(dashboard.isFinishing)
    }

    @Test
    fun videoClassesListSubjectsThenVideosThenOpenThePlayer() {
        TestSupport.student()
        // Dashboard Videos card, then Mathematics; the intent the subject screen started is opened
        // as the video list.
        val videos = open<Alpha13VideoListActivity>(pickSubject(R.id.cardViewVideos, "Mathematics"))
        // waitForRow returns the position once the name appears in videoList; row returns the
        // bound view at that position.
        val shown = row(videos, waitForRow(videos, "Linear equations") { videos.videoList.map { it.videoName } })
        assertEquals("Linear equations", shown.findViewById<TextView>(R.id.videoTitleTextView).text.toString())
        click(shown)
        val player = TestSupport.nextStarted(videos)!!
        assertEquals(Alpha13YoutubePlayerActivity::class.java.name, player.component!!.className)
        // The player receives the video's id and title as extras.
        assertEquals("kT9wR4bNc1U", player.getStringExtra("video_id"))
        assertEquals("Linear equations", player.getStringExtra("video_title"))
    }

    @Test
    fun studyMaterialsListTheSubjectsMaterialsToView() {
        // A teacher login is needed because the material is uploaded at the backend, not through
        // the student's screens.
        val teacher = login("teacher", "teacher123", true)
        // Uploads a minimal PDF with this run's title to class 10 Mathematics; the response text
        // is the failure message, so a rejected upload shows why.
        TestSupport.upload("api/uploads/submit_study_material_common", "doc_pdf" to "notes.pdf", "%PDF-1.4\n%%EOF\n".toByteArray(),
            *session(teacher), "class" to CLASS_10, "subject" to MATHS, "title" to "Formulas $stamp")
            .also { assertTrue(it.toString(), it.getBoolean("status")) }
        TestSupport.student()
        val materials = pickSubject(R.id.cardViewStudyMaterials, "Mathematics")
        // The subject screen opens the shared ("common") materials of the subject.
        assertEquals("common", materials.getStringExtra("load_data"))
        val list = open<Alpha14StudyMatListActivity>(materials)
        val shown = row(list, waitForRow(list, "Formulas $stamp") { list.studyMatList.map { it.title } })
        // A student gets neither the upload button nor a per-row delete button.
        assertEquals(View.GONE, list.view<View>(R.id.uploadButton).visibility)
        assertEquals(View.GONE, shown.findViewById<View>(R.id.deleteButton).visibility)
        click(shown.findViewById(R.id.viewButton))
        val viewer = TestSupport.nextStarted(list)!!
        assertEquals(Alpha14ViewDocumentActivity::class.java.name, viewer.component!!.className)
        // The viewer is told the title to show, not the stored file name.
        assertEquals("Formulas $stamp", viewer.getStringExtra("file_name"))
    }

    @Test
    fun aDemoAccountSeesDemoSubjectsAndVideosOnly() {
        // The demo account is created fresh for each run, since its username carries the stamp.
        TestSupport.api("api/student/create_demo_account", "name" to "Demo $stamp", "username" to "demo$stamp",
            "mobile" to "9876543210", "password" to "demo123", "classid" to CLASS_10)
        TestSupport.signIn("demo$stamp", "demo123")
        val dashboard = TestSupport.start(Alpha08DashboardStudentActivity::class.java).get()
        // Exam and leaderboard cards are hidden for a demo account.
        assertEquals(View.GONE, dashboard.view<View>(R.id.cardViewExam).visibility)
        assertEquals(View.GONE, dashboard.view<View>(R.id.cardViewLeaderBoard).visibility)
        click(dashboard.view(R.id.cardViewStudyMaterials))
        val subjects = open<Alpha09SubjectsStudentActivity>(TestSupport.nextStarted(dashboard)!!)
        click(row(subjects, waitForRow(subjects, "Mathematics") { subjects.subjectList.map { it.subjectName } }))
        // Only demo subjects are listed, and picking one from the materials card starts nothing.
        assertFalse("Science" in subjects.subjectList.map { it.subjectName })
        assertNull("a demo account opens no study materials", TestSupport.nextStarted(subjects))

        // Because the materials route leads nowhere, the video list is opened directly with the
        // Mathematics id.
        val videos = open<Alpha13VideoListActivity>(Intent().putExtra("subject_id", MATHS))
        waitForRow(videos, "Algebra basics") { videos.videoList.map { it.videoName } }
        // A non-demo video of the same subject must not be listed.
        assertFalse("Linear equations" in videos.videoList.map { it.videoName })
    }

    @Test
    fun aQuestionsAudioDownloadsPlaysPausesAndEndsSafely() {
        val me = TestSupport.student()
        val audio = "question audio $stamp".toByteArray()
        // The audio question is uploaded straight to the backend; the screen only has to list and
        // play it.
        val uploaded = TestSupport.upload("api/uploads/submit_audio_question", "audio" to "q.m4a", audio, *session(me), "video_id" to VIDEO)
        assertTrue(uploaded.toString(), uploaded.getBoolean("status"))
        val url = uploaded.getJSONObject("data").getString("question_url")
        val qa = open<Alpha15QnAnsStudentActivity>(Intent().putExtra("video_id", VIDEO))
        // Rows are matched by their question URL because an audio question has no text.
        val shown = row(qa, waitForRow(qa, url) { qa.qnAnswerList.map { it.qn_url } })
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.questionLayout).visibility)
        // An audio question shows the player layout and hides the text view.
        assertEquals(View.GONE, shown.findViewById<View>(R.id.textView_question).visibility)

        // Where the screen caches downloads: a directory named by the data directory's path inside
        // the external files dir, then audio/ and the URL's last path segment.
        val cached = File(qa.getExternalFilesDir(Environment.getDataDirectory().absolutePath), "audio/" + url.substringAfterLast('/'))
        // The shadow player only accepts a data source it has media info for; the clip is declared
        // 2000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.absolutePath), ShadowMediaPlayer.MediaInfo(2000, 0))
        val play = shown.findViewById<PlayPauseView>(R.id.play_pause_view_question)
        // The first press downloads the clip, then plays it; isPlay is false while the button
        // shows the pause state.
        click(play)
        TestSupport.waitFor("the download and playback") { qa.mediaPlayer?.isPlaying == true && !play.isPlay }
        // The cached file must hold exactly the uploaded bytes.
        assertArrayEquals(audio, cached.readBytes())
        // Second press pauses and third resumes, with the button state and the player kept in step
        // each time.
        click(play)
        assertTrue(play.isPlay)
        assertFalse(qa.mediaPlayer!!.isPlaying)
        click(play)
        assertFalse(play.isPlay)
        assertTrue(qa.mediaPlayer!!.isPlaying)

        // Advancing 3 s passes the 2000 ms end, so completion releases the player, resets the
        // button and sets the seek bar back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(qa.mediaPlayer)
        assertTrue(play.isPlay)
        val bar = shown.findViewById<SeekBar>(R.id.audioSeekbar_question)
        assertEquals(0, bar.progress)
        // A press and release on the seek bar after the clip has ended must not bring a player
        // back.
        touch(bar, MotionEvent.ACTION_DOWN, bar.width / 2f)
        touch(bar, MotionEvent.ACTION_UP, bar.width / 2f)
        assertNull(qa.mediaPlayer)
    }

    @Test
    fun switchingClipsStopsTheLastClipsProgressTimer() {
        val me = TestSupport.student()
        // A question clip from the student, then an answer clip on the same item from the teacher,
        // so the row has two players.
        val asked = TestSupport.upload("api/uploads/submit_audio_question", "audio" to "q.m4a", "question audio $stamp".toByteArray(), *session(me), "video_id" to VIDEO)
            .getJSONObject("data")
        TestSupport.upload("api/uploads/submit_audio_answer", "audio" to "a.m4a", "answer audio $stamp".toByteArray(),
            *session(login("teacher", "teacher123", true)), "item_id" to asked.getString("id"))
        val qa = open<Alpha15QnAnsStudentActivity>(Intent().putExtra("video_id", VIDEO))
        val position = waitForRow(qa, asked.getString("question_url")) { qa.qnAnswerList.map { it.qn_url } }
        // Both clips are declared to the shadow player at the paths the screen caches them to.
        for (url in listOf(qa.qnAnswerList[position].qn_url, qa.qnAnswerList[position].ans_url)) {
            val cached = File(qa.getExternalFilesDir(Environment.getDataDirectory().absolutePath), "audio/" + url.substringAfterLast('/'))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.absolutePath), ShadowMediaPlayer.MediaInfo(2000, 0))
        }
        val shown = row(qa, position)
        val question = shown.findViewById<View>(R.id.play_pause_view_question)
        // Receives accessors for the screen's timer and player and the buttons to press, in the
        // order question, answer, question.
        TestSupport.assertStopsTimer(qa, { qa.timer }, { qa.mediaPlayer }, question, shown.findViewById(R.id.play_pause_view_answer), question)
    }

    @Test
    fun askAQuestionByText() {
        val me = TestSupport.student()
        val qa = open<Alpha15QnAnsStudentActivity>(Intent().putExtra("video_id", VIDEO))
        // Only spaces: no confirmation dialog may open.
        qa.view<EditText>(R.id.qnEditText).setText("   ")
        click(qa.view(R.id.submitButton))
        assertNull("a blank question is not sent", TestSupport.dialogText())

        // Surrounding spaces are trimmed, so the backend stores the text without them.
        qa.view<EditText>(R.id.qnEditText).setText("  What is a cell wall? $stamp ")
        click(qa.view(R.id.submitButton))
        // A confirmation is shown first, then the success message; afterwards the field is
        // cleared.
        TestSupport.answerDialog("Are you sure?")
        TestSupport.answerDialog("Your question submitted successfully!")
        assertEquals("", qa.text(R.id.qnEditText))
        assertTrue(questions(me).any { it.getString("question") == "What is a cell wall? $stamp" && it.getString("question_type") == "text" })
    }

    @Test
    fun askAQuestionByRecordedAudio() {
        val me = TestSupport.student()
        val qa = open<Alpha15QnAnsStudentActivity>(Intent().putExtra("video_id", VIDEO))
        val mic = qa.view<View>(R.id.imageViewAudio)
        // The first DOWN and UP only check permissions; the second DOWN starts recording and hides
        // the submit button.
        touch(mic, MotionEvent.ACTION_DOWN)
        touch(mic, MotionEvent.ACTION_UP)
        touch(mic, MotionEvent.ACTION_DOWN)
        assertEquals(View.GONE, qa.view<View>(R.id.submitButton).visibility)
        val audio = "recorded question $stamp".toByteArray()
        // The recorder writes no file here, so the test puts the bytes into the recorder's output
        // file itself.
        ReflectionHelpers.getField<File>(qa, "mAudioFile").writeBytes(audio)
        // Waiting until the clock reads 0:01 makes the recording long enough to be offered for
        // upload.
        TestSupport.waitFor("a second of recording") { qa.text(R.id.textViewTime) == "0:01" }
        touch(mic, MotionEvent.ACTION_UP)
        TestSupport.answerDialog("Are you sure to upload this recording?")
        TestSupport.answerDialog("Your question submitted successfully!")
        assertEquals(View.VISIBLE, qa.view<View>(R.id.submitButton).visibility)
        assertTrue(questions(me).any {
            // The stored clip is fetched back from BASE_URL plus its relative URL and compared
            // byte for byte.
            it.getString("question_type") == "audio" && URL(Constants.BASE_URL + it.getString("question_url")).readBytes().contentEquals(audio)
        })
    }

    @Test
    fun slidingLeftCancelsARecordingAndTheBinGivesTheFieldBack() {
        TestSupport.student()
        val qa = open<Alpha15QnAnsStudentActivity>(Intent().putExtra("video_id", VIDEO))
        val mic = qa.view<View>(R.id.imageViewAudio)
        touch(mic, MotionEvent.ACTION_DOWN)
        touch(mic, MotionEvent.ACTION_UP)
        // Recording starts with the finger at x 600 and the text field hidden; the moves to 500
        // and then 10 slide far left, which cancels it.
        touch(mic, MotionEvent.ACTION_DOWN, 600f)
        assertEquals(View.GONE, qa.view<View>(R.id.qnEditText).visibility)
        touch(mic, MotionEvent.ACTION_MOVE, 500f)
        touch(mic, MotionEvent.ACTION_MOVE, 10f)
        // Two seconds lets the cancel animation run until the bin shows and the field and button
        // return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, qa.view<View>(R.id.dustin).visibility)
        assertEquals(View.VISIBLE, qa.view<View>(R.id.qnEditText).visibility)
        assertEquals(View.VISIBLE, qa.view<View>(R.id.submitButton).visibility)
        assertNull("a cancelled recording is not offered for upload", TestSupport.dialogText())
    }

    @Test
    fun leavingTheScreenEndsARecordingAndItsTimer() {
        TestSupport.student()
        val screen = TestSupport.start(Alpha15QnAnsStudentActivity::class.java, "video_id" to VIDEO)
        // The mic of the started activity; the controller is kept so the activity can be taken
        // through pause, stop and destroy.
        val mic = screen.get().view<View>(R.id.imageViewAudio)
        touch(mic, MotionEvent.ACTION_DOWN)
        touch(mic, MotionEvent.ACTION_UP)
        touch(mic, MotionEvent.ACTION_DOWN)
        // The timer is read before destroy because the test checks that object afterwards.
        val timer = ReflectionHelpers.getField<Timer>(screen.get(), "audioTimer")
        screen.pause().stop().destroy()
        // After destroy, the shared AudioRecorder instance holds no recorder.
        assertNull("the microphone is let go", ReflectionHelpers.getField(AudioRecorder.getInstance(), "recorder"))
        TestSupport.assertCancelled(timer)
    }

    @Test
    fun notificationsPageOnScrollAndGreyTheReadOnes() {
        val me = TestSupport.signIn("student2", "student456")
        // 21 answered questions for student2, so one batch fills more than the backend's first
        // page.
        repeat(21) { answered(me, "Question $it $stamp") }
        // Fetching page 0 once marks that page read; the question answered after it stays unread.
        TestSupport.api("api/student/get_notification_list", *session(me), "page_no" to "0")
        answered(me, "The newest $stamp")
        val list = Robolectric.buildActivity(Alpha17NotificationListActivity::class.java).setup().get()
        // setup() runs create, start and resume, and the first page loads from there.
        TestSupport.waitFor("the first page") { list.notfnsArrayList.isNotEmpty() }
        val firstPage = list.notfnsArrayList.size
        // The newest notification is black (unread), and the next one is grey because the earlier
        // fetch read it.
        assertEquals("Your question for video CELLS AND TISSUES of SCIENCE answered", message(list, 0).toString())
        assertEquals(Color.BLACK, colour(message(list, 0)))
        assertEquals(Color.GRAY, colour(message(list, 1)))

        // Scrolling to the last loaded row triggers loading of the next page.
        list.view<RecyclerView>(R.id.recycler_view).scrollToPosition(firstPage - 1)
        TestSupport.waitFor("the next page") { list.notfnsArrayList.size > firstPage }
        // The next page starts with the last item of the earlier fetch (grey), then the batch's
        // oldest, which no fetch had listed (black).
        assertEquals(Color.GRAY, colour(message(list, firstPage)))
        assertEquals("the oldest of the batch was never listed", Color.BLACK, colour(message(list, firstPage + 1)))
    }

    /**
     * Copies the intent and points it at T, so an intent captured from another screen launches T
     * with its extras; setup() runs create, start and resume.
     */
    private inline fun <reified T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(T::class.java, Intent(intent).setClass(TestSupport.app, T::class.java)).setup().get()

    /** The dashboard card, then the subject by name: the intent the subject screen starts. */
    private fun pickSubject(card: Int, subject: String): Intent {
        val dashboard = TestSupport.start(Alpha08DashboardStudentActivity::class.java).get()
        click(dashboard.view(card))
        val subjects = open<Alpha09SubjectsStudentActivity>(TestSupport.nextStarted(dashboard)!!)
        click(row(subjects, waitForRow(subjects, subject) { subjects.subjectList.map { it.subjectName } }))
        // The subject screen's started intent, which the caller opens or inspects.
        return TestSupport.nextStarted(subjects)!!
    }

    /**
     * The adapter sets a Spanned message, and its colour is read from that span.
     */
    private fun message(activity: Activity, position: Int) =
        row(activity, position).findViewById<TextView>(R.id.textViewMessage).text as Spanned

    /**
     * single() throws unless the text carries exactly one ForegroundColorSpan.
     */
    private fun colour(text: Spanned) = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single().foregroundColor

    private fun touch(view: View, action: Int, x: Float = 300f) {
        val time = SystemClock.uptimeMillis()
        // Down time and event time are the same instant; y is fixed at 10 and x defaults to 300.
        val event = MotionEvent.obtain(time, time, action, x, 10f, 0)
        view.dispatchTouchEvent(event)
        // The event is recycled after dispatch, and the main looper is idled so work posted by the
        // touch runs before the next assertion.
        event.recycle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The user object sits under the key "0" inside data; the same call serves teachers and
     * students.
     */
    private fun login(username: String, password: String, teacher: Boolean = false): JSONObject =
        TestSupport.api(if (teacher) "api/teacher/login" else "api/student/login", "username" to username, "password" to password)
            .getJSONObject("data").getJSONObject("0")

    /**
     * Spread into api and upload calls as the user_id and token form fields.
     */
    private fun session(user: JSONObject) = arrayOf("user_id" to user.getString("id"), "token" to user.getString("token"))

    /**
     * All questions on VIDEO for this user, as rows.
     */
    private fun questions(user: JSONObject) = rows(TestSupport.api("api/student/get_all_qn_answer_list", *session(user), "video_id" to VIDEO))

    /** The student's question on the video, answered by the teacher: a QN_ANSWERED notification for the student. */
    private fun answered(student: JSONObject, question: String) {
        val asked = TestSupport.api("api/student/submit_question", *session(student), "video_id" to VIDEO, "question" to question)
        // A fresh teacher login is made for each answer; item_id is the id returned by
        // submit_question.
        TestSupport.api("api/teacher/submit_answer", *session(login("teacher", "teacher123", true)),
            "item_id" to asked.getJSONObject("data").getString("id"), "answer" to "Yes.")
    }

    /** Lists every notification page, as the notification screen does, which marks them read. */
    private fun readAll(student: JSONObject) {
        // page_no is an offset, advanced by each page's length: pages of 20, 5 and 0 lead to
        // requests at 0, 20 and 25, and the empty page ends the loop.
        var from = 0
        do {
            val page = TestSupport.api("api/student/get_notification_list", *session(student), "page_no" to "$from")
                .getJSONObject("data").getJSONArray("notifications").length()
            from += page
        } while (page > 0)
    }

    /**
     * Returns the backend's JSON; status tells whether the id matches the account's bound device.
     */
    private fun device(student: JSONObject, id: String) =
        TestSupport.api("api/student/check_unique_id", "user_id" to student.getString("id"), "unique_id" to id)

    /**
     * Backend ids for the class, subject and video the tests use.
     */
    private companion object {
        const val CLASS_10 = "2"
        const val MATHS = "3"
        const val VIDEO = "10"
    }
}
