/*
 * Lists study materials from the server for one video ("video_based") or one subject ("common"),
 * and lets teacher accounts upload PDFs and non-student accounts delete entries. onCreate reads
 * the launch extras and the stored account type, closes the screen when a required id is missing,
 * and then starts GetStudyMaterialsList, whose onPostExecute rebuilds studyMatList and notifies
 * the adapter. Uploading runs from the button through the system file picker to onActivityResult,
 * a title dialog, and SubmitStudyMaterial, which reruns the list fetch on success. Deleting runs
 * from a row's button through a confirmation to DeleteStudyMaterial, which removes the row by
 * position once the server confirms. All three tasks read user_id and token from the same
 * preferences and choose their endpoint from load_data.
 */
package com.garvitro.views

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvitro.R
import com.garvitro.model.StudyMat
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants
import com.garvitro.utils.FileUtil
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions
import com.google.android.material.snackbar.Snackbar

import io.github.lizhangqu.coreprogress.ProgressHelper
import io.github.lizhangqu.coreprogress.ProgressUIListener

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class Alpha14StudyMatListActivity : AppCompatActivity() {
    private var sharedPreferences: SharedPreferences? = null
    private lateinit var main_layout: LinearLayout
    private lateinit var action_back: ImageView
    /**
     * Holds the progress dialog of the latest fetch or upload; each of those tasks stores a new
     * one in onPreExecute and dismisses the stored value in onPostExecute.
     */
    private var dialog: Dialog? = null
    private var classID = ""
    private var subjectID = ""
    private var videoID = ""
    /**
     * Picks the endpoints: "video_based" scopes requests by videoID, and "common" scopes them by
     * subjectID (plus classID for teacher fetches); any other value makes fetch and delete build
     * no request.
     */
    private var load_data = ""//common,video_based
    /**
     * Backs the adapter. Each successful fetch replaces it, and DeleteStudyMaterial reads and
     * removes entries by their index in it.
     */
    var studyMatList: ArrayList<StudyMat> = ArrayList()
    lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var no_data_text_view: TextView
    private lateinit var uploadButton: Button
    /**
     * Distinguishes the file picker result in onActivityResult from other activity results.
     */
    private val FILE_REQUEST_CODE = 1010
    private val MY_PERMISSIONS_REQUEST_STORAGE = 98

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_study_materials)
        supportActionBar?.hide()
        no_data_text_view = findViewById(R.id.no_data_text_view)
        uploadButton = findViewById(R.id.uploadButton)
        action_back = findViewById(R.id.action_back)
        main_layout = findViewById(R.id.main_layout)
        action_back.setOnClickListener {
            this.finish()
        }
        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        // Missing extras become empty strings, and a missing load_data defaults to "video_based",
        // so the checks below decide whether the screen can run.
        classID = intent.getStringExtra("class_id") ?: ""
        subjectID = intent.getStringExtra("subject_id") ?: ""
        videoID = intent.getStringExtra("video_id") ?: ""
        load_data = intent.getStringExtra("load_data") ?: "video_based"

        viewManager = LinearLayoutManager(this)
        viewAdapter = StudyMatListAdapter()
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
        // Closes the screen when its mode lacks the id it needs; for example, "common" with an
        // empty subjectID finishes. Teachers in "common" mode also need a classID, because their
        // list request sends class_id.
        if ((load_data == "video_based" && videoID.isEmpty()) || (load_data == "common" && subjectID.isEmpty())) {
            finish()
            return
        } else if (load_data == "common" && sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.TEACHER && classID.isEmpty()) {
            finish()
            return
        }
        // Only the first fetch depends on connectivity; without a connection the list stays empty
        // until the screen is opened again.
        if (ConnectionDetector.isConnected(this))
            GetStudyMaterialsList().execute()
        else {
            val snackbar = Snackbar.make(main_layout, "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG)
                    .setAction("Ok") {

                    }
            snackbar.show()
        }
        // Only TEACHER accounts see the upload button; every other account type hides it.
        uploadButton.visibility = if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) != Constants.TEACHER) {
            View.GONE
        } else {
            View.VISIBLE
        }
        uploadButton.setOnClickListener {
            // Both storage permissions are requested only when neither is granted; otherwise the
            // picker opens. onRequestPermissionsResult does not reopen the picker, so the user
            // taps again after granting.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        MY_PERMISSIONS_REQUEST_STORAGE)

            } else {
                Toast.makeText(this, "Put file in root directory in either phone or SD card and, remove any space in file name.", Toast.LENGTH_SHORT).show()
                // The button stays disabled until onActivityResult handles FILE_REQUEST_CODE,
                // which re-enables it whether or not a file was chosen. This stops a second picker
                // from launching in the meantime.
                uploadButton.setEnabled(false)
                val mimeTypes = arrayOf("application/pdf")
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                val uri = Uri.parse(Environment.getExternalStorageDirectory().path + File.separator);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent.setDataAndType(uri, "*/*")
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                } else {
                    intent.setDataAndType(uri, "application/pdf")
                }
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                startActivityForResult(intent, FILE_REQUEST_CODE)
            }
        }

    }


    /**
     * Opens this app's system details page, where the user can grant storage access manually after
     * refusing the runtime request.
     */
    private fun goToSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.parse("package:" + packageName)
        intent.data = uri
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_STORAGE -> {
                // Only the first grant is checked, which is READ_EXTERNAL_STORAGE because it comes
                // first in the request array. An empty array, as from a cancelled request, counts
                // as a denial.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    val message = getString(R.string.write_storage_permission_required)
                    UtilityFunctions.showAlertOnActivity(this, message, getString(R.string.ok), getString(R.string.cancel),
                            true, true, {
                        this.goToSettings()
                    }) { }

                }
                return
            }

            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }


    /**
     * After a file is picked, this asks for a title in a dialog that cannot be cancelled. Submit
     * ignores an empty title, so the dialog stays open until text is entered.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_REQUEST_CODE) {
            uploadButton.isEnabled = true
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    val fileUri = data.data
                    if (fileUri != null) {
                        val dialog = Dialog(this)
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.setCancelable(false)
                        dialog.setContentView(R.layout.alert_dialog_title)
                        val titleEditText = dialog.findViewById(R.id.titleEditText) as EditText
                        val submitButton = dialog.findViewById(R.id.submitButton) as Button
                        submitButton.setOnClickListener {
                            if (titleEditText.text.length > 0) {
                                // The picked Uri and the title go to SubmitStudyMaterial, which
                                // reads and uploads the file in the background.
                                SubmitStudyMaterial(fileUri, titleEditText.text.toString()).execute()
                                dialog.dismiss()
                            }
                        }
                        dialog.show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Fetches the list for the current account type and mode, then rebuilds studyMatList from the
     * response on the main thread.
     */
    inner class GetStudyMaterialsList : AsyncTaskCoroutine<Void, JSONObject>() {
        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@Alpha14StudyMatListActivity)
        }

        override fun doInBackground(vararg arg0: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val httpParam = HashMap<String, String>()
            httpParam["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            httpParam["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            // There are four endpoints, one for each account type and mode pair. For example, a
            // TEACHER in "common" mode posts subject_id and class_id to the teacher common list.
            // Any other combination yields null, so onPostExecute only closes the progress dialog.
            val jsonObject = if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.STUDENT && load_data == "video_based") {
                httpParam["video_id"] = videoID
                jsonParser.makeHttpRequest(Constants.BASE_URL + "api/student/get_all_study_materials_list", "POST", httpParam)
            } else if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.STUDENT && load_data == "common") {
                httpParam["subject_id"] = subjectID
                jsonParser.makeHttpRequest(Constants.BASE_URL + "api/student/get_all_study_materials_common_list", "POST", httpParam)
            } else if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.TEACHER && load_data == "video_based") {
                httpParam["video_id"] = videoID
                jsonParser.makeHttpRequest(Constants.BASE_URL + "api/teacher/get_teacher_study_materials_list", "POST", httpParam)
            } else if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.TEACHER && load_data == "common") {
                httpParam["subject_id"] = subjectID
                httpParam["class_id"] = classID
                jsonParser.makeHttpRequest(Constants.BASE_URL + "api/teacher/get_teacher_study_materials_common_list", "POST", httpParam)
            } else {
                null
            }
            return jsonObject
        }

        /**
         * A null result only dismisses the dialog. A response missing an expected key throws
         * JSONException, which is logged, and notifyDataSetChanged is then skipped.
         */
        override fun onPostExecute(result: JSONObject?) {
            dialog?.dismiss()
            if (result != null) {
                try {
                    if (result.getBoolean("status")) {
                        // A fresh list replaces the old one, so the reload after an upload does
                        // not duplicate rows. The adapter reads studyMatList through the activity
                        // on every call, so it sees the new list.
                        studyMatList = ArrayList()
                        val data = result.getJSONArray("data")
                        val data_len = data.length()
                        if (data_len > 0) {
                            var indexVideo = 0
                            // Copies id, title and file_name from each element in order. For
                            // example, with data_len 3 the loop reads indexes 0, 1 and 2 and
                            // breaks when indexVideo reaches 3. The data_len > 0 guard keeps an
                            // empty array from reading index 0.
                            while (true) {
                                val item = StudyMat()
                                item.idn = data.getJSONObject(indexVideo).getString("id")
                                item.title = data.getJSONObject(indexVideo).getString("title")
                                item.filename = data.getJSONObject(indexVideo).getString("file_name")
                                studyMatList.add(item)
                                indexVideo++
                                if (indexVideo >= data_len)
                                    break
                            }
                        }
                        // An empty result shows the no-data text instead of leaving a blank list.
                        val size = studyMatList.size
                        if (size == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                        }
                        viewAdapter.notifyDataSetChanged()

                    } else {
                        // When "data" is "token_expired", OK opens the login screen, and
                        // finishAffinity closes the activities of this task. Any other failure
                        // just shows the server's message.
                        if (result.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(this@Alpha14StudyMatListActivity, result.getString("message"), "OK", "", false, false, {
                                startActivity(Intent(this@Alpha14StudyMatListActivity, Alpha02LoginCommonActivity::class.java))
                                finishAffinity()
                            }) {}
                        } else {
                            UtilityFunctions.showAlertOnActivity(this@Alpha14StudyMatListActivity, result.getString("message"), "OK", "", false, true, {
                            }) {}
                        }

                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Binds each StudyMat to a row with its serial number, title, view button and delete button,
     * reading from the activity's studyMatList.
     */
    inner class StudyMatListAdapter() :
            RecyclerView.Adapter<StudyMatListAdapter.ViewHolder>() {

        // Provide a direct reference to each of the views within a data item
        // Used to cache the views within the item layout for fast access
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            // Your holder should contain a member variable
            // for any view that will be set as you render a row
            var textView_name = v.findViewById<TextView>(R.id.textView_name)
            var viewButton = v.findViewById<Button>(R.id.viewButton)
            var deleteButton = v.findViewById<Button>(R.id.deleteButton)
            var textViewSlNo = v.findViewById<TextView>(R.id.textViewSlNo)
        }

        // Usually involves inflating a layout from XML and returning the holder
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val context = parent.context
            val inflater = LayoutInflater.from(context)
            // Inflate the custom layout
            val contactView = inflater.inflate(R.layout.item_study_material, parent, false)
            // Return a new holder instance
            return ViewHolder(contactView)
        }

        // Involves populating data into the item through holder
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Get the data model based on position
            // Set item views based on your views and data model
            holder.setIsRecyclable(false)
            // Serial numbers start at 1, so position 0 shows "1".
            holder.textViewSlNo.text = (position + 1).toString()
            holder.textView_name.text = studyMatList[position].title
            // The click handlers capture the position at bind time. The viewer gets
            // Constants.PDF_URL joined with the stored filename, and the title as its file name.
            holder.viewButton.setOnClickListener {
                startActivity(Intent(this@Alpha14StudyMatListActivity, Alpha14ViewDocumentActivity::class.java)
                        .putExtra("pdf_url", Constants.PDF_URL + studyMatList[position].filename)
                        .putExtra("file_name", studyMatList[position].title))
            }
            // Delete is hidden only for STUDENT accounts; every other account type sees it.
            if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.STUDENT) {
                holder.deleteButton.visibility = View.GONE
            } else {
                holder.deleteButton.visibility = View.VISIBLE
            }
            // Deletion needs confirmation first; only the positive action starts
            // DeleteStudyMaterial for this row's position.
            holder.deleteButton.setOnClickListener {
                val message = "Are you sure ?"
                UtilityFunctions.showAlertOnActivity(this@Alpha14StudyMatListActivity, message, "Yes", "No",
                        true, false, {
                    DeleteStudyMaterial(position).execute()
                }) {}
            }

        }

        // Returns the total count of items in the list
        override fun getItemCount(): Int {
            // Follows the current studyMatList, so replacing or shrinking the list changes the row
            // count on the next layout.
            return studyMatList.size
        }
    }

    /**
     * Deletes the row at position on the server, then removes it locally after the user
     * acknowledges success. The item id is read from studyMatList in the background, so the list
     * must still hold that row at the same index when the task runs.
     */
    inner class DeleteStudyMaterial(val position: Int) : AsyncTaskCoroutine<Void, JSONObject>() {
        override fun onPreExecute() {
            super.onPreExecute()
            // This dialog is not stored in the shared dialog field; onPostExecute closes it
            // through UtilityFunctions.dismissProgressDialog.
            UtilityFunctions.showProgressDialog(this@Alpha14StudyMatListActivity)
        }

        override fun doInBackground(vararg arg0: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val httpParam = HashMap<String, String>()
            httpParam["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            httpParam["item_id"] = studyMatList[position].idn
            httpParam["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            // Video-based and common materials have separate delete endpoints; any other mode
            // returns null, and onPostExecute then only dismisses the dialog.
            return if (load_data == "video_based") {
                jsonParser.makeHttpRequest(Constants.BASE_URL + "api/teacher/delete_study_material", "POST", httpParam)
            } else if (load_data == "common") {
                jsonParser.makeHttpRequest(Constants.BASE_URL + "api/teacher/delete_study_material_common", "POST", httpParam)
            } else {
                null
            }
        }

        override fun onPostExecute(result: JSONObject?) {
            UtilityFunctions.dismissProgressDialog()
            if (result != null) {
                try {
                    if (result.getBoolean("status")) {
                        UtilityFunctions.showAlertOnActivity(this@Alpha14StudyMatListActivity, "Material deleted successfully!", "OK", "", false, false, {
                            // The row is removed only when OK is tapped on the success alert.
                            // Removal shifts later rows down by one: deleting position 1 of 3
                            // moves the old position 2 to 1, and notifyDataSetChanged rebinds them
                            // with the new positions.
                            studyMatList.removeAt(position)
                            viewAdapter.notifyDataSetChanged()
                        }) {}
                    } else {
                        // A server refusal leaves the list untouched and shows the returned
                        // message.
                        UtilityFunctions.showAlertOnActivity(this@Alpha14StudyMatListActivity, result.getString("message"), "OK", "", false, true, {
                        }) {}
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Uploads the picked file as multipart form data, together with the title and the screen's
     * ids, and returns the raw response text for onPostExecute to parse.
     */
    inner class SubmitStudyMaterial(private val uri: Uri, private val title: String) : AsyncTaskCoroutine<Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@Alpha14StudyMatListActivity)
        }

        override fun doInBackground(vararg params: Void?): String? {
            var result: String? = null
            try {
                val file = FileUtil.from(this@Alpha14StudyMatListActivity, uri)
                // The encoded absolute path is used only to look up the MIME type. A null type
                // makes type!! throw; the catch below turns that into a null result, which
                // onPostExecute reports as a failed upload.
                val urlString = URLEncoder.encode(file.absolutePath, "UTF-8")
                val type = UtilityFunctions.getMimeType(urlString)
                val fileBody = RequestBody.create(MediaType.parse(type!!), file)
                // Every form field is sent in both modes. class, subject and video_id may be empty
                // strings, depending on which extras opened the screen.
                val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("type", type)
                        .addFormDataPart("doc_pdf", file.name, fileBody)
                        .addFormDataPart("user_id", sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!)
                        .addFormDataPart("class", classID)
                        .addFormDataPart("subject", subjectID)
                        .addFormDataPart("video_id", videoID)
                        .addFormDataPart("title", title)
                        .addFormDataPart("token", sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!)
                val build = builder.build()
                // Wraps the multipart body with a progress listener whose per-chunk callback has
                // an empty body, so only the progress dialog shows activity.
                val body = ProgressHelper.withProgress(build, object : ProgressUIListener() {

                    override fun onUIProgressChanged(numBytes: Long, totalBytes: Long, percent: Float, speed: Float) {
                    }
                })
                var request: Request? = null
                // The upload endpoint follows load_data in the same way as the list and delete
                // endpoints.
                if (load_data == "video_based")
                    request = Request.Builder().url(Constants.BASE_URL + "api/uploads/submit_study_material").post(body).build()
                else if (load_data == "common")
                    request = Request.Builder().url(Constants.BASE_URL + "api/uploads/submit_study_material_common").post(body).build()

                // Five-minute connect, write and read timeouts leave room for large files on slow
                // links. retryOnConnectionFailure(false) makes a dropped connection fail the
                // upload instead of sending it again.
                val client = OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.MINUTES)
                        .writeTimeout(5, TimeUnit.MINUTES)
                        .readTimeout(5, TimeUnit.MINUTES)
                        .retryOnConnectionFailure(false)
                        .build()
                // Any exception from reading the file, building the request or making the call is
                // caught below and leaves result null.
                val response = client.newCall(request).execute()
                val responseBody = response.body()
                // A response without a body leaves result null, which onPostExecute reports as a
                // failed upload.
                if (responseBody != null) {
                    result = responseBody.string()
                }
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e: UnknownHostException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        /**
         * A null result shows a toast. Text that is not valid JSON throws JSONException, which is
         * only logged, so no alert appears.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            dialog?.dismiss()
            if (result != null) {
                try {

                    val jsonObject = JSONObject(result)
                    if (jsonObject.getBoolean("status")) {
                        // OK on the success alert reruns GetStudyMaterialsList, so the new file
                        // shows up in the refreshed list.
                        UtilityFunctions.showAlertOnActivity(this@Alpha14StudyMatListActivity, "Your file saved successfully!", "OK", "", false, false, {
                            GetStudyMaterialsList().execute()
                        }) {}
                    } else {
                        // An expired token is handled the same way as in the list fetch: OK opens
                        // the login screen and clears this task's activities.
                        if (jsonObject.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(this@Alpha14StudyMatListActivity, jsonObject.getString("message"), "OK", "", false, false, {
                                startActivity(Intent(this@Alpha14StudyMatListActivity, Alpha02LoginCommonActivity::class.java))
                                finishAffinity()
                            }) {}
                        } else {
                            UtilityFunctions.showAlertOnActivity(this@Alpha14StudyMatListActivity, jsonObject.getString("message"), "OK", "", false, true, {
                            }) {}
                        }
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            } else {
                Toast.makeText(this@Alpha14StudyMatListActivity, "Upload failed, please try again.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
