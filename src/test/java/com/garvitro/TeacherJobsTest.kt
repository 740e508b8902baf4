/*
 * Robolectric tests that walk the teacher's screens against the backend: dashboard to class,
 * subject, video or materials lists, answering students' questions by text or recording,
 * uploading, deleting and viewing PDFs, playing audio clips, and screens closing when extras or a
 * valid token are missing. setUp signs the teacher in, and session() reads that login's id and
 * token back from preferences. ask() fills questionText, questionId and questionVideo, which
 * questionList, openAnswerScreen and backendQuestion then read, so a test calls ask first.
 * openAnswerScreen stores the request intent that returnTo later passes back to the list.
 */
package com.garvitro

import android.app.Activity
import android.content.Intent
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garvitro.TestSupport.click
import com.garvitro.TestSupport.row
import com.garvitro.TestSupport.rows
import com.garvitro.TestSupport.text
import com.garvitro.TestSupport.view
import com.garvitro.TestSupport.waitForRow
import com.garvitro.model.QnAnswer
import com.garvitro.utils.Constants
import com.garvitro.views.Alpha02LoginCommonActivity
import com.garvitro.views.Alpha05DashboardTeacherActivity
import com.garvitro.views.Alpha06ClassSelTeacherActivity
import com.garvitro.views.Alpha07AnswerQuestionActivity
import com.garvitro.views.Alpha07QnAnsTeacherActivity
import com.garvitro.views.Alpha07SubjectTeacherActivity
import com.garvitro.views.Alpha13VideoListActivity
import com.garvitro.views.Alpha13YoutubePlayerActivity
import com.garvitro.views.Alpha14StudyMatListActivity
import com.garvitro.views.Alpha14ViewDocumentActivity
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.URL
import java.time.Duration

// The answer screen times a recording with System.currentTimeMillis; instrumented, that reads Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.garvitro.views"])
class TeacherJobsTest {

    /**
     * A new instance per test, so each test gets its own stamp; it tags titles, texts and PDF
     * bytes so waitForRow and the backend lookups find this run's data.
     */
    private val stamp = System.nanoTime().toString()

    @Before
    fun setUp() {
        TestSupport.grantPermissions()
        TestSupport.startPicasso()
        // Every test starts signed in as the teacher, so session() has credentials unless a test
        // replaces them.
        TestSupport.teacher()
    }

    @Test
    fun dashboardClassSubjectVideoAndPlayerLeadToTheQuestions() {
        // Dashboard Videos card, then Class 10 and Mathematics; the subject screen's intent
        // targets the video list.
        val videos = pickClassAndSubject(R.id.cardViewVideos, "Class 10", "Mathematics")
        assertEquals(Alpha13VideoListActivity::class.java.name, videos.component!!.className)
        val list = open<Alpha13VideoListActivity>(videos)
        val position = waitForRow(list, "Algebra basics") { list.videoList.map { it.videoName } }
        click(row(list, position))
        val player = open<Alpha13YoutubePlayerActivity>(TestSupport.nextStarted(list)!!)
        assertEquals("Algebra basics", player.text(R.id.video_title_tv))
        val playerView = player.view<ViewGroup>(R.id.youtube_player_view)
        // The player view's first child is a status line and its second a group of action buttons.
        val status = playerView.getChildAt(0) as TextView
        // The player has loaded the video and reports 0 s.
        TestSupport.waitFor("the video to load") { status.text == "Video Yx3pQ7aLm2E at 0 s" }
        val actions = playerView.getChildAt(1) as ViewGroup
        // Two presses of the second action and one of the first must leave the status at 10 s.
        click(actions.getChildAt(1))
        click(actions.getChildAt(1))
        click(actions.getChildAt(0))
        TestSupport.waitFor("the seeks") { status.text == "Video Yx3pQ7aLm2E at 10 s" }

        assertEquals("View Questions", player.text(R.id.viewQuestionButton))
        player.view<Button>(R.id.viewQuestionButton).performClick()
        val questions = TestSupport.nextStarted(player)!!
        assertEquals(Alpha07QnAnsTeacherActivity::class.java.name, questions.component!!.className)
        // The questions screen gets the same video id as the row that opened the player.
        assertEquals(list.videoList[position].videoID, questions.getStringExtra("video_id"))
    }

