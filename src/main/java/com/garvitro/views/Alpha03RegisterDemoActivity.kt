/*
 * Provides a demo-account sign-up screen that loads a class list from the server, lets the user
 * pick a class in a dialog, and posts the form to the create-demo-account API. GetClassList runs
 * once from onCreate and fills classList, which each opening of the class dialog wraps in a fresh
 * ClassAdapter. The register click copies the trimmed text of each field into the activity's
 * string properties, checks them with validateFields, and then starts CreateDemoAccountBackground,
 * which reads those same properties. On success the returned student data is stored in
 * SharedPreferences and the task is replaced by the student dashboard.
 */
package com.garvitro.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.garvitro.R
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions

import org.json.JSONException
import org.json.JSONObject

class Alpha03RegisterDemoActivity : AppCompatActivity() {

    /**
     * An EditText used as a picker: clicking it opens the class dialog, and its text shows the
     * chosen class name.
     */
    private lateinit var classButton: EditText
    private lateinit var registerButton: Button
    private lateinit var nameEditText: EditText
    private lateinit var usernameEditText: EditText
    private lateinit var mobileEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var coordinator_layout: ScrollView
    private lateinit var loginButton: Button
    var sharedPreferences: SharedPreferences? = null

    /**
     * These hold a snapshot of the form, taken only when register is clicked; validateFields and
     * the background request read these, not the views.
     */
    var name = ""
    var username = ""
    var mobile = ""
    var password = ""
    var classid = ""

    /**
     * Starts empty and stays empty if the class list request fails or returns a false status, so
     * the dialog then shows no rows.
     */
    var classList = arrayListOf<ClassItem>()

