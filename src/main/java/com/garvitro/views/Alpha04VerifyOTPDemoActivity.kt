/*
 * Drives a four-box one-time-code screen that finishes sign-up of a demo account, checking the
 * typed code against a code held in the companion before calling the server. The code, mobile
 * number and user id come in through companion fields that are set before the activity starts.
 * Text watchers, focus listeners and key listeners on the four boxes together move the cursor
 * forward as digits are typed and back on delete. A 45-second countdown gates the resend button,
 * and each resend replaces the stored code and restarts the countdown. On a successful completion
 * call, the session is saved to shared preferences and the dashboard replaces every activity in
 * the task.
 */
package com.garvitro.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.garvitro.R
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Network work runs in the two inner AsyncTaskCoroutine subclasses, which show a progress dialog
 * before the request and dismiss it before reading the reply.
 */
class Alpha04VerifyOTPDemoActivity : AppCompatActivity() {

    private lateinit var editText_otp1: EditText
    private lateinit var editText_otp2: EditText
    private lateinit var editText_otp3: EditText
    private lateinit var editText_otp4: EditText
    internal lateinit var resendOtpButton: Button
    private lateinit var continueButton: Button
    private lateinit var coordinator_layout: ScrollView
    var sharedPreferences: SharedPreferences? = null
    /**
     * Holds the running countdown so that onDestroy can cancel it; a resend stores its new
     * countdown here.
     */
    private var timer: CountDownTimer? = null

    /**
     * Static state shared by every instance of the screen; otp is the code that validate()
     * compares against and that a successful resend overwrites.
     */
    companion object {
        internal var mobileNo: String? = null
        internal var otp: String? = null
        internal var userId: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_o_t_p)
        editText_otp1 = findViewById(R.id.editText_otp1)
        editText_otp2 = findViewById(R.id.editText_otp2)
        editText_otp3 = findViewById(R.id.editText_otp3)
        editText_otp4 = findViewById(R.id.editText_otp4)
        continueButton = findViewById(R.id.continueButton)
        resendOtpButton = findViewById(R.id.resendOtpButton)
        coordinator_layout = findViewById(R.id.coordinator_layout)

        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        // If any of the three inputs is null or empty, finish() is requested, but the listeners
        // below are still attached in this call.
        if (mobileNo.isNullOrEmpty()) {
            finish()
        } else if (Companion.userId.isNullOrEmpty()) {
            finish()
        } else if (otp.isNullOrEmpty()) {
            finish()
        }

