/*
 * Shows a splash layout with a fixed version label, then, after a three second delay posted to the
 * main looper, sends the user to a dashboard or to the login screen depending on the login flag
 * and account type saved in shared preferences.
 */
package com.garvitro.views

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garvitro.R
import com.garvitro.utils.Constants

class Alpha01SplashScreenActivity : AppCompatActivity() {

    private var sharedPreferences: SharedPreferences? = null
    private lateinit var versionTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        versionTextView = findViewById(R.id.versionTextView)
        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE)

        versionTextView.setText("Ver 2.0")

        Handler(Looper.getMainLooper()).postDelayed({
            if (sharedPreferences!!.getBoolean(Constants.PREFS_IS_LOGIN, false)) {
                // Any stored account type other than TEACHER opens the student dashboard,
                // including the STUDENT default used when the key is absent.
                if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) != Constants.TEACHER) {
                    startActivity(Intent(this, Alpha08DashboardStudentActivity::class.java))
                }else{
                    startActivity(Intent(this, Alpha05DashboardTeacherActivity::class.java))
                }
                // finishAffinity clears the whole task for a logged-in user; the login branch only
                // finishes this screen, so login stays on top.
                finishAffinity()
            }else{
                startActivity(Intent(this, Alpha02LoginCommonActivity::class.java))
            }
            finish()
        }, 3000)


    }
}
