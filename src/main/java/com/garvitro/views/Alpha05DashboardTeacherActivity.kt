/*
 * Shows the teacher dashboard, which greets the stored user name, opens the class-selection screen
 * in study-material or video mode from two cards, and offers logout through a right-side
 * navigation drawer. onCreate wires every view and listener, asks for audio and storage
 * permissions when they are missing, runs the update check, and shows an alert that closes the app
 * if developer mode is detected. checkIfAlreadyhavePermission fills permissionsList, and
 * requestForSpecificPermission then sends that list, so the two must run in that order.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.garvitro.R
import com.garvitro.utils.AppUpdateValidation
import com.garvitro.utils.Constants
import com.garvitro.utils.UtilityFunctions.Companion.checkDeveloperMode
import com.garvitro.utils.UtilityFunctions.Companion.showAlertOnActivity
import com.google.android.material.navigation.NavigationView
import androidx.appcompat.app.AppCompatActivity

class Alpha05DashboardTeacherActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {
    /**
     * onRequestPermissionsResult matches this code to recognise this screen's own permission
     * request.
     */
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124
    private var sharedPreferences: SharedPreferences? = null
    private lateinit var welcomeTextView: TextView
    private lateinit var cardViewStudyMaterials: CardView
    private lateinit var cardViewVideos: CardView
    private lateinit var action_menu: ImageView
    /**
     * Set only when SDK_INT > 22, and both permission helpers use it, so calling them on older
     * versions would throw an uninitialised-property exception.
     */
    private lateinit var permissionsList: MutableList<String>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teacher_options)
        this.supportActionBar?.hide()
        welcomeTextView = findViewById(R.id.welcomeTextView)
        cardViewStudyMaterials = findViewById(R.id.cardViewStudyMaterials)
        cardViewVideos = findViewById(R.id.cardViewVideos)
        action_menu = findViewById(R.id.action_menu)

        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        // When no name is stored, the "" default produces plain "Welcome ".
        welcomeTextView.text =
            "Welcome " + sharedPreferences!!.getString(Constants.PREFS_STUDENT_NAME, "")
        // Both cards open the same activity, and the "load_data" extra ("study_materials" or
        // "video_class") selects what it loads.
        cardViewStudyMaterials.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    Alpha06ClassSelTeacherActivity::class.java
                ).putExtra("load_data", "study_materials")
            )
        }
        cardViewVideos.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    Alpha06ClassSelTeacherActivity::class.java
                ).putExtra("load_data", "video_class")
            )
        }
        // Runtime permissions apply from API 23 onward, so the list is created and the check is
        // made only there.
        if (Build.VERSION.SDK_INT > 22) {
            permissionsList = arrayListOf()

            if (!checkIfAlreadyhavePermission()) {
                requestForSpecificPermission()
            }
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // DrawerLayout opens the drawer whose gravity matches, so the layout's NavigationView has
        // to sit on the right edge.
        action_menu.setOnClickListener({
            drawer.openDrawer(Gravity.RIGHT) // open drawer
        })

        val nav_view = findViewById<NavigationView>(R.id.nav_view)
        nav_view.setNavigationItemSelectedListener(this)
        AppUpdateValidation.getUpdateChecker(this)
        if (checkDeveloperMode(this@Alpha05DashboardTeacherActivity)) {
            showAlertOnActivity(this@Alpha05DashboardTeacherActivity,
                getString(R.string.developer_mode_warning),
                getString(R.string.ok),
                "",
                false,
                false,
                {
                    // finishAffinity closes this activity and those below it in the task, so the
                    // app cannot be used while developer mode is on.
                    ActivityCompat.finishAffinity(this@Alpha05DashboardTeacherActivity)
                    finish()
                },
                {

                })
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Logout is the only handled item, and any other item still returns true and is shown
            // as selected.
            R.id.action_logout -> {
                showAlertOnActivity(this@Alpha05DashboardTeacherActivity,
                    "Are you sure, logout?",
                    "YES",
                    "NO",
                    true,
                    true,
                    {
                        // commit() clears every stored preference synchronously before the login
                        // screen starts, so it reads no stored user data.
                        sharedPreferences!!.edit().clear().commit()
                        startActivity(
                            Intent(
                                this,
                                Alpha02LoginCommonActivity::class.java
                            )
                        )
                        // Removing the dashboard and the activities below it means Back from the
                        // login screen cannot return here.
                        finishAffinity()
                    },
                    {

                    })
            }
        }
        return true
    }

    /**
     * Returns false and appends to permissionsList for each missing group. Read and write storage
     * are added together when either is missing, so if audio is granted and write is refused, the
     * list becomes [READ, WRITE] and the method returns false.
     */
    private fun checkIfAlreadyhavePermission(): Boolean {
        var valid = true
        val record_audio =
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        if (record_audio != PackageManager.PERMISSION_GRANTED) {
            valid = false
            permissionsList.add(Manifest.permission.RECORD_AUDIO)
        }

        val readExternalStorage =
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val writeExternalStorage =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (readExternalStorage != PackageManager.PERMISSION_GRANTED || writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            valid = false
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        return valid
    }

    private fun requestForSpecificPermission() {
        val permissions = permissionsList.toTypedArray()
        ActivityCompat.requestPermissions(
            this,
            permissions,
            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Only grantResults[0] is checked. With [RECORD_AUDIO, READ, WRITE], refusing audio
            // finishes the screen, while refusing storage alone does not. An empty result array
            // leaves the screen open.
            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS -> if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