    /**
     * Each getView inflates android.R.layout.simple_list_item_1 and sets its text1 to the item's
     * className.
     */
    class ClassAdapter(data: ArrayList<ClassItem>, context: Context) :
        ArrayAdapter<ClassItem>(context, android.R.layout.simple_list_item_1, data) {
        // View lookup cache
        private class ViewHolder {
            var txtName: TextView? = null
        }

        private var lastPosition = -1

        // Reuses convertView when the list recycles a row, so each layout is inflated once and its
        // TextView is found once, then read back from the tag.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View { // Get the data item for this position
            val dataModel: ClassItem? = getItem(position)
            // Check if an existing view is being reused, otherwise inflate the view
            val viewHolder: ViewHolder // view lookup cache stored in tag
            val result: View
            if (convertView == null) {
                viewHolder = ViewHolder()

                val inflater = LayoutInflater.from(context)

                result = inflater.inflate(android.R.layout.simple_list_item_1, parent, false)

                viewHolder.txtName = result.findViewById<TextView>(android.R.id.text1)

                // The holder is stored in the tag here so the else branch can cast the tag back to
                // ViewHolder on reuse.
                result.tag = viewHolder
            } else {
                viewHolder = convertView.tag as ViewHolder
                result = convertView
            }
            lastPosition = position
            viewHolder.txtName?.text = dataModel?.className

            // Return the completed view to render on screen
            return result
        }
    }

    /**
     * classID is sent to the server as the classid form field; className is only displayed.
     */
    class ClassItem {
        var classID = ""
        var className = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_demo)

        classButton = findViewById(R.id.classButton)
        registerButton = findViewById(R.id.registerButton)
        nameEditText = findViewById(R.id.nameEditText)
        usernameEditText = findViewById(R.id.usernameEditText)
        mobileEditText = findViewById(R.id.mobileEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        coordinator_layout = findViewById(R.id.coordinator_layout)
        loginButton = findViewById(R.id.loginButton)

        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)



        registerButton.setOnClickListener {
            // All four fields are trimmed, so input made only of spaces becomes empty and fails
            // the required-field checks.
            name = nameEditText.text.toString().trim()
            username = usernameEditText.text.toString().trim()
            mobile = mobileEditText.text.toString().trim()
            password = passwordEditText.text.toString().trim()

            // The request runs only after every check passes and a connection is found; otherwise
            // a snackbar is shown and nothing is sent.
            if (validateFields()) {
                if (ConnectionDetector.isConnected(this)) {
                    CreateDemoAccountBackground().execute()
                } else {
                    ConnectionDetector.errorSnackbar(coordinator_layout)
                }
            }
        }

        loginButton.setOnClickListener {
            onBackPressed()
        }

        // A new dialog and adapter are built on each click, so a classList replaced by
        // GetClassList after an earlier opening is shown the next time.
        classButton.setOnClickListener {
            val dialog = Dialog(this)
            // Not cancelable, so touching outside does nothing; the dialog closes on a row tap,
            // the cancel button, or the back key.
            dialog.setCancelable(false)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
            dialog.setContentView(R.layout.alert_dialog_dropdown)

            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window!!.attributes)
            layoutParams.width = LayoutParams.WRAP_CONTENT
            layoutParams.height = LayoutParams.WRAP_CONTENT
            dialog.show()
            // The wrap-content width and height are applied to the window after show().
            dialog.window!!.attributes = layoutParams


            val lv = dialog.findViewById(R.id.select_listview) as ListView
            val adapter: ClassAdapter =
                ClassAdapter(classList, this)
            lv.adapter = adapter
            lv.onItemClickListener =
                AdapterView.OnItemClickListener { parent, _, i, _ ->
                    val selectedItem = parent.getItemAtPosition(i) as ClassItem
                    // classid is set only here, so validateFields passes its class check only
                    // after a row has been picked.
                    classid = selectedItem.classID
                    classButton.setText(selectedItem.className)
                    dialog.dismiss()
                }

            val titledialog = dialog.findViewById(R.id.select_title) as TextView
            titledialog.text = "Class"

            val buttonCancel = dialog.findViewById(R.id.cancel) as Button
            buttonCancel.setOnClickListener { dialog.dismiss() }

            dialog.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss()
                }
                // Returns true for every key, so all key events are consumed while the dialog is
                // open, not just back.
                true
            }
        }

        // The class list is requested once per onCreate; if the device is offline, only a snackbar
        // is shown.
        if (ConnectionDetector.isConnected(this)) {
            GetClassList().execute()
        } else {
            ConnectionDetector.errorSnackbar(coordinator_layout)
        }

    }


    inner class CreateDemoAccountBackground : AsyncTaskCoroutine<Void, JSONObject>() {
        override fun onPreExecute() {
            super.onPreExecute()
            UtilityFunctions.showProgressDialog(this@Alpha03RegisterDemoActivity)
        }

        /**
         * Sends the five snapshot properties as POST fields, including classid from the dialog
         * pick.
         */
        override fun doInBackground(vararg voids: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            params["name"] = name
            params["username"] = username
            params["mobile"] = mobile
            params["password"] = password
            params["classid"] = classid

            return jsonParser.makeHttpRequest(
                Constants.BASE_URL + "api/student/create_demo_account", "POST", params
            )
        }

        override fun onPostExecute(result: JSONObject?) {
            UtilityFunctions.dismissProgressDialog()
            try {
                // A null result skips the block, so the progress dialog is closed and nothing else
                // happens.
                result?.run {
                    if (getBoolean("status")) {
                        val data = getJSONObject("data")
                        // All edits go into one editor and are written by commit() at the end, so
                        // a JSONException from a missing key in data leaves the stored preferences
                        // unchanged.
                        val sharedPrefsEditor = sharedPreferences!!.edit()

                        sharedPrefsEditor.putString(Constants.PREFS_STUDENT_NAME, data.getString("name"))
                        sharedPrefsEditor.putString(
                            Constants.PREFS_STUDENT_USER_ID,
                            data.getString("id")
                        )
                        sharedPrefsEditor.putString(
                            Constants.PREFS_STUDENT_USERNAME,
                            data.getString("username")
                        )
                        sharedPrefsEditor.putString(
                            Constants.PREFS_STUDENT_TOKEN,
                            data.getString("token")
                        )
                        // The account type is stored as Constants.DEMO, and the login flag is set
                        // true alongside the token.
                        sharedPrefsEditor.putInt(Constants.PREFS_ACCOUNT_TYPE, Constants.DEMO)
                        sharedPrefsEditor.putBoolean(Constants.PREFS_IS_LOGIN, true)
                        sharedPrefsEditor.commit()

                        startActivity(Intent(this@Alpha03RegisterDemoActivity, Alpha08DashboardStudentActivity::class.java))
                        // finishAffinity closes this activity and the ones below it in the task,
                        // so back from the dashboard does not return here.
                        finishAffinity()
                    } else {
                        // On a false status, the server's message field is shown in an alert; a
                        // missing message throws and falls to the catch.
                        UtilityFunctions.showAlertOnActivity(
                            this@Alpha03RegisterDemoActivity,
                            getString("message"),
                            "OK",
                            "",
                            false,
                            true,
                            {},
                            {})
                    }
                }
            } catch (e: JSONException) {
                // JSON errors are only printed, and the user gets no message.
                e.printStackTrace()
            }
        }
    }


    /**
     * Checks run in a fixed order and stop at the first failure, which gets an error message and
     * focus. For example, an empty username with an empty password reports only the username.
     */
    private fun validateFields(): Boolean {
        if (name.isEmpty()) {
            nameEditText.error = "Required field"
            nameEditText.requestFocus()
            return false
        }

        if (username.isEmpty()) {
            usernameEditText.error = "Required field"
            usernameEditText.requestFocus()
            return false
        }

        if (mobile.isEmpty()) {
            mobileEditText.error = "Required field"
            mobileEditText.requestFocus()
            return false
        }

        // This counts characters after trimming, so a 10-character entry passes while "98765"
        // fails.
        if (mobile.length != 10) {
            mobileEditText.error = "Invalid mobile number"
            mobileEditText.requestFocus()
            return false
        }

        if (password.isEmpty()) {
            passwordEditText.error = "Required field"
            passwordEditText.requestFocus()
            return false
        }

        // With no class picked, the check opens the picker dialog through performClick instead of
        // moving focus.
        if (classid.isEmpty()) {
            classButton.error = "Required field"
            classButton.performClick()
            return false
        }

        // This clears a class error left from an earlier failed attempt, once every check passes.
        classButton.error = null
        return true
    }

    private inner class GetClassList : AsyncTaskCoroutine<Void, JSONObject>() {
        override fun onPreExecute() {
            super.onPreExecute()
            UtilityFunctions.showProgressDialog(this@Alpha03RegisterDemoActivity)
        }

        /**
         * The request has no parameters and asks for the full class list.
         */
        override fun doInBackground(vararg voids: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()

            return jsonParser.makeHttpRequest(
                Constants.BASE_URL + "api/student/get_class_list", "POST", params
            )
        }

        override fun onPostExecute(result: JSONObject?) {
            UtilityFunctions.dismissProgressDialog()
            try {
                result?.run {
                    if (getBoolean("status")) {
                        // The old list is replaced rather than cleared, so an adapter built
                        // earlier keeps showing the old contents.
                        classList = arrayListOf<ClassItem>()

                        val resultSet = getJSONArray("data")
                        // Each element must have both id and name; the first one missing either
                        // throws, leaving classList with only the items added before it.
                        for (i in 0 until resultSet.length()) {
                            val classItem = ClassItem()
                            classItem.classID = resultSet.getJSONObject(i).getString("id")
                            classItem.className = resultSet.getJSONObject(i).getString("name")
                            classList.add(classItem)
                        }
                    }
                }
            } catch (e: JSONException) {
                // Parse errors are only printed, and whatever classList holds at that point stays
                // in use.
                e.printStackTrace()
            }
        }
    }
}