    @Test
    fun answerByTextReturnsToTheListAndReachesTheBackend() {
        ask("Why is 0! equal to 1? $stamp")
        val (list, answer) = openAnswerScreen()
        // The field is still empty, so submitting must not open a dialog.
        answer.view<Button>(R.id.submitButton).performClick()
        assertNull("a blank answer is not sent", TestSupport.dialogText())

        answer.view<EditText>(R.id.qnEditText).setText("By convention, the empty product $stamp")
        answer.view<Button>(R.id.submitButton).performClick()
        TestSupport.answerDialog("Are you sure?")
        TestSupport.answerDialog("Your answer submitted successfully!")
        // Passes the answer screen's result to the list and gets back the answer that was sent.
        val returned = returnTo(list, answer)
        assertEquals("text", returned.ans_type)
        val shown = row(list, list.qnAnswerList.indexOfFirst { it.id == returned.id })
        assertEquals("By convention, the empty product $stamp", shown.findViewById<TextView>(R.id.textView_answer).text.toString())
        // Once answered, the row shows the text and its button reads Change Answer.
        assertEquals("Change Answer", shown.findViewById<Button>(R.id.replyButton).text.toString())
        // The backend must hold the same text and type as the list.
        val stored = backendQuestion(returned.id)
        assertEquals("By convention, the empty product $stamp", stored.getString("answer"))
        assertEquals("text", stored.getString("answer_type"))
    }

