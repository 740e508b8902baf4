/*
 * Lets the user pick a student or teacher role, validates the typed credentials and posts them to
 * a role-specific login endpoint through LoginBackground. On a successful response it saves the
 * user's details, account type and login flag in shared preferences and opens the matching
 * dashboard. The login, username and password fields are written by the click listeners and then
 * read by the background task, so they carry state from the UI into the request and result
 * handling. On API levels above 22 it also asks for audio and storage permissions at startup, and
 * closes the screen if the first one is denied.
 */
package com.garvitro.views

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.garvitro.R
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class Alpha02LoginCommonActivity : AppCompatActivity() {

    private lateinit var loginButton: Button
    private lateinit var usernameEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var registerButton: TextView
    private lateinit var coordinator_layout: ScrollView

    private lateinit var button_student: Button
    private lateinit var button_teacher: Button
    private lateinit var view_student: View
    private lateinit var view_teacher: View

    var sharedPreferences: SharedPreferences? = null
    /**
     * Captured from the text fields at click time; LoginBackground reads these fields and not the
     * EditTexts.
     */
    var username: String = ""
    var password: String = ""
    /**
     * Role chosen by the toggle buttons; it picks the endpoint, the stored account type and the
     * dashboard. It defaults to student, so without a tap the student endpoint is used.
     */
    var login: String = "student"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_common)
        coordinator_layout = findViewById(R.id.coordinator_layout)


        loginButton = findViewById(R.id.loginButton)
        usernameEditText = findViewById(R.id.usernameEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        registerButton = findViewById(R.id.registerButton)

        button_student = findViewById(R.id.button_student)
        button_teacher = findViewById(R.id.button_teacher)
        view_student = findViewById(R.id.view_student)
        view_teacher = findViewById(R.id.view_teacher)
        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE)

        // Runtime permissions start at API 23; permissionsList is only initialised here, so the
        // lateinit list must be set before checkIfAlreadyhavePermission fills it.
        if (Build.VERSION.SDK_INT > 22) {
            permissionsList = ArrayList()
            if (!checkIfAlreadyhavePermission()) {
                requestForSpecificPermission()
            }
        }

        // Each role button marks itself with colorPrimaryDark and its indicator view with
        // colorAccent, and resets the other pair to colorPrimary.
        button_student.setOnClickListener {
            button_student.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
            button_teacher.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            view_student.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
            view_teacher.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            login = "student"
        }

        button_teacher.setOnClickListener {
            button_student.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            button_teacher.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
            view_student.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            view_teacher.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
            login = "teacher"
        }

        loginButton.setOnClickListener {
            username = usernameEditText.text.toString().trim()
            password = passwordEditText.text.toString().trim()

            // Validation runs before the connectivity check, so empty fields show an inline error
            // without touching the network.
            if (validateFields()) {
                if(ConnectionDetector.isConnected(this)){
                    LoginBackground().execute()
                }else{
                    ConnectionDetector.errorSnackbar(coordinator_layout)
                }
            }
        }

        registerButton.setOnClickListener {
            startActivity(Intent(this, Alpha03RegisterDemoActivity::class.java))
        }

    }

    /**
     * The username is checked first, so only the first empty field gets the error and focus;
     * because of the trim, input made only of spaces counts as empty.
     */
    private fun validateFields(): Boolean {
        if (username.length == 0) {
            usernameEditText.error = "Required field"
            usernameEditText.requestFocus()
            return false
        } else if (password.length == 0) {
            passwordEditText.error = "Required field"
            passwordEditText.requestFocus()
            return false
        }
        return true
    }

    //runtimepermission
    private lateinit var permissionsList: MutableList<String>
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124
    /**
     * The missing permissions are added to permissionsList as a side effect. Storage read and
     * write are added as a pair if either is missing, so with read granted and write denied both
     * are requested. Returns true only when nothing was added.
     */
    private fun checkIfAlreadyhavePermission(): Boolean {
        var permissionRecordAudio: Int
        var permissionReadStorage: Int
        var permissionWriteStorage: Int
        var hasPermission: Boolean
        permissionRecordAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        permissionReadStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        permissionWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        hasPermission = true
        if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.RECORD_AUDIO)
            hasPermission = false
        }
        if (permissionReadStorage != PackageManager.PERMISSION_GRANTED || permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            hasPermission = false
        }
        return hasPermission
    }

    private fun requestForSpecificPermission() {
        ActivityCompat.requestPermissions(this, permissionsList.toTypedArray(), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Only grantResults[0] is checked. That is record audio when it was requested,
            // otherwise the read storage entry. An empty result array leaves the screen open.
            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS -> if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    //account verify
    inner class LoginBackground : AsyncTaskCoroutine<Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // The progress dialog stays up until onPostExecute dismisses it, whatever the outcome.
            UtilityFunctions.showProgressDialog(this@Alpha02LoginCommonActivity)
        }

        override fun doInBackground(vararg params: Void): JSONObject? {
            val jsonParser = JsonParser()

            // This local map shadows the vararg params, which is unused.
            val params = HashMap<String, String>()
            params.put("username", username)
            params.put("password", password)

            // Returns whatever makeHttpRequest returns, which onPostExecute treats as possibly
            // null.
            if (login == "student") {
                return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/student/login", "POST", params)
            } else {
                return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/teacher/login", "POST", params)
            }


        }


        override fun onPostExecute(result: JSONObject?) {
            UtilityFunctions.dismissProgressDialog()
            // A null result only dismisses the dialog and gives the user no message.
            if (result != null) {
                try {
                    if (result.getBoolean("status")) {
                        val data = result.getJSONObject("data")
                        // The user record is expected under the key "0" inside data. A missing key
                        // or field throws a JSONException, caught below, so nothing is saved and
                        // no screen opens.
                        val user = data.getJSONObject("0")
                        // Both roles use the STUDENT-named keys. The stored username is the typed
                        // one, not a value from the response.
                        val editor = sharedPreferences!!.edit()
                        editor.putString(Constants.PREFS_STUDENT_NAME, user.getString("name"))
                        editor.putString(Constants.PREFS_STUDENT_USER_ID, user.getString("id"))
                        editor.putString(Constants.PREFS_STUDENT_USERNAME, username)
                        editor.putString(Constants.PREFS_STUDENT_TOKEN, user.getString("token"))
                        if (login == "student") {
                            // Only student logins read the demo flag: demo true stores DEMO,
                            // otherwise STUDENT, and teacher logins always store TEACHER.
                            if (user.getBoolean("demo")) {
                                editor.putInt(Constants.PREFS_ACCOUNT_TYPE, Constants.DEMO)
                            } else {
                                editor.putInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT)
                            }
                        } else {
                            editor.putInt(Constants.PREFS_ACCOUNT_TYPE, Constants.TEACHER)
                        }
                        editor.putBoolean(Constants.PREFS_IS_LOGIN, true)
                        // commit writes synchronously, so the login flag is saved before the
                        // dashboard starts; the splash screen reads that flag on the next launch.
                        editor.commit()

                        // A demo student also goes to the student dashboard, matching the splash
                        // screen, which sends every non-teacher type there.
                        if (login == "student") {
                            startActivity(Intent(this@Alpha02LoginCommonActivity, Alpha08DashboardStudentActivity::class.java))
                        }else{
                            startActivity(Intent(this@Alpha02LoginCommonActivity, Alpha05DashboardTeacherActivity::class.java))
                        }
                        finishAffinity()
                    } else {
                        // A false status shows the server's message in an alert with an OK button
                        // and empty callbacks; the user stays on this screen.
                        UtilityFunctions.showAlertOnActivity(this@Alpha02LoginCommonActivity, result.getString("message"), "OK",
                                "",
                                false,
                                true,
                                {},
                                {}
                        )
                    }

                } catch (e: JSONException) {
                    // Parse failures are only printed to the log; the user sees nothing after the
                    // dialog closes.
                    e.printStackTrace()
                }
            }
        }
    }
}