        editText_otp1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Here count is the number of characters just inserted, so typing one digit moves the
            // cursor to the next box.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (count == 1) editText_otp2.requestFocus()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        editText_otp2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A count of 0 means text was removed rather than added, so the cursor steps back
                // a box; a count of 1 steps it forward.
                when (count) {
                    0 -> editText_otp1.requestFocus()
                    1 -> editText_otp3.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        editText_otp3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                when (count) {
                    0 -> editText_otp2.requestFocus()
                    1 -> editText_otp4.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        editText_otp4.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // The last box moves nowhere on input, but any change re-checks whether all four boxes
            // together hold four characters.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val otp = editText_otp1.text.toString().trim() +
                        editText_otp2.text.toString().trim() +
                        editText_otp3.text.toString().trim() +
                        editText_otp4.text.toString().trim()
                // For example, boxes holding 1, 2, 3 and 4 join to "1234", length 4, so the
                // continue button is made clickable.
                if (otp.isNotEmpty() && otp.length == 4) {
                    continueButton.isClickable = true
                }

                when (count) {
                    0 -> editText_otp3.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // Redirects focus to the earliest empty box, so digits cannot be typed out of order by
        // tapping a later box.
        editText_otp2.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) if (editText_otp1.text.toString().trim().isEmpty()) editText_otp1.requestFocus() }
        editText_otp3.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                when {
                    editText_otp1.text.toString().trim().isEmpty() -> editText_otp1.requestFocus()
                    editText_otp2.text.toString().trim().isEmpty() -> editText_otp2.requestFocus()
                }
            }
        }
        editText_otp4.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                when {
                    editText_otp1.text.toString().trim().isEmpty() -> editText_otp1.requestFocus()
                    editText_otp2.text.toString().trim().isEmpty() -> editText_otp2.requestFocus()
                    editText_otp3.text.toString().trim().isEmpty() -> editText_otp3.requestFocus()
                }
            }
        }
        // The key listener returns false after the focus shift, so the delete key still reaches
        // the box and removes its character.
        editText_otp2.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.keyCode == KeyEvent.KEYCODE_DEL) editText_otp1.requestFocus()
            }
            false
        }
        editText_otp3.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.keyCode == KeyEvent.KEYCODE_DEL) editText_otp2.requestFocus()
            }
            false
        }
        editText_otp4.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.keyCode == KeyEvent.KEYCODE_DEL) editText_otp3.requestFocus()
            }
            false
        }

        // Counts down from 45 seconds with one tick per second; when it ends, the resend button is
        // enabled and relabelled.
        timer = object : CountDownTimer(45000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The remaining milliseconds are divided down to whole seconds, so 30500 ms shows
                // as "Resend OTP at 00: 30".
                resendOtpButton.text = String.format(Locale.getDefault(),
                        "%s 00: %d", "Resend OTP at", millisUntilFinished / 1000)
            }

            override fun onFinish() {
                resendOtpButton.text = "RESEND NOW"
                resendOtpButton.isEnabled = true
            }
        }.start()

        // The completion request is sent only when validate() passes and a connection is present;
        // with no connection, only a snackbar is shown.
        continueButton.setOnClickListener {
            if (validate()) {
                if (ConnectionDetector.isConnected(this)) {
                    CompleteRegisterDemoAccountBackground().execute()
                } else {
                    ConnectionDetector.errorSnackbar(coordinator_layout)
                }
            }
        }

        resendOtpButton.setOnClickListener {
            if (ConnectionDetector.isConnected(this)) {
                ResendOTPBackground().execute()
            } else {
                ConnectionDetector.errorSnackbar(coordinator_layout)
            }
        }

        // The cursor starts in the first box, where the forward chain of text watchers begins.
        editText_otp1.requestFocus()
    }

    /**
     * Cancelling the timer stops its ticks from writing to the button of a destroyed activity.
     */
    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Returns true only when all four boxes are filled and, joined in order, equal the stored
     * companion otp; each failure shows a non-cancelable alert.
     */
    private fun validate(): Boolean {
        val otp = editText_otp1.text.toString().trim() +
                editText_otp2.text.toString().trim() +
                editText_otp3.text.toString().trim() +
                editText_otp4.text.toString().trim()

        when {
            // The infix or does not short-circuit, so all four boxes are read; if any is blank,
            // for example 1, 2, empty, 4, the result is "Invalid OTP".
            editText_otp1.text.toString().trim().isEmpty() or
                    editText_otp2.text.toString().trim().isEmpty() or
                    editText_otp3.text.toString().trim().isEmpty() or
                    editText_otp4.text.toString().trim().isEmpty() -> {
                UtilityFunctions.showAlertOnActivity(this@Alpha04VerifyOTPDemoActivity,
                        "Invalid OTP", "OK", "",
                        cancelable = false, flag_error_image = true,
                        okBtnListener = {}, cancelBtnListener = {})
                editText_otp4.requestFocus()
                return false
            }
            // A full but different code, such as typed "1243" against a stored "1234", counts as
            // incorrect.
            otp != Alpha04VerifyOTPDemoActivity.otp!! -> {
                UtilityFunctions.showAlertOnActivity(this@Alpha04VerifyOTPDemoActivity,
                        "Incorrect OTP", "OK", "",
                        cancelable = false, flag_error_image = true,
                        okBtnListener = {}, cancelBtnListener = {})
                // Clearing fires the text watchers with a count of 0, and the final focus request
                // puts the cursor back in the first box.
                editText_otp1.setText("")
                editText_otp2.setText("")
                editText_otp3.setText("")
                editText_otp4.setText("")
                editText_otp1.requestFocus()
                return false
            }
            else -> return true
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class ResendOTPBackground : AsyncTaskCoroutine<Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
            UtilityFunctions.showProgressDialog(this@Alpha04VerifyOTPDemoActivity)
        }

        override fun doInBackground(vararg voids: Void): JSONObject? {
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            params["userid"] = Companion.userId!!
            params["mobile"] = mobileNo!!
            return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/student/resend_otp", "POST", params)
        }

        /**
         * A null reply shows nothing, and a missing key is only printed as a stack trace; the
         * progress dialog is dismissed in either case.
         */
        override fun onPostExecute(resultJson: JSONObject?) {
            UtilityFunctions.dismissProgressDialog()
            try {
                if (resultJson != null) {
                    if (resultJson.getBoolean("status")) {
                        // The new code from data.otp replaces the companion value, so validate()
                        // from now on accepts only the resent code.
                        Alpha04VerifyOTPDemoActivity.otp = resultJson.getJSONObject("data").getString("otp")
                        resendOtpButton.isEnabled = false
                        // A fresh 45-second countdown with the same label format is built and
                        // stored in timer while the button stays disabled.
                        timer = object : CountDownTimer(45000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                resendOtpButton.text = String.format(Locale.getDefault(),
                                        "%s 00: %d", "Resend OTP at",
                                        millisUntilFinished / 1000)
                            }

                            override fun onFinish() {
                                resendOtpButton.text = "RESEND NOW"
                                resendOtpButton.isEnabled = true
                            }
                        }.start()

                    } else {
                        UtilityFunctions.showAlertOnActivity(this@Alpha04VerifyOTPDemoActivity,
                                resultJson.getString("message"),
                                "OK", "",
                                cancelable = false, flag_error_image = true,
                                okBtnListener = {}, cancelBtnListener = {})
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class CompleteRegisterDemoAccountBackground : AsyncTaskCoroutine<Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
            UtilityFunctions.showProgressDialog(this@Alpha04VerifyOTPDemoActivity)
        }

        override fun doInBackground(vararg voids: Void): JSONObject? {
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            params["userid"] = Companion.userId!!
            params["mobile"] = mobileNo!!
            // The typed code, which validate() has already matched to otp
            params["otp"] = otp!!
            return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/student/complete_register_demo_account", "POST", params)
        }

        override fun onPostExecute(resultJson: JSONObject?) {
            UtilityFunctions.dismissProgressDialog()
            try {
                if (resultJson != null) {
                    if (resultJson.getBoolean("status")) {
                        // The user record sits under the key "0" of the data object, and each
                        // field read below throws JSONException if it is absent.
                        val data = resultJson.getJSONObject("data").getJSONObject("0")

                        // Stores the name, id, username and token, marks the account as a demo,
                        // and sets the logged-in flag.
                        val editor = sharedPreferences!!.edit()
                        editor.putString(Constants.PREFS_STUDENT_NAME, data.getString("name"))
                        editor.putString(Constants.PREFS_STUDENT_USER_ID, data.getString("id"))
                        editor.putString(Constants.PREFS_STUDENT_USERNAME, data.getString("username"))
                        editor.putString(Constants.PREFS_STUDENT_TOKEN, data.getString("token"))
                        editor.putInt(Constants.PREFS_ACCOUNT_TYPE, Constants.DEMO)
                        editor.putBoolean(Constants.PREFS_IS_LOGIN, true)
                        // commit() writes synchronously, so the saved session is already on disk
                        // when the dashboard starts.
                        editor.commit()

                        startActivity(Intent(this@Alpha04VerifyOTPDemoActivity, Alpha08DashboardStudentActivity::class.java))
                        // finishAffinity closes this activity and the ones beneath it in the task,
                        // so Back cannot return to sign-up.
                        finishAffinity()

                    } else {
                        // On a false status, the server's message is shown in an alert and the
                        // boxes keep their digits for another attempt.
                        UtilityFunctions.showAlertOnActivity(this@Alpha04VerifyOTPDemoActivity,
                                resultJson.getString("message"), "OK", "",
                                cancelable = false, flag_error_image = true,
                                okBtnListener = {}, cancelBtnListener = {})
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }
}
