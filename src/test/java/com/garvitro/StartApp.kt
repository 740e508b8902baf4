/*
 * Follows the launch path one screen at a time. open builds each activity from the intent the
 * previous screen started, waits, and prints the screen's class and its visible texts. start
 * chains these calls from the launcher through the splash to login.
 */
package com.garvitro

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The README's start command, not a test: Robolectric is the app's host here, and this does
 * the host's part and no more. It starts the manifest's launcher activity, lets its 3 s splash
 * pass, and prints which screen opened and its visible texts. With -Dlogin=user:password
 * (and -Dteacher=true) it also signs in through the login screen against the backend
 * stand-in and prints the screen that follows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        TestSupport.grantPermissions()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TestSupport.app.packageName)
        // Takes the first activity in the package that answers the main launcher intent.
        val launcher = TestSupport.app.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
        var screen = open(launch.setClassName(TestSupport.app, launcher))
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        // Stops if the splash started nothing. Without a login property the run ends after that
        // screen.
        screen = open(TestSupport.nextStarted(screen) ?: return)
        val login = System.getProperty("login") ?: return
        if (System.getProperty("teacher") == "true") screen.findViewById<Button>(R.id.button_teacher).performClick()
        // Splits at the first colon, so a:b:c gives user a and password b:c.
        screen.findViewById<EditText>(R.id.usernameEditText).setText(login.substringBefore(':'))
        screen.findViewById<EditText>(R.id.passwordEditText).setText(login.substringAfter(':'))
        screen.findViewById<Button>(R.id.loginButton).performClick()
        // screen is reassigned inside the lambda, so the login screen is kept in a val to poll its
        // started activities.
        val loginScreen = screen
        // Ends once a new screen has been opened or an alert dialog is showing.
        TestSupport.waitFor("the login reply") { shadowOf(loginScreen).nextStartedActivity?.also { screen = open(it) } != null || TestSupport.dialogText() != null }
        TestSupport.dialogText()?.let { println("Alert: $it") }
    }

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        TestSupport.waitFor("the screen to settle", 3000) { true }
        println("Screen: ${cls.simpleName}")
        println("Texts: " + texts(activity.window.decorView).joinToString(" | "))
        return activity
    }

    /**
     * Walks the view tree depth first. Invisible views are skipped together with their children,
     * and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
