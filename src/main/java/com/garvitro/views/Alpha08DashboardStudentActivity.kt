/*
 * Runs the student dashboard screen. onCreate binds the views, greets the user by a stored name,
 * asks for missing runtime permissions, wires the drawer menu and the study-material and video
 * cards, and shows a blocking alert when developer mode is detected. onResume rereads the stored
 * account type each time the screen returns: student accounts get the exam and leaderboard cards,
 * a notification-count request and a device-binding check; demo accounts lose those cards; any
 * other type closes the screen. Both network checks are inner tasks that read the user id and
 * token from the same shared preferences. A failed device check clears those preferences and sends
 * the user back to login.
 */
package com.garvitro.views

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.garvitro.R
import com.garvitro.utils.AppUpdateValidation
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UniqueID
import com.garvitro.utils.UtilityFunctions
import com.garvitro.utils.Variables
import com.google.android.material.navigation.NavigationView

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class Alpha08DashboardStudentActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Opened in onCreate before anything else reads it. onResume, the logout handler and both
     * inner tasks rely on that through the !! and ?. accesses.
     */
    private var sharedPreferences: SharedPreferences? = null
    private lateinit var welcomeTextView: TextView
    private lateinit var action_menu: ImageView
    private lateinit var drawer_layout: DrawerLayout
    private lateinit var cardViewStudyMaterials: CardView
    private lateinit var cardViewExam: CardView
    private lateinit var cardViewVideos: CardView
    private lateinit var cardViewLeaderBoard: CardView
    /**
     * Filled by checkIfAlreadyhavePermission with every permission not yet granted, then turned
     * into the request array. It is only initialized when SDK_INT is above 22.
     */
    private lateinit var permissionsList: MutableList<String>
    /**
     * Ties the permission request to its answer in onRequestPermissionsResult. Results with any
     * other code go to the superclass.
     */
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124
    private lateinit var notificationsFL: FrameLayout
    /**
     * Declared as a plain View because only its visibility is changed, by GetNotificationCount.
     */
    private lateinit var countTV: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        welcomeTextView = findViewById(R.id.welcomeTextView)
        action_menu = findViewById(R.id.action_menu)
        cardViewStudyMaterials = findViewById(R.id.cardViewStudyMaterials)
        cardViewExam = findViewById(R.id.cardViewExam)
        cardViewVideos = findViewById(R.id.cardViewVideos)
        cardViewLeaderBoard = findViewById(R.id.cardViewLeaderBoard)
        drawer_layout = findViewById(R.id.drawer_layout)
        notificationsFL = findViewById(R.id.notificationsFL)
        countTV = findViewById(R.id.countTV)
        // With no stored name, the empty-string default yields just "Welcome ".
        welcomeTextView.text = "Welcome " + sharedPreferences!!.getString(Constants.PREFS_STUDENT_NAME, "")

        // Runtime permissions are only requested on API 23 and above. Below that, permissionsList
        // is never initialized.
        if (Build.VERSION.SDK_INT > 22) {
            permissionsList = mutableListOf()

            // The check must run before the request because it is what fills permissionsList.
            if (!checkIfAlreadyhavePermission()) {
                requestForSpecificPermission()
            }
        }

        action_menu.setOnClickListener {
            drawer_layout.openDrawer(Gravity.RIGHT);
        }

        val navigationView: NavigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        AppUpdateValidation.getUpdateChecker(this)

        cardViewStudyMaterials.setOnClickListener {
            // Both cards open the same subject screen and differ only in the "load_data" extra,
            // "study_materials" here and "video_class" below.
            startActivity(Intent(this@Alpha08DashboardStudentActivity, Alpha09SubjectsStudentActivity::class.java).putExtra("load_data","study_materials"))
        }
        cardViewVideos.setOnClickListener {
            startActivity(Intent(this@Alpha08DashboardStudentActivity, Alpha09SubjectsStudentActivity::class.java).putExtra("load_data","video_class"))
        }

        // The alert has an empty negative button text and both boolean flags set to false. Its
        // positive action calls finishAffinity for this task and then finish.
        if (UtilityFunctions.checkDeveloperMode(this)) {
            val message = getString(R.string.developer_mode_warning)
            val positiveButtonText = getString(R.string.ok)
            val negativeButtonText = ""

            UtilityFunctions.showAlertOnActivity(this, message, positiveButtonText, negativeButtonText, false, false, {
                ActivityCompat.finishAffinity(this@Alpha08DashboardStudentActivity)
                finish()
            }, {

            })
        }

    }

    /**
     * Runs on every return to the screen, so the account type is rechecked and the click listeners
     * are reassigned each time. A missing account type defaults to STUDENT.
     */
    override fun onResume() {
        super.onResume()

        // Example: a stored STUDENT value, or none at all, shows the cards; DEMO hides them; any
        // other value reaches finish below.
        if (sharedPreferences?.getInt(
                Constants.PREFS_ACCOUNT_TYPE,
                Constants.STUDENT
            ) == Constants.STUDENT
        ) {
            cardViewExam.visibility = View.VISIBLE
            cardViewLeaderBoard.visibility = View.VISIBLE

            // Exam and leaderboard cards open the same exam list, and the boolean "leaderboard"
            // extra is the only difference.
            cardViewExam.setOnClickListener {
                startActivity(
                    Intent(
                        this@Alpha08DashboardStudentActivity,
                        Alpha10AllExamsListActivity::class.java
                    ).putExtra("leaderboard", false)
                )
            }

            cardViewLeaderBoard.setOnClickListener {
                startActivity(
                    Intent(
                        this@Alpha08DashboardStudentActivity,
                        Alpha10AllExamsListActivity::class.java
                    ).putExtra("leaderboard", true)
                )
            }

            if (ConnectionDetector.isConnected(this@Alpha08DashboardStudentActivity)) {
                // The count is requested again on every resume while online. Offline, only a
                // snackbar on the drawer layout appears and the badge keeps its previous
                // visibility.
                GetNotificationCount().execute()
            } else {
                ConnectionDetector.errorSnackbar(drawer_layout)
            }

            notificationsFL.visibility = View.VISIBLE
            notificationsFL.setOnClickListener {
                startActivity(Intent(this@Alpha08DashboardStudentActivity, Alpha17NotificationListActivity::class.java))
            }

            val deviceUniqueId = UniqueID.getDeviceUniqueID()

            // The binding check is skipped when the device id is empty or
            // Variables.checkedUniqueID is already true. This file reads that flag but never sets
            // it.
            if (deviceUniqueId.isNotEmpty()) {
                if (!Variables.checkedUniqueID) {
                    if (ConnectionDetector.isConnected(this@Alpha08DashboardStudentActivity)) {
                        CheckUniqueID().execute()
                    } else {
                        ConnectionDetector.errorSnackbar(drawer_layout)
                    }
                }
            }

        } else if (sharedPreferences?.getInt(
                Constants.PREFS_ACCOUNT_TYPE,
                Constants.STUDENT
            ) == Constants.DEMO
        ) {
            cardViewExam.visibility = View.GONE
            cardViewLeaderBoard.visibility = View.GONE
        } else {
            // Any account type other than STUDENT or DEMO closes the dashboard without opening
            // another screen.
            finish()
        }
    }

    /**
     * Only the logout item is acted on, yet every item returns true and so is reported as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_logout) {
            UtilityFunctions.showAlertOnActivity(
                this,
                "Are you sure, logout?",
                "YES",
                "NO",
                true,
                true,
                {
                    // commit writes synchronously, so the cleared preferences are stored before
                    // the login screen starts and finishAffinity closes the remaining activities
                    // of this task.
                    sharedPreferences!!.edit().clear().commit()
                    startActivity(Intent(this, Alpha02LoginCommonActivity::class.java))
                    this@Alpha08DashboardStudentActivity.finishAffinity()
                }, {

                }
            )
        }
        return true
    }

    /**
     * Returns true only when all four permissions are granted, appending each missing one to
     * permissionsList. The two storage permissions are added as a pair when either is missing: if
     * only WRITE is denied, both READ and WRITE are appended and the result is false.
     */
    private fun checkIfAlreadyhavePermission(): Boolean {
        var result = true
        val permissionRecordAudio = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        )
        val permissionReadStorage = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val permissionWriteStorage = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val permissionReadPhoneState = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_PHONE_STATE
        )

        //Add permission to list of permission not granted
        if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.RECORD_AUDIO)
            result = false
        }

        if (permissionReadStorage != PackageManager.PERMISSION_GRANTED || permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            result = false
        }

        if (permissionReadPhoneState != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_PHONE_STATE)
            result = false
        }

        return result
    }

    private fun requestForSpecificPermission() {
        // requestPermissions takes an array, so the collected list is converted here.
        val permissions = permissionsList.toTypedArray()
        ActivityCompat.requestPermissions(
            this,
            permissions,
            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {

        when (requestCode) {
            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS -> {
                // Only grantResults[0], the answer for the first requested permission, is
                // examined, and a denial there finishes the screen. An empty result array leaves
                // the screen open.
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish()
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Posts the stored user id and this device's unique id to the check_unique_id endpoint. The
     * JSON reply decides in onPostExecute whether the session stays.
     */
    inner class CheckUniqueID : AsyncTaskCoroutine<Void, JSONObject?>() {
        override fun doInBackground(vararg voids: Void?): JSONObject? {
            val jParser = JsonParser()
            val params: MutableMap<String, String> = HashMap()

            // When no id is stored, the empty-string default is sent as user_id.
            val userId = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["user_id"] = userId
            val uniqueID = UniqueID.getDeviceUniqueID()
            params["unique_id"] = uniqueID

            return jParser.makeHttpRequest(
                Constants.BASE_URL + "api/student/check_unique_id", "POST", params
            )
        }

        override fun onPostExecute(result: JSONObject?) {
            try {
                if (result != null) {
                    // getBoolean throws JSONException when "status" is absent or not a boolean.
                    // The catch below only prints the trace, leaving the dashboard unchanged, and
                    // a null result is ignored the same way.
                    val status = result.getBoolean("status")
                    if (!status) {
                        // The preferences are cleared before the alert appears, so the session is
                        // already gone even if the dialog is never confirmed.
                        sharedPreferences!!.edit().clear().commit()

                        UtilityFunctions.showAlertOnActivity(
                            this@Alpha08DashboardStudentActivity,
                            "Your account is locked to another device. Contact Admin for support",
                            "OK",
                            "",
                            false,
                            false,
                            {
                                startActivity(
                                    Intent(
                                        this@Alpha08DashboardStudentActivity,
                                        Alpha02LoginCommonActivity::class.java
                                    )
                                )
                                // finishAffinity after starting login leaves the login screen as
                                // the only one reachable with back.
                                this@Alpha08DashboardStudentActivity.finishAffinity()
                            },
                            {

                            })
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the stored user id and token to the get_notification_count endpoint and toggles the
     * badge from the reply.
     */
    private inner class GetNotificationCount : AsyncTaskCoroutine<Void, JSONObject?>() {
        override fun doInBackground(vararg voids: Void?): JSONObject? {
            val jParser = JsonParser()
            val args: MutableMap<String, String> = HashMap()

            val userId = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            args["user_id"] = userId

            // A missing token is sent as an empty string through the default.
            val token = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            args["token"] = token

            return jParser.makeHttpRequest(
                Constants.BASE_URL + "api/student/get_notification_count",
                "POST", args
            )
        }

        override fun onPostExecute(result: JSONObject?) {
            try {
                if (result != null) {
                    val status = result.getBoolean("status")
                    if (status) {
                        // "data" is read as text and parsed to Long. For example, "3" gives 3 and
                        // shows the badge, while "0" or a non-numeric value such as "abc" hides
                        // it. A false status or a null result leaves the badge unchanged.
                        val data = result.getString("data")
                        val count = data.toLongOrNull()
                        if (count != null && count > 0) {
                            countTV.visibility = View.VISIBLE
                        } else {
                            countTV.visibility = View.GONE
                        }
                    }
                }
            } catch (e: JSONException) {
                // Missing or mistyped "status" or "data" fields end here, and the badge keeps its
                // current visibility.
                e.printStackTrace()
            }
        }
    }
}