    @Test
    fun answerByRecordedAudioUploadsItAndTheListGetsIt() {
        ask("Say it aloud $stamp")
        val (list, answer) = openAnswerScreen()
        val mic = answer.view<View>(R.id.imageViewAudio)
        touch(mic, MotionEvent.ACTION_DOWN)
        // The first DOWN and UP pair only checks permissions; the second DOWN starts the
        // recording.
        touch(mic, MotionEvent.ACTION_UP) // the first touch only checks the permissions
        touch(mic, MotionEvent.ACTION_DOWN)
        val recording = ReflectionHelpers.getField<File>(answer, "mAudioFile")
        // The recorder writes no file here, so the test supplies the clip's bytes.
        recording.writeBytes("m4a audio $stamp".toByteArray())
        // With the instrumented clock, 1500 ms of looper time makes the recording long enough to
        // keep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        touch(mic, MotionEvent.ACTION_UP)
        TestSupport.answerDialog("Are you sure to upload this recording?")
        TestSupport.answerDialog("Your answer submitted successfully!")

        val returned = returnTo(list, answer)
        assertEquals("audio", returned.ans_type)
        val shown = row(list, list.qnAnswerList.indexOfFirst { it.id == returned.id })
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.answerLayout).visibility)
        val stored = backendQuestion(returned.id)
        assertEquals("audio", stored.getString("answer_type"))
        // The list's copy of the answer carries the same URL the backend stored.
        assertEquals(returned.ans_url, stored.getString("answer_url"))
        // Declares the clip to the shadow player at its cache path before it is pressed.
        val cached = playable(list, returned.ans_url)
        shown.findViewById<View>(R.id.play_pause_view_answer).performClick()
        TestSupport.waitFor("the answer to play") { list.mediaPlayer?.isPlaying == true }
        // Playback began from a download of exactly the recorded bytes.
        assertArrayEquals("m4a audio $stamp".toByteArray(), cached.readBytes())
    }

    @Test
    fun shortOrCancelledRecordingsAreNotUploaded() {
        ask("Too short $stamp")
        val answer = openAnswerScreen().second
        val mic = answer.view<View>(R.id.imageViewAudio)
        touch(mic, MotionEvent.ACTION_DOWN)
        touch(mic, MotionEvent.ACTION_UP)
        // Without idling, no time passes between DOWN and UP, so the recording is too short.
        touch(mic, MotionEvent.ACTION_DOWN, idle = false)
        val short = ReflectionHelpers.getField<File>(answer, "mAudioFile")
        short.writeBytes(byteArrayOf(1))
        touch(mic, MotionEvent.ACTION_UP)
        // A too-short recording is deleted and never offered for upload.
        assertFalse(short.exists())
        assertNull(TestSupport.dialogText())

        // Starting at x 600 and sliding to 10 cancels the recording; the submit button hides while
        // recording.
        touch(mic, MotionEvent.ACTION_DOWN, 600f)
        assertEquals(View.GONE, answer.view<View>(R.id.submitButton).visibility)
        touch(mic, MotionEvent.ACTION_MOVE, 500f)
        touch(mic, MotionEvent.ACTION_MOVE, 10f)
        // Two seconds lets the cancel run its course: no dialog, and the field and button return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(TestSupport.dialogText())
        assertEquals(View.VISIBLE, answer.view<View>(R.id.qnEditText).visibility)
        assertEquals(View.VISIBLE, answer.view<View>(R.id.submitButton).visibility)
    }

    @Test
    fun audioQuestionDownloadsAndPlaysOnTheListAndTheAnswerScreen() {
        val clip = "question audio $stamp".toByteArray()
        // An empty text plus a clip makes an audio question.
        ask("", clip)
        val (list, shown) = questionList()
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.questionLayout).visibility)
        val cached = playable(list, list.qnAnswerList.first { it.id == questionId }.qn_url)
        val play = shown.findViewById<PlayPauseView>(R.id.play_pause_view_question)
        play.performClick()
        TestSupport.waitFor("the question to play") { list.mediaPlayer?.isPlaying == true }
        assertArrayEquals(clip, cached.readBytes())
        // While playing, the button shows the pause state.
        assertFalse(play.isPlay)
        play.performClick()
        assertTrue(play.isPlay)

        // The same audio question must also play from the answer screen.
        shown.findViewById<Button>(R.id.replyButton).performClick()
        val answer = open<Alpha07AnswerQuestionActivity>(TestSupport.nextStarted(list)!!)
        assertEquals(View.VISIBLE, answer.view<View>(R.id.questionLayout).visibility)
        answer.view<PlayPauseView>(R.id.play_pause_view_question).performClick()
        TestSupport.waitFor("the question to play on the answer screen") { answer.mediaPlayer?.isPlaying == true }
    }

    @Test
    fun switchingClipsStopsTheLastClipsProgressTimer() {
        ask("", "question audio $stamp".toByteArray())
        // A teacher's audio answer on the question, so the row holds a question clip and an answer
        // clip.
        TestSupport.upload("api/uploads/submit_audio_answer", "audio" to "answer.m4a", "answer audio $stamp".toByteArray(), *session(), "item_id" to questionId)
        val (list, shown) = questionList()
        val asked = list.qnAnswerList.first { it.id == questionId }
        playable(list, asked.qn_url)
        playable(list, asked.ans_url)
        val question = shown.findViewById<View>(R.id.play_pause_view_question)
        val answer = shown.findViewById<View>(R.id.play_pause_view_answer)
        // First on the list, with the question then the answer pressed.
        TestSupport.assertStopsTimer(list, { list.timer }, { list.mediaPlayer }, question, answer)

        shown.findViewById<Button>(R.id.replyButton).performClick()
        val screen = open<Alpha07AnswerQuestionActivity>(TestSupport.nextStarted(list)!!)
        // Then on the answer screen, pressed in the order question, answer, question.
        TestSupport.assertStopsTimer(screen, { screen.timer }, { screen.mediaPlayer },
            screen.view(R.id.play_pause_view_question), screen.view(R.id.play_pause_view_answer), screen.view(R.id.play_pause_view_question))
    }

    @Test
    fun aRecordingThatCannotBeSentSaysSo() {
        ask("Not sent $stamp")
        val answer = openAnswerScreen().second
        val mic = answer.view<View>(R.id.imageViewAudio)
        touch(mic, MotionEvent.ACTION_DOWN)
        touch(mic, MotionEvent.ACTION_UP)
        touch(mic, MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        touch(mic, MotionEvent.ACTION_UP) // the recorder wrote no file, so the upload cannot read it
        TestSupport.answerDialog("Are you sure to upload this recording?")
        // A failed upload shows this message and leaves the answer screen open.
        TestSupport.answerDialog("Your answer could not be submitted. Check your connection and try again.")
        assertFalse(answer.isFinishing)
    }

    @Test
    fun uploadAPdfFromTheSubjectsMaterials() {
        // Class 9 English, opened from the Study Materials card.
        val materials = pickClassAndSubject(R.id.cardViewStudyMaterials, "Class 9", "English")
        assertEquals("common", materials.getStringExtra("load_data"))
        val list = open<Alpha14StudyMatListActivity>(materials)
        // A teacher gets the upload button that students do not.
        assertEquals(View.VISIBLE, list.view<View>(R.id.uploadButton).visibility)
        list.view<Button>(R.id.uploadButton).performClick()
        val pick = TestSupport.nextStarted(list)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // The picker asks only for PDFs.
        assertEquals("application/pdf", pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.single())

        // A small PDF in the cache directory plays the part of the picked file.
        val pdf = File(list.cacheDir, "picked/notes$stamp.pdf").apply { parentFile!!.mkdirs(); writeBytes(pdfBytes()) }
        // Delivers the picker's result to the list as the system would.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        // After a file is picked, a dialog asks for its title.
        val titleDialog = ShadowDialog.getLatestDialog()
        titleDialog.findViewById<EditText>(R.id.titleEditText).setText("Poems $stamp")
        titleDialog.findViewById<Button>(R.id.submitButton).performClick()
        TestSupport.answerDialog("Your file saved successfully!")
        val position = waitForRow(list, "Poems $stamp") { list.studyMatList.map { it.title } }
        assertEquals("Poems $stamp", row(list, position).findViewById<TextView>(R.id.textView_name).text.toString())

        // The backend's copy is fetched through BASE_URL plus its file_name and must match the
        // picked bytes.
        val stored = backendMaterials(materials).first { it.getString("title") == "Poems $stamp" }
        assertArrayEquals(pdfBytes(), URL(Constants.BASE_URL + stored.getString("file_name")).readBytes())
    }

    @Test
    fun deleteAMaterial() {
        val extras = materialsOf("Class 9", "English")
        // Uploaded at the backend, so the test does not depend on the upload screen.
        val id = uploadMaterial(extras, "Old notes $stamp", pdfBytes())
        val list = open<Alpha14StudyMatListActivity>(extras)
        val position = waitForRow(list, "Old notes $stamp") { list.studyMatList.map { it.title } }
        row(list, position).findViewById<Button>(R.id.deleteButton).performClick()
        // A confirmation, then the success message; the row leaves the list and the record leaves
        // the backend.
        TestSupport.answerDialog("Are you sure ?")
        TestSupport.answerDialog("Material deleted successfully!")
        assertTrue(list.studyMatList.none { it.idn == id })
        assertTrue(backendMaterials(extras).none { it.getString("id") == id })
    }

    @Test
    @Config(shadows = [NoPagesPdfRenderer::class])
    fun viewAPdfDownloadsItFromTheBackend() {
        val extras = materialsOf("Class 10", "Science")
        uploadMaterial(extras, "Cells $stamp", pdfBytes())
        val list = open<Alpha14StudyMatListActivity>(extras)
        val position = waitForRow(list, "Cells $stamp") { list.studyMatList.map { it.title } }
        row(list, position).findViewById<Button>(R.id.viewButton).performClick()
        val viewIntent = TestSupport.nextStarted(list)!!
        // The viewer's URL is PDF_URL followed by the stored file name.
        assertEquals(Constants.PDF_URL + list.studyMatList[position].filename, viewIntent.getStringExtra("pdf_url"))
        assertEquals("Cells $stamp", viewIntent.getStringExtra("file_name"))

        val viewer = open<Alpha14ViewDocumentActivity>(viewIntent)
        // The download is saved under pdf_files and named by the title.
        val file = File(viewer.getExternalFilesDir(Environment.getDataDirectory().absolutePath), "pdf_files/Cells $stamp.pdf")
        // The progress bar hides when the download has finished.
        TestSupport.waitFor("the download") { viewer.progressBar.visibility == View.GONE }
        assertArrayEquals(pdfBytes(), file.readBytes())
        // The pager is shown even though the stub renders no pages.
        assertEquals(View.VISIBLE, viewer.view<View>(R.id.pageViewPager).visibility)
    }

    @Test
    fun screensWithoutTheirExtrasOrAccountClose() {
        // As the teacher: the video list and the materials list given a subject but no class_id
        // close at once.
        assertTrue(open<Alpha13VideoListActivity>(Intent().putExtra("subject_id", "3")).isFinishing)
        assertTrue(open<Alpha14StudyMatListActivity>(Intent().putExtra("load_data", "common").putExtra("subject_id", "3")).isFinishing)
        // With a student signed in, the teacher's class selection closes too.
        TestSupport.student()
        assertTrue(open<Alpha06ClassSelTeacherActivity>(Intent().putExtra("load_data", "video_class")).isFinishing)
    }

    @Test
    fun expiredTokenOnTheQuestionListLeadsToLogin() {
        // Overwriting the stored token makes the backend reject the list request.
        TestSupport.prefs().edit().putString(Constants.PREFS_STUDENT_TOKEN, "expired").commit()
        // The list screen is opened with only a video id; its request is sent with the overwritten
        // token.
        val list = open<Alpha07QnAnsTeacherActivity>(Intent().putExtra("video_id", "8"))
        // The session-expired dialog leads to the login screen.
        TestSupport.answerDialog("Session expired")
        assertEquals(Alpha02LoginCommonActivity::class.java.name, TestSupport.nextStarted(list)!!.component!!.className)
    }

    /**
     * Copies the intent and retargets it at T, keeping its extras; setup() runs create, start and
     * resume.
     */
    private inline fun <reified T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(T::class.java, Intent(intent).setClass(TestSupport.app, T::class.java)).setup().get()

    /** The dashboard card, then the class and the subject by name: the intent the subject screen starts. */
    private fun pickClassAndSubject(card: Int, className: String, subjectName: String): Intent {
        val dashboard = TestSupport.start(Alpha05DashboardTeacherActivity::class.java)
        // The dashboard greets the signed-in teacher by name.
        assertEquals("Welcome Ravi Kumar", dashboard.get().text(R.id.welcomeTextView))
        dashboard.get().view<View>(card).performClick()
        val classes = open<Alpha06ClassSelTeacherActivity>(TestSupport.nextStarted(dashboard.get())!!)
        click(row(classes, waitForRow(classes, className) { classes.classList.map { it.className } }))
        val subjects = open<Alpha07SubjectTeacherActivity>(TestSupport.nextStarted(classes)!!)
        click(row(subjects, waitForRow(subjects, subjectName) { subjects.subjectList.map { it.subjectName } }))
        // The intent the subject screen started, for the caller to open.
        return TestSupport.nextStarted(subjects)!!
    }

    /**
     * Builds the materials list's extras without the UI, looking ids up by name in the backend's
     * class and subject lists.
     */
    private fun materialsOf(className: String, subjectName: String): Intent {
        val classId = rows(TestSupport.api("api/teacher/get_all_class_list", *session())).first { it.getString("name") == className }.getString("id")
        val subjectId = rows(TestSupport.api("api/teacher/get_all_subject_list", *session())).first { it.getString("name") == subjectName }.getString("id")
        return Intent().putExtra("load_data", "common").putExtra("subject_id", subjectId).putExtra("class_id", classId)
    }

    /**
     * The teacher's login is stored under the same preference keys a student's is.
     */
    private fun session() = arrayOf(
        "user_id" to TestSupport.prefs().getString(Constants.PREFS_STUDENT_USER_ID, "")!!,
        "token" to TestSupport.prefs().getString(Constants.PREFS_STUDENT_TOKEN, "")!!)

    /**
     * The backend's common materials for the extras' class and subject.
     */
    private fun backendMaterials(extras: Intent): List<JSONObject> = rows(TestSupport.api("api/teacher/get_teacher_study_materials_common_list",
        *session(), "class_id" to extras.getStringExtra("class_id")!!, "subject_id" to extras.getStringExtra("subject_id")!!))

    /** A material put on the backend directly, as another teacher's upload would. */
    private fun uploadMaterial(extras: Intent, title: String, bytes: ByteArray): String =
        TestSupport.upload("api/uploads/submit_study_material_common", "doc_pdf" to "notes.pdf", bytes, *session(), "title" to title,
            "class" to extras.getStringExtra("class_id")!!, "subject" to extras.getStringExtra("subject_id")!!).getJSONObject("data").getString("id")

    /**
     * A minimal PDF header and trailer; the stamp makes each run's file distinct.
     */
    private fun pdfBytes() = "%PDF-1.4\n% garvitro test $stamp\n%%EOF\n".toByteArray()

    /**
     * Set by ask and openAnswerScreen and read by the helpers after them within one test.
     */
    private var questionText = ""
    private var questionId = ""
    private var questionVideo = ""
    private var answerRequest = Intent()

    /** A student's question on "Linear equations" (as text, or as a recording), asked at the backend. */
    private fun ask(question: String, audio: ByteArray? = null) {
        val student = TestSupport.api("api/student/login", "username" to "student", "password" to "student123")
            .getJSONObject("data").getJSONObject("0")
        val auth = arrayOf("user_id" to student.getString("id"), "token" to student.getString("token"))
        val subjectId = rows(TestSupport.api("api/student/get_all_subject_list", *auth)).first { it.getString("name") == "Mathematics" }.getString("id")
        questionVideo = rows(TestSupport.api("api/student/get_all_video_list", *auth, "subject_id" to subjectId))
            .first { it.getString("title") == "Linear equations" }.getString("id")
        // Text goes to submit_question and a clip to the audio upload; both return the new item's
        // id under data.
        questionId = if (audio == null) {
            TestSupport.api("api/student/submit_question", *auth, "video_id" to questionVideo, "question" to question).getJSONObject("data").getString("id")
        } else {
            TestSupport.upload("api/uploads/submit_audio_question", "audio" to "question.m4a", audio, *auth, "video_id" to questionVideo)
                .getJSONObject("data").getString("id")
        }
        questionText = question
    }

    /**
     * Opens the teacher's question list for the asked video and waits for the row with questionId.
     */
    private fun questionList(): Pair<Alpha07QnAnsTeacherActivity, View> {
        val list = open<Alpha07QnAnsTeacherActivity>(Intent().putExtra("video_id", questionVideo))
        return list to row(list, waitForRow(list, questionId) { list.qnAnswerList.map { it.id } })
    }

    /** The teacher's question list for the video, and the answer screen its row's button opens. */
    private fun openAnswerScreen(): Pair<Alpha07QnAnsTeacherActivity, Alpha07AnswerQuestionActivity> {
        val (list, shown) = questionList()
        // The row names the asking student and shows the text given to ask.
        assertEquals("From: Asha Nair", shown.findViewById<TextView>(R.id.textView_asked).text.toString())
        assertEquals(questionText, shown.findViewById<TextView>(R.id.textView_question).text.toString())
        val reply = shown.findViewById<Button>(R.id.replyButton)
        assertEquals("Submit Answer", reply.text.toString())
        reply.performClick()
        // Kept so returnTo can hand the result back under the same request.
        answerRequest = TestSupport.nextStarted(list)!!
        val answer = open<Alpha07AnswerQuestionActivity>(answerRequest)
        assertEquals(questionText, answer.text(R.id.textView_question))
        return list to answer
    }

    /** Hands the answer screen's result back to the list, as the system does, and returns the answer. */
    private fun returnTo(list: Alpha07QnAnsTeacherActivity, answer: Alpha07AnswerQuestionActivity): QnAnswer {
        // The answer screen must have finished with RESULT_OK.
        assertTrue(answer.isFinishing)
        val result = shadowOf(answer)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The original request intent is passed with the result, so the list gets the same request
        // as when it started the screen.
        shadowOf(list).receiveResult(answerRequest, result.resultCode, result.resultIntent)
        // The answer the screen sent back under qnAnswer_result.
        return result.resultIntent.getSerializableExtra("qnAnswer_result") as QnAnswer
    }

    /**
     * The backend's record of the question, found by id among the video's questions.
     */
    private fun backendQuestion(id: String): JSONObject =
        rows(TestSupport.api("api/teacher/get_teacher_qnsandans_list", *session(), "video_id" to questionVideo)).first { it.getString("id") == id }

    /** Where the screens cache the clip at [url]; the device's player is told it can play it. */
    private fun playable(activity: Activity, url: String): File {
        val cached = File(activity.getExternalFilesDir(Environment.getDataDirectory().absolutePath), "audio/" + url.substringAfterLast('/'))
        // The clip is declared 3000 ms long so the shadow player accepts the cached path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.app, Uri.parse(cached.path)), ShadowMediaPlayer.MediaInfo(3000, 0))
        return cached
    }

    private fun touch(view: View, action: Int, x: Float = 300f, idle: Boolean = true) {
        val time = SystemClock.uptimeMillis()
        // Down time and event time are the same; y is fixed at 400.
        val event = MotionEvent.obtain(time, time, action, x, 400f, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
        // With idle false, posted work and looper time wait, so no time passes before the next
        // touch.
        if (idle) shadowOf(Looper.getMainLooper()).idle()
    }

    /** Robolectric has no PDF renderer (a device's part): this one opens the file and shows no pages. */
    @Implements(PdfRenderer::class)
    class NoPagesPdfRenderer {
        @Implementation
        protected fun __constructor__(input: ParcelFileDescriptor) {}

        @Implementation
        protected fun getPageCount() = 0

        @Implementation
        protected fun close() {}
    }
}
