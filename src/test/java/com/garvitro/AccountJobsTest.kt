/*
 * Robolectric tests for the account flows: splash routing by stored session, student and teacher
 * login, demo registration through the class picker, OTP verification and resend, logout,
 * expired-token redirect, developer-mode blocking and record-audio permission results. Tests drive
 * real activities by clicking views, then follow navigation one hop at a time: next waits until a
 * screen has started another and returns that Intent, and open builds the named activity from it.
 * Results are checked against shared preferences and against JSON replies from api calls that
 * reuse the stored credentials.
 */
package com.garvitro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.garvitro.TestSupport.api
import com.garvitro.TestSupport.answerDialog
import com.garvitro.TestSupport.dialogText
import com.garvitro.TestSupport.prefs
import com.garvitro.TestSupport.start
import com.garvitro.TestSupport.text
import com.garvitro.TestSupport.view
import com.garvitro.TestSupport.waitFor
import com.garvitro.utils.Constants
import com.garvitro.views.Alpha01SplashScreenActivity
import com.garvitro.views.Alpha02LoginCommonActivity
import com.garvitro.views.Alpha03RegisterDemoActivity
import com.garvitro.views.Alpha04VerifyOTPDemoActivity
import com.garvitro.views.Alpha05DashboardTeacherActivity
import com.garvitro.views.Alpha08DashboardStudentActivity
import com.garvitro.views.Alpha09SubjectsStudentActivity
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    /**
     * Fails fast if the Intent targets another class, then builds the activity from it and runs
     * setup, which takes it through create, start and resume.
     */
    private fun <T : Activity> open(intent: Intent, cls: Class<T>): T {
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Keeps the first non-null Intent seen while polling through waitFor; the closing !! throws if
     * waitFor returns before one was seen.
     */
    private fun next(from: Activity, what: String): Intent {
        var intent: Intent? = null
        waitFor(what) { TestSupport.nextStarted(from)?.also { intent = it } != null }
        return intent!!
    }

    /**
     * Each id must name an EditText on screen; pairs are applied in order.
     */
    private fun fill(screen: Activity, vararg fields: Pair<Int, String>) {
        for ((id, value) in fields) screen.view<EditText>(id).setText(value)
    }

    /**
     * Fills both credential fields and taps login; callers then wait for the outcome with next or
     * answerDialog.
     */
    private fun login(screen: Activity, username: String, password: String) {
        fill(screen, R.id.usernameEditText to username, R.id.passwordEditText to password)
        screen.view<Button>(R.id.loginButton).performClick()
    }

    /**
     * Suffixes the nanosecond clock so each call gives a distinct name, e.g. demo becomes demo
     * followed by that count.
     */
    private fun unique(prefix: String) = prefix + System.nanoTime()

    /**
     * Matches the exact display name in the class-list reply and returns its id; first throws
     * NoSuchElementException when no row matches.
     */
    private fun classId(name: String): String {
        val rows = api("api/student/get_class_list").getJSONArray("data")
        return (0 until rows.length()).map { rows.getJSONObject(it) }.first { it.getString("name") == name }.getString("id")
    }

    /**
     * Checks the version label, then proves the hand-off lands between 2.9 and 3 s: after 2900 ms
     * nothing has started, and 100 ms later the splash is finishing and has started the screen
     * whose Intent is returned.
     */
    private fun splashRoute(): Intent {
        val splash = start(Alpha01SplashScreenActivity::class.java).get()
        assertEquals("Ver 2.0", splash.text(R.id.versionTextView))
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS)
        assertNull(TestSupport.nextStarted(splash))
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertTrue(splash.isFinishing)
        return TestSupport.nextStarted(splash)!!
    }

    /**
     * Three launches in one test: no session routes to login, then a stored student session and a
     * stored teacher session each route to their own dashboard.
     */
    @Test
    fun splashRoutesByStoredSession() {
        TestSupport.grantPermissions()
        assertEquals(Alpha02LoginCommonActivity::class.java.name, splashRoute().component!!.className)
        TestSupport.student()
        assertEquals(Alpha08DashboardStudentActivity::class.java.name, splashRoute().component!!.className)
        TestSupport.teacher()
        assertEquals(Alpha05DashboardTeacherActivity::class.java.name, splashRoute().component!!.className)
    }

    /**
     * Besides the welcome text and the visible exam card, login must store account type STUDENT
     * and the login flag.
     */
    @Test
    fun studentLogsInToStudentDashboard() {
        TestSupport.grantPermissions()
        val screen = start(Alpha02LoginCommonActivity::class.java).get()
        login(screen, "student", "student123")
        val dashboard = open(next(screen, "the student dashboard"), Alpha08DashboardStudentActivity::class.java)
        assertTrue(screen.isFinishing)
        assertEquals("Welcome Asha Nair", dashboard.text(R.id.welcomeTextView))
        assertEquals(View.VISIBLE, dashboard.view<View>(R.id.cardViewExam).visibility)
        assertEquals(Constants.STUDENT, prefs().getInt(Constants.PREFS_ACCOUNT_TYPE, -1))
        assertTrue(prefs().getBoolean(Constants.PREFS_IS_LOGIN, false))
        // The stored id and token must be accepted by the notification-count call, which shows
        // they are usable and not merely present.
        assertTrue(api("api/student/get_notification_count",
            "user_id" to prefs().getString(Constants.PREFS_STUDENT_USER_ID, "")!!,
            "token" to prefs().getString(Constants.PREFS_STUDENT_TOKEN, "")!!).getBoolean("status"))
    }

    @Test
    fun teacherLogsInThroughTeacherTabToTeacherDashboard() {
        TestSupport.grantPermissions()
        val screen = start(Alpha02LoginCommonActivity::class.java).get()
        screen.view<Button>(R.id.button_teacher).performClick()
        login(screen, "teacher", "teacher123")
        val dashboard = open(next(screen, "the teacher dashboard"), Alpha05DashboardTeacherActivity::class.java)
        assertEquals("Welcome Ravi Kumar", dashboard.text(R.id.welcomeTextView))
        assertEquals(Constants.TEACHER, prefs().getInt(Constants.PREFS_ACCOUNT_TYPE, -1))
        assertEquals("teacher", prefs().getString(Constants.PREFS_STUDENT_USERNAME, ""))
        assertTrue(api("api/teacher/get_all_class_list",
            "user_id" to prefs().getString(Constants.PREFS_STUDENT_USER_ID, "")!!,
            "token" to prefs().getString(Constants.PREFS_STUDENT_TOKEN, "")!!).getBoolean("status"))
    }

    /**
     * A whitespace-only username and an empty password each fail with a field error; only the
     * wrong password brings a message dialog, after which nothing starts and no login is stored.
     */
    @Test
    fun loginRejectsEmptyFieldsAndShowsServerMessageForWrongPassword() {
        TestSupport.grantPermissions()
        val screen = start(Alpha02LoginCommonActivity::class.java).get()
        login(screen, "  ", "student123")
        assertEquals("Required field", screen.view<EditText>(R.id.usernameEditText).error)
        login(screen, "student", "")
        assertEquals("Required field", screen.view<EditText>(R.id.passwordEditText).error)
        // Neither field error opened a dialog.
        assertNull(dialogText())
        login(screen, "student", "wrong-password")
        answerDialog("Invalid username or password")
        assertNull(TestSupport.nextStarted(screen))
        assertFalse(screen.isFinishing)
        assertFalse(prefs().getBoolean(Constants.PREFS_IS_LOGIN, false))
    }

    /**
     * Full path from login through register: choose Class 9 in the picker, register a demo user,
     * expect the demo dashboard with the exam card gone, then confirm through api that the account
     * is flagged demo and sees only English.
     */
    @Test
    fun registerDemoAccountWithClassFromPicker() {
        TestSupport.grantPermissions()
        val loginScreen = start(Alpha02LoginCommonActivity::class.java).get()
        loginScreen.view<TextView>(R.id.registerButton).performClick()
        val screen = open(next(loginScreen, "the register screen"), Alpha03RegisterDemoActivity::class.java)
        // The picker needs rows, so this waits until the screen's classList has loaded.
        waitFor("the class list") { screen.classList.isNotEmpty() }
        screen.view<EditText>(R.id.classButton).performClick()
        val picker = ShadowDialog.getLatestDialog()
        assertEquals("Class", picker.findViewById<TextView>(R.id.select_title).text.toString())
        val list = picker.findViewById<ListView>(R.id.select_listview)
        // Rows are rendered through the adapter and searched by their text1 label, so the click
        // uses the real position and id of Class 9.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        val row = rows.indexOfFirst { it.findViewById<TextView>(android.R.id.text1).text.toString() == "Class 9" }
        list.performItemClick(rows[row], row, list.adapter.getItemId(row))
        assertFalse(picker.isShowing)
        assertEquals("Class 9", screen.text(R.id.classButton))

        val username = unique("demo")
        fill(screen, R.id.nameEditText to "Demo Pupil", R.id.usernameEditText to username,
            R.id.mobileEditText to "9123456780", R.id.passwordEditText to "pass123")
        screen.view<Button>(R.id.registerButton).performClick()
        val dashboard = open(next(screen, "the student dashboard"), Alpha08DashboardStudentActivity::class.java)
        assertEquals("Welcome Demo Pupil", dashboard.text(R.id.welcomeTextView))
        assertEquals(View.GONE, dashboard.view<View>(R.id.cardViewExam).visibility)
        assertEquals(Constants.DEMO, prefs().getInt(Constants.PREFS_ACCOUNT_TYPE, -1))

        // A direct login reply holds the user under key "0" of the data object, not in an array.
        val user = api("api/student/login", "username" to username, "password" to "pass123").getJSONObject("data").getJSONObject("0")
        assertTrue(user.getBoolean("demo"))
        val subjects = api("api/student/get_all_subject_list", "user_id" to user.getString("id"), "token" to user.getString("token"))
            .getJSONArray("data")
        assertEquals(listOf("English"), (0 until subjects.length()).map { subjects.getJSONObject(it).getString("name") })
    }

    /**
     * Checks validation order: the 9-digit 912345678 fails on its own without a dialog; once the
     * 10-digit number is entered, the missing class is flagged and the picker opens by itself, and
     * no screen starts.
     */
    @Test
    fun registerStopsAtInvalidMobileThenReopensPickerWithoutClass() {
        TestSupport.grantPermissions()
        val screen = start(Alpha03RegisterDemoActivity::class.java).get()
        waitFor("the class list") { screen.classList.isNotEmpty() }
        fill(screen, R.id.nameEditText to "No Class", R.id.usernameEditText to unique("invalid"),
            R.id.mobileEditText to "912345678", R.id.passwordEditText to "pass123")
        screen.view<Button>(R.id.registerButton).performClick()
        assertEquals("Invalid mobile number", screen.view<EditText>(R.id.mobileEditText).error)
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })

        fill(screen, R.id.mobileEditText to "9123456780")
        screen.view<Button>(R.id.registerButton).performClick()
        assertEquals("Required field", screen.view<EditText>(R.id.classButton).error)
        val picker = ShadowDialog.getLatestDialog()
        assertTrue(picker.isShowing)
        assertEquals("Class", picker.findViewById<TextView>(R.id.select_title).text.toString())
        assertNull(TestSupport.nextStarted(screen))
    }

    /**
     * Creates a Class 10 demo account through api, seeds the OTP screen's companion fields from
     * the reply, and launches the screen with no extras.
     */
    private fun startOtpScreen(name: String): Pair<Alpha04VerifyOTPDemoActivity, JSONObject> {
        // Nine-digit suffix from the clock, e.g. nanoTime 12345 gives 000012345 and so the mobile
        // 9000012345.
        val mobile = "9" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')
        val reply = api("api/student/create_demo_account", "name" to name, "username" to unique("otp"),
            "mobile" to mobile, "password" to "pass123", "classid" to classId("Class 10")).getJSONObject("data")
        Alpha04VerifyOTPDemoActivity.mobileNo = mobile
        Alpha04VerifyOTPDemoActivity.otp = reply.getString("otp")
        Alpha04VerifyOTPDemoActivity.userId = reply.getString("id")
        val screen = start(Alpha04VerifyOTPDemoActivity::class.java).get()
        assertFalse(screen.isFinishing)
        // put adds the mobile to the reply object itself, so callers get every field later calls
        // need.
        return screen to reply.put("mobile", mobile)
    }

    /**
     * Writes code[0] to code[3] into the four boxes, so code needs at least four characters; any
     * extra ones are ignored.
     */
    private fun enterOtp(screen: Activity, code: String) {
        val boxes = listOf(R.id.editText_otp1, R.id.editText_otp2, R.id.editText_otp3, R.id.editText_otp4)
        for ((i, id) in boxes.withIndex()) fill(screen, id to code[i].toString())
        screen.view<Button>(R.id.continueButton).performClick()
    }

    /**
     * The issued OTP must complete registration and reach the demo dashboard; a second completion
     * call then has to report the account as already verified.
     */
    @Test
    fun verifyOtpCompletesDemoRegistration() {
        TestSupport.grantPermissions()
        val (screen, account) = startOtpScreen("Otp Pupil")
        enterOtp(screen, account.getString("otp"))
        val dashboard = open(next(screen, "the student dashboard"), Alpha08DashboardStudentActivity::class.java)
        assertEquals("Welcome Otp Pupil", dashboard.text(R.id.welcomeTextView))
        assertEquals(Constants.DEMO, prefs().getInt(Constants.PREFS_ACCOUNT_TYPE, -1))
        assertEquals(account.getString("username"), prefs().getString(Constants.PREFS_STUDENT_USERNAME, ""))
        val again = api("api/student/complete_register_demo_account", "userid" to account.getString("id"), "mobile" to account.getString("mobile"))
        assertEquals("This account is already verified", again.getString("message"))
    }

    /**
     * Each pass runs out the countdown, taps resend and waits for the button to disable again; up
     * to three passes are allowed because a new four-digit code can equal the old one. The old
     * code must then be refused and the boxes cleared.
     */
    @Test
    fun resendOtpAfterCountdownReplacesCode() {
        TestSupport.grantPermissions()
        val (screen, account) = startOtpScreen("Resend Pupil")
        val resend = screen.view<Button>(R.id.resendOtpButton)
        val first = account.getString("otp")
        assertFalse(resend.isEnabled)
        var tries = 0
        // tries++ < 3 permits passes with tries 0, 1 and 2 only.
        while (tries++ < 3 && Alpha04VerifyOTPDemoActivity.otp == first) {
            // Advances 45 s of main-looper time at once, so the countdown ends without real
            // waiting.
            ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
            assertEquals("RESEND NOW", resend.text.toString())
            assertTrue(resend.isEnabled)
            resend.performClick()
            waitFor("the new code") { !resend.isEnabled }
        }
        val fresh = Alpha04VerifyOTPDemoActivity.otp!!
        assertNotEquals(first, fresh)
        assertTrue(fresh.matches(Regex("\\d{4}")))
        assertTrue(resend.text.startsWith("Resend OTP at"))

        // The first code is stale, so it must be refused with a dialog and leave nothing started.
        enterOtp(screen, first)
        answerDialog("Incorrect OTP")
        assertEquals("", screen.text(R.id.editText_otp1))
        assertNull(TestSupport.nextStarted(screen))
    }

    /**
     * Logout from the drawer menu, confirmed in its dialog, must reach login, finish the dashboard
     * and leave preferences completely empty.
     */
    private fun logout(dashboard: Activity) {
        dashboard.view<ImageView>(R.id.action_menu).performClick()
        dashboard.view<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_logout, 0)
        answerDialog("Are you sure, logout?")
        open(next(dashboard, "the login screen"), Alpha02LoginCommonActivity::class.java)
        assertTrue(dashboard.isFinishing)
        assertTrue(prefs().all.isEmpty())
    }

    @Test
    fun teacherLogsOutFromDrawer() {
        TestSupport.grantPermissions()
        TestSupport.teacher()
        logout(start(Alpha05DashboardTeacherActivity::class.java).get())
    }

    @Test
    fun studentLogsOutFromDrawer() {
        TestSupport.grantPermissions()
        TestSupport.student()
        logout(start(Alpha08DashboardStudentActivity::class.java).get())
    }

    /**
     * Overwrites the stored token before the subject list loads with load_data video_class;
     * answering the session dialog must then lead to login and finish this screen.
     */
    @Test
    fun expiredTokenAlertLeadsToLogin() {
        TestSupport.grantPermissions()
        TestSupport.student()
        prefs().edit().putString(Constants.PREFS_STUDENT_TOKEN, "expired").commit()
        val screen = start(Alpha09SubjectsStudentActivity::class.java, "load_data" to "video_class").get()
        answerDialog("Session expired, please login again")
        open(next(screen, "the login screen"), Alpha02LoginCommonActivity::class.java)
        assertTrue(screen.isFinishing)
    }

    /**
     * Sets the global development-settings flag to 1; each dashboard must then show the warning
     * and finish once it is answered, checked for teacher and then student sessions.
     */
    @Test
    fun developerModeBlocksBothDashboards() {
        TestSupport.grantPermissions()
        Settings.Global.putInt(TestSupport.app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        for ((signIn, cls) in listOf({ TestSupport.teacher() } to Alpha05DashboardTeacherActivity::class.java,
                { TestSupport.student() } to Alpha08DashboardStudentActivity::class.java)) {
            signIn()
            val dashboard = start(cls).get()
            answerDialog(TestSupport.app.getString(R.string.developer_mode_warning))
            assertTrue(dashboard.isFinishing)
        }
    }

    /**
     * No grantPermissions call here, so each screen is expected to ask for RECORD_AUDIO first;
     * denying every requested permission must finish it.
     */
    @Test
    fun denyingRecordAudioClosesLoginAndDashboards() {
        TestSupport.student()
        for (cls in listOf(Alpha02LoginCommonActivity::class.java, Alpha05DashboardTeacherActivity::class.java,
                Alpha08DashboardStudentActivity::class.java)) {
            val screen = start(cls).get()
            val request = shadowOf(screen).lastRequestedPermission
            assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0])
            assertFalse(screen.isFinishing)
            // The result array matches the requested length, with every entry PERMISSION_DENIED.
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            // The class name is the assertion message, identifying which screen stayed open.
            assertTrue(cls.simpleName, screen.isFinishing)
        }
    }

    /**
     * Empty permission and result arrays, as Android delivers for an interrupted request, must
     * leave both dashboards open.
     */
    @Test
    fun interruptedPermissionRequestLeavesDashboardsOpen() {
        for ((signIn, cls) in listOf({ TestSupport.teacher() } to Alpha05DashboardTeacherActivity::class.java,
                { TestSupport.student() } to Alpha08DashboardStudentActivity::class.java)) {
            signIn()
            val screen = start(cls).get()
            screen.onRequestPermissionsResult(shadowOf(screen).lastRequestedPermission.requestCode, arrayOf(), IntArray(0))
            assertFalse(cls.simpleName, screen.isFinishing)
        }
    }
}
