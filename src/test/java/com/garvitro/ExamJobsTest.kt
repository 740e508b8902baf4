/*
 * Walks a student through the exam screens: the available and completed lists, attending an exam,
 * the leaderboard, retry results and the answer sheet. setUp signs in a student, and examRow and
 * submit reuse that student's id and token to read and seed the backend directly, so each test can
 * compare what a screen shows with what the backend holds. Screens are chained with follow, which
 * checks the launched intent's class and builds the next activity from that intent. row polls a
 * RecyclerView until a row with the wanted text is laid out. choose clicks an option and answers
 * the confirmation dialog that each answer raises.
 */
package com.garvitro

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garvitro.TestSupport.answerDialog
import com.garvitro.TestSupport.text
import com.garvitro.TestSupport.view
import com.garvitro.TestSupport.waitFor
import com.garvitro.views.Alpha08DashboardStudentActivity
import com.garvitro.views.Alpha10AllExamsListActivity
import com.garvitro.views.Alpha11AttendExamActivity
import com.garvitro.views.Alpha11ViewResultActivity
import com.garvitro.views.Alpha12AnswerSheetActivity
import com.garvitro.views.Alpha13LeaderBoardActivity
import org.json.JSONArray
import org.json.JSONObject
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExamJobsTest {

    /**
     * Set in setUp before every test. It holds the signed-in student's id and token for the
     * backend calls below.
     */
    private lateinit var user: JSONObject

    @Before
    fun setUp() {
        TestSupport.grantPermissions()
        TestSupport.startPicasso()
        user = TestSupport.student()
    }

    @Test
    fun examsCardListsAvailableExams() {
        val dashboard = TestSupport.start(Alpha08DashboardStudentActivity::class.java).get()
        dashboard.view<View>(R.id.cardViewExam).performClick()
        val list = follow(dashboard, Alpha10AllExamsListActivity::class.java)
        assertEquals("Available Exams", list.text(R.id.titleTextV))
        val row = row(list, R.id.titleTV, "Fractions quiz")
        // The expected end date is read from the backend, so the row is checked against live data
        // rather than a fixed string.
        assertEquals("Last: " + examRow("Fractions quiz", false)!!.getString("exam_end_date"), row.text(R.id.durationTV))
        assertEquals("Total Marks: 4", row.text(R.id.marksTV))
        assertEquals("ATTEMPT NOW", row.text(R.id.attemptBtn))
        assertEquals(View.GONE, row.findViewById<View>(R.id.scoredTV).visibility)
    }

    @Test
    fun attemptNowRunsTheExamAndOpensTheLeaderboard() {
        val exam = attend("Algebra unit test")
        assertEquals("ALGEBRA UNIT TEST", exam.text(R.id.examNameTextView))
        assertEquals("2 + 3 = ?", exam.text(R.id.questionTextView))
        assertEquals("0/16", exam.text(R.id.marksTextView))
        val start = seconds(exam.text(R.id.timeTextView))
        // The timer starts at 10 minutes. The range allows one tick to pass between the screen
        // starting and this read.
        assertTrue(start in 599..600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // idleFor advances the looper clock by exactly 2 s, so the countdown must drop by exactly
        // 2.
        assertEquals(start - 2, seconds(exam.text(R.id.timeTextView)))
        exam.onBackPressed()
        // Back is ignored while an exam runs.
        assertFalse(exam.isFinishing)

        choose(exam, R.id.radioB)
        assertEquals(green(exam), colour(exam.option2LL))
        assertEquals("4/16", exam.text(R.id.marksTextView))
        // The answer reaches the backend as soon as it is confirmed: the exam appears in the
        // attended list with 4 marks before the exam ends.
        waitFor("the first answer at the backend") { examRow("Algebra unit test", true)?.getInt("marks") == 4 }
        exam.view<Button>(R.id.nextQuestionBtn).performClick()
        assertEquals("Question 2", exam.text(R.id.slNoQuestion))
        choose(exam, R.id.radioB)
        // After the second answer, the hint panel shows that question's hint.
        assertEquals(View.VISIBLE, exam.hintLLayout.visibility)
        assertEquals("Subtract 4 from both sides.", exam.text(R.id.hintTextView).trim())
        exam.view<Button>(R.id.nextQuestionBtn).performClick()
        choose(exam, R.id.radioC)
        exam.view<Button>(R.id.nextQuestionBtn).performClick()
        // On the last question the next button hides. Answering it ends the exam with the total
        // dialog.
        assertEquals(View.GONE, exam.view<View>(R.id.nextQuestionBtn).visibility)
        choose(exam, R.id.radioC)
        answerDialog("You have scored a total of 16/16")
        assertTrue(exam.isFinishing)

        val board = follow(exam, Alpha13LeaderBoardActivity::class.java)
        val mine = row(board, R.id.textViewName, "You")
        assertEquals("16", mine.text(R.id.textViewMark))
        assertEquals(16, examRow("Algebra unit test", true)!!.getInt("marks"))
    }

    @Test
    fun scoringTakesTheMinusMarkPerMinusPerWrongAnswers() {
        val exam = attend("Scoring drill")
        assertEquals("0/6", exam.text(R.id.marksTextView))
        // Declining the confirmation leaves the option unchecked and the marks unchanged.
        choose(exam, R.id.radioA, yes = false)
        assertFalse(exam.radioA.isChecked)
        choose(exam, R.id.radioD)
        // A wrong pick colours the chosen option red and the correct one green.
        assertEquals(red(exam), colour(exam.option4LL))
        assertEquals(green(exam), colour(exam.option1LL))
        assertEquals("0/6", exam.text(R.id.marksTextView))
        exam.view<Button>(R.id.nextQuestionBtn).performClick()
        choose(exam, R.id.radioA)
        // Traced marks: 0 after the first wrong answer, -1 after the second wrong answer, and 1 of
        // 6 once the last question is answered.
        assertEquals("-1/6", exam.text(R.id.marksTextView))
        exam.view<Button>(R.id.nextQuestionBtn).performClick()
        choose(exam, R.id.radioC)
        answerDialog("You have scored a total of 1/6")
        assertEquals(1, examRow("Scoring drill", true)!!.getInt("marks"))
    }

    @Test
    fun timeRunningOutSubmitsTheExam() {
        val exam = attend("Timed check")
        // Advancing the clock past the 60 s limit triggers the automatic submit dialog, then the
        // total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        answerDialog("Exam time limit reached, Submitting...")
        answerDialog("You have scored a total of 0/4")
        assertEquals(0, examRow("Timed check", true)!!.getInt("marks"))
    }

    @Test
    fun leaderboardCardListsCompletedExams() {
        // Seeds a completed attempt directly at the backend. The list then shows 1 scored mark for
        // picks A, A.
        submit("Weekly review", "A", "A")
        val dashboard = TestSupport.start(Alpha08DashboardStudentActivity::class.java).get()
        dashboard.view<View>(R.id.cardViewLeaderBoard).performClick()
        val list = follow(dashboard, Alpha10AllExamsListActivity::class.java)
        assertEquals("Completed Exams", list.text(R.id.titleTextV))
        val row = row(list, R.id.titleTV, "Weekly review")
        assertEquals("Scored Marks: 1", row.text(R.id.scoredTV))
        assertEquals("LEADERBOARD", row.text(R.id.attemptBtn))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.answerSheetButton).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.reAttemptExamButton).visibility)
    }

    @Test
    fun reAttemptPostsARetryAndListsItsResult() {
        submit("Retry practice", "A", "B")
        val list = TestSupport.start(Alpha10AllExamsListActivity::class.java, "leaderboard" to true).get()
        row(list, R.id.titleTV, "Retry practice").findViewById<View>(R.id.reAttemptExamButton).performClick()
        // peekNextStartedActivity leaves the intent queued, so follow can still take it.
        assertTrue(shadowOf(list).peekNextStartedActivity()!!.getBooleanExtra("re_attempt", false))
        val exam = follow(list, Alpha11AttendExamActivity::class.java)
        waitFor("the retry's questions") { exam.text(R.id.slNoQuestion) == "Question 1" }
        choose(exam, R.id.radioB)
        exam.view<Button>(R.id.completeExamButton).performClick()
        answerDialog("Are you sure ?")
        answerDialog("You have scored a total of -1/4")

        val result = follow(exam, Alpha11ViewResultActivity::class.java)
        // The retry keeps the original score of 4 and lists its own result as Retry 1 with -1. The
        // backend marks stay at 4.
        assertEquals("Original Score: 4", result.text(R.id.scoredTV))
        assertEquals("-1", row(result, R.id.textViewName, "Retry 1").text(R.id.textViewMark))
        assertEquals(4, examRow("Retry practice", true)!!.getInt("marks"))
    }

    @Test
    fun answerSheetShowsEveryQuestionWithItsKeyAndHint() {
        submit("Weekly review", "A", "A")
        val list = TestSupport.start(Alpha10AllExamsListActivity::class.java, "leaderboard" to true).get()
        row(list, R.id.titleTV, "Weekly review").findViewById<View>(R.id.answerSheetButton).performClick()
        val sheet = follow(list, Alpha12AnswerSheetActivity::class.java)
        val first = row(sheet, R.id.slNoQuestion, "Question 1")
        assertEquals("Pick A", first.text(R.id.questionTextView).trim())
        // The sheet colours each question's correct option green.
        assertEquals(green(sheet), colour(first.findViewById(R.id.answer1TextView)))
        val second = row(sheet, R.id.slNoQuestion, "Question 2")
        assertEquals(green(sheet), colour(second.findViewById(R.id.answer2TextView)))
        assertEquals("The answer is B.", second.text(R.id.hintTextView).trim())
    }

    @Test
    fun leaderboardButtonShowsOwnRowAsYou() {
        submit("Weekly review", "A", "A")
        val list = TestSupport.start(Alpha10AllExamsListActivity::class.java, "leaderboard" to true).get()
        row(list, R.id.titleTV, "Weekly review").findViewById<View>(R.id.attemptBtn).performClick()
        val board = follow(list, Alpha13LeaderBoardActivity::class.java)
        val mine = row(board, R.id.textViewName, "You")
        assertEquals("1", mine.text(R.id.textViewMark))
        // The rank text is two digits and a dot, for example 03.
        assertTrue(mine.text(R.id.textViewCount).matches(Regex("\\d\\d\\.")))
    }

    @Test
    fun theExamAndResultScreensCloseWithoutAnExam() {
        // Started without extras, both screens finish at once.
        assertTrue(TestSupport.start(Alpha11AttendExamActivity::class.java).get().isFinishing)
        assertTrue(TestSupport.start(Alpha11ViewResultActivity::class.java).get().isFinishing)
    }

    @Test
    fun pullToRefreshKeepsAnExamWithoutQuestionsOpenAndAnAnswerGiven() {
        val list = TestSupport.start(Alpha10AllExamsListActivity::class.java, "leaderboard" to false).get()
        row(list, R.id.titleTV, "Fractions quiz").findViewById<View>(R.id.attemptBtn).performClick()
        val network = TestSupport.app.getSystemService(ConnectivityManager::class.java)
        val online = network.activeNetworkInfo
        // Removes the active network before the exam screen is built. A refresh then must not
        // close it. The saved network info is restored afterwards.
        shadowOf(network).setActiveNetworkInfo(null)
        val offline = Robolectric.buildActivity(Alpha11AttendExamActivity::class.java, TestSupport.nextStarted(list)).setup().get()
        refresh(offline)
        assertFalse(offline.isFinishing)
        shadowOf(network).setActiveNetworkInfo(online)

        // Switches to a second student before attending the same exam.
        TestSupport.signIn("student2", "student456")
        val exam = attend("Fractions quiz")
        choose(exam, R.id.radioA)
        refresh(exam)
        exam.view<RadioButton>(R.id.radioA).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the refresh, tapping the answered option again raises no confirmation, and the
        // marks stay at 2/4.
        assertNull("the answered question asks for an answer again", TestSupport.dialogText())
        assertEquals("2/4", exam.text(R.id.marksTextView))
    }

    private fun attend(title: String): Alpha11AttendExamActivity {
        val list = TestSupport.start(Alpha10AllExamsListActivity::class.java, "leaderboard" to false).get()
        row(list, R.id.titleTV, title).findViewById<View>(R.id.attemptBtn).performClick()
        assertFalse(shadowOf(list).peekNextStartedActivity()!!.getBooleanExtra("re_attempt", true))
        val exam = follow(list, Alpha11AttendExamActivity::class.java)
        waitFor("the questions of $title") { exam.text(R.id.slNoQuestion) == "Question 1" }
        return exam
    }

    /** Hands the exam's pull to refresh to its listener, as a swipe down does. */
    private fun refresh(exam: Alpha11AttendExamActivity) {
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection lets the test call onRefresh directly without a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(exam.view(R.id.swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * yes picks the dialog's positive or negative answer. It defaults to confirming.
     */
    private fun choose(exam: Alpha11AttendExamActivity, radio: Int, yes: Boolean = true) {
        exam.view<RadioButton>(radio).performClick()
        answerDialog("Are you sure ?", yes)
    }

    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val intent = TestSupport.nextStarted(from)!!
        assertEquals(cls.name, intent.component!!.className)
        // setup runs create, start and resume on the built activity.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The list row whose view [id] shows [text], waiting for it to load and scrolling to it. */
    private fun row(screen: Activity, id: Int, text: String): View {
        val list = screen.view<RecyclerView>(R.id.recycler_view)
        var found: View? = null
        // Each pass scrolls to every position and then measures and lays out the list at its
        // current size. Without this pass no frame runs under Robolectric and the children would
        // not exist. The visible children are then searched for the wanted text.
        waitFor("a row '$text'") {
            (0 until (list.adapter?.itemCount ?: 0)).any { position ->
                list.scrollToPosition(position)
                list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
                list.layout(list.left, list.top, list.right, list.bottom)
                found = (0 until list.childCount).map { list.getChildAt(it) }
                    .firstOrNull { it.findViewById<TextView>(id).text.toString() == text }
                found != null
            }
        }
        return found!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Parses mm:ss into seconds, for example 09:58 gives 9 * 60 + 58 = 598.
     */
    private fun seconds(time: String) = time.split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    /**
     * Throws ClassCastException if the background is not a ColorDrawable.
     */
    private fun colour(view: View) = (view.background as ColorDrawable).color

    private fun green(activity: Activity) = ContextCompat.getColor(activity, R.color.green_button)

    private fun red(activity: Activity) = ContextCompat.getColor(activity, R.color.red_button_back)

    private fun examRow(title: String, completed: Boolean): JSONObject? {
        // completed selects the attended list instead of the not-attended one. The first row with
        // a matching title is returned, or null when there is none.
        val data = TestSupport.api(if (completed) "api/student/get_all_exams_list_did_attend" else "api/student/get_all_exams_list_not_attend",
            "user_id" to user.getString("id"), "token" to user.getString("token")).getJSONArray("data")
        return (0 until data.length()).map { data.getJSONObject(it) }.firstOrNull { it.getString("title") == title }
    }

    /** Submits a first attempt of the exam [title] at the backend with the given options, one a question. */
    private fun submit(title: String, vararg picks: String) {
        val auth = arrayOf("user_id" to user.getString("id"), "token" to user.getString("token"))
        // Looks up the exam id in the not-attended list first and falls back to the attended one,
        // so an exam that is already done can be seeded again.
        val id = (examRow(title, false) ?: examRow(title, true)!!).getString("id")
        val qs = TestSupport.api("api/student/get_exam_qn_ans_list", *auth, "exam_id" to id).getJSONArray("data")
        // Pairs each pick with the question at the same index. Picks A, A give [{"id": q1, "ea":
        // "A"}, {"id": q2, "ea": "A"}].
        val answers = JSONArray(picks.mapIndexed { i, p -> JSONObject().put("id", qs.getJSONObject(i).getString("id")).put("ea", p) })
        TestSupport.api("api/student/submit_exam", *auth, "exam_id" to id, "answer_arr" to answers.toString(), "mark_scored" to "0")
    }
}
