/*
 * Shows a student's notifications as a paged list loaded from the server's notification endpoint.
 * onCreate sets up the views, closes the screen for accounts that are not students, and starts the
 * first request. A scroll listener asks for more rows when the last visible row is within five of
 * the end and the server reports more rows than are loaded. GetNotificationList posts the user id,
 * offset and token, then appends the parsed rows to notfnsArrayList, which the adapter reads
 * directly, and updates pageNo and totalCount. The isLoading flag is shared by the scroll listener
 * and the task so that one request is pending at a time, and a token_expired reply sends the user
 * back to login.
 */
package com.garvitro.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvitro.R
import com.garvitro.model.Notfns
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class Alpha17NotificationListActivity : AppCompatActivity() {
    /**
     * Holds every row loaded so far, in server order. The adapter indexes straight into this list,
     * so each change has to be followed by a notify call on viewAdapter.
     */
    var notfnsArrayList: ArrayList<Notfns> = ArrayList()
    private var dialog: Dialog? = null
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: LinearLayoutManager
    private lateinit var no_data_text_view: TextView
    private lateinit var action_back: ImageView
    private lateinit var main_layout: LinearLayout
    /**
     * Sent as page_no, but after each successful reply it is set to the number of loaded rows, so
     * it works as an offset rather than a page index. For example, after a first reply with 10
     * rows the next request sends page_no=10.
     */
    private var  pageNo: Int = 0
    /**
     * Total row count the server reports in data.count. It stays 0 until the first reply arrives,
     * so scrolling cannot trigger paging before then.
     */
    private var  totalCount: Int = 0
    /**
     * True from the moment a request is started until onPostExecute runs, whether that request
     * succeeded or failed.
     */
    private var isLoading = false
    /**
     * Parses server timestamps in year-month-day hours:minutes:seconds form. The English locale
     * keeps parsing independent of the device language.
     */
    private val serverDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
    /**
     * Renders the parsed time as weekday, month, day and 12-hour clock with AM/PM, with English
     * names on every device.
     */
    private val displayDateFormat: SimpleDateFormat = SimpleDateFormat("EEE MMM d hh:mm a", Locale.ENGLISH)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        supportActionBar?.hide()
        no_data_text_view=findViewById(R.id.no_data_text_view)
        action_back=findViewById(R.id.action_back)
        main_layout=findViewById(R.id.main_layout)
        action_back.setOnClickListener { finish() }
        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        // When no account type is stored, the default counts as a student, so the screen stays
        // open.
        val accountType = sharedPreferences.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT)

        // finish() does not return from onCreate, so the setup below still runs while the activity
        // closes.
        if (accountType != Constants.STUDENT) {
            finish()
        }

        viewManager = LinearLayoutManager(this)
        viewAdapter = NotfnListAdapter()
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val loadedItemCount = viewManager.itemCount
                // Paging starts when the last visible row is within five rows of the end. With 20
                // rows loaded and row 15 visible, 15 + 5 = 20 >= 20, so a request is made.
                val lastVisiblePosition = viewManager.findLastVisibleItemPosition()

                // load the next page when near the end of the list
                if (lastVisiblePosition + 5 >= loadedItemCount) {
                    // Once every row the server counted has been loaded, scrolling no longer
                    // triggers requests.
                    if(totalCount > loadedItemCount) {
                        if (ConnectionDetector.isConnected(this@Alpha17NotificationListActivity)) {
                            // onScrolled fires many times per gesture, so this flag keeps one
                            // request in flight at a time. It is cleared when any response
                            // arrives, so a failed page is asked for again on the next scroll.
                            if (!isLoading) {
                                isLoading = true
                                GetNotificationList(false).execute()
                            }
                        } else {
                            // This snackbar can appear on every scroll event near the end while
                            // the device is offline.
                            val snackbar = Snackbar
                                    .make(main_layout, "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG).setAction("Ok") {
                                    }
                            snackbar.show()
                        }
                    }
                }
                super.onScrolled(recyclerView, dx, dy)
            }
        })
        // The first load is the only one that shows the progress dialog, because
        // GetNotificationList is given true.
        if (ConnectionDetector.isConnected(this)) {
            // Starts from an empty list, so the offset sent with the first request is pageNo's
            // initial 0.
            notfnsArrayList = ArrayList()
            isLoading = true
            GetNotificationList(true).execute()
        } else {
            val snackbar = Snackbar.make(main_layout, "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG).setAction("Ok") {
            }
            snackbar.show()
        }
    }

    /**
     * Binds rows from the outer activity's list rather than keeping its own copy, so the
     * activity's notify calls are what keep it in sync.
     */
    inner class NotfnListAdapter :
            RecyclerView.Adapter<NotfnListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_notifications, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Marks the holder as not recyclable, so a holder bound here is not reused for another
            // position. A row whose message code matches no case below therefore keeps the
            // inflated layout's default text and icon.
            holder.setIsRecyclable(false)

            val notfns = notfnsArrayList[position]
            // A date that is null or does not match serverDateFormat makes this line throw. The
            // catch then shows the raw server string instead.
            try {
                holder.tvTime.text = displayDateFormat.format(serverDateFormat.parse(notfns.getDate()!!)!!)
            } catch (e: Exception) {
                holder.tvTime.text = notfns.getDate()
            }
            // Title and subject name are upper-cased with the default locale and bolded across
            // their full length before being inserted into the sentence.
            val textBoldClassName = SpannableString(notfns.getTitle()!!.toUpperCase())
            val textBoldSubjectName = SpannableString(notfns.getSubject_name()!!.toUpperCase())

            textBoldClassName.setSpan(StyleSpan(Typeface.BOLD), 0, textBoldClassName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            textBoldSubjectName.setSpan(StyleSpan(Typeface.BOLD), 0, textBoldSubjectName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val notfn_string_builder = SpannableStringBuilder()
            // The message field holds a type code that selects the sentence template and the icon.
            // Each branch builds the sentence first, so the colour span can cover its full final
            // length.
            when (notfns.getMessage()) {
                Constants.NotifnObj.NEW_VIDEO -> {
                    notfn_string_builder.append("New video ")
                    notfn_string_builder.append(textBoldClassName)
                    notfn_string_builder.append(" uploaded for ")
                    notfn_string_builder.append(textBoldSubjectName)
                    if (notfns.is_read() == 1) {
                        // A read notification (is_read == 1) is shown in gray and any other value
                        // in black. The span is applied over the whole sentence, on top of the
                        // bold spans.
                        notfn_string_builder.setSpan(ForegroundColorSpan(Color.GRAY), 0, notfn_string_builder.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {
                        notfn_string_builder.setSpan(ForegroundColorSpan(Color.BLACK), 0, notfn_string_builder.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    holder.textViewMessage.text = notfn_string_builder
                    holder.notfn_image.setImageResource(R.drawable.ic_video_class)
                }

                Constants.NotifnObj.EXAM_ACTIVE -> {
                    notfn_string_builder.append("Exam ")
                    notfn_string_builder.append(textBoldClassName)
                    notfn_string_builder.append(" published for ")
                    notfn_string_builder.append(textBoldSubjectName)
                    if (notfns.is_read() == 1) {
                        notfn_string_builder.setSpan(ForegroundColorSpan(Color.GRAY), 0, notfn_string_builder.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {
                        notfn_string_builder.setSpan(ForegroundColorSpan(Color.BLACK), 0, notfn_string_builder.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    holder.textViewMessage.text = notfn_string_builder
                    holder.notfn_image.setImageResource(R.drawable.ic_degree_cap)
                }

                // Both study-material codes share one template and one icon.
                Constants.NotifnObj.NEW_STUDY_MAT, Constants.NotifnObj.NEW_STUDY_MAT_1 -> {
                    notfn_string_builder.append("New Study Material ")
                    notfn_string_builder.append(textBoldClassName)
                    notfn_string_builder.append(" published for ")
                    notfn_string_builder.append(textBoldSubjectName)
                    if (notfns.is_read() == 1) {
                        notfn_string_builder.setSpan(ForegroundColorSpan(Color.GRAY), 0, notfn_string_builder.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {
                        notfn_string_builder.setSpan(ForegroundColorSpan(Color.BLACK), 0, notfn_string_builder.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    holder.textViewMessage.text = notfn_string_builder
                    holder.notfn_image.setImageResource(R.drawable.book)
                }

                // This is the only template with text after the subject name, so its colour span
                // is applied after "answered" has been appended.
                Constants.NotifnObj.QN_ANSWERED -> {
                    notfn_string_builder.append("Your question for video ")
                    notfn_string_builder.append(textBoldClassName)
                    notfn_string_builder.append(" of ")
                    notfn_string_builder.append(textBoldSubjectName)
                    notfn_string_builder.append(" answered")
                    if (notfns.is_read() == 1) {
                        notfn_string_builder.setSpan(ForegroundColorSpan(Color.GRAY), 0, notfn_string_builder.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {
                        notfn_string_builder.setSpan(ForegroundColorSpan(Color.BLACK), 0, notfn_string_builder.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    holder.textViewMessage.text = notfn_string_builder
                    holder.notfn_image.setImageResource(R.drawable.chat)
                }
                Constants.NotifnObj.NEW_AUDIO_CLASS -> {
                    notfn_string_builder.append("New audio class ")
                    notfn_string_builder.append(textBoldClassName)
                    notfn_string_builder.append(" published for ")
                    notfn_string_builder.append(textBoldSubjectName)
                    if (notfns.is_read() == 1) {
                        notfn_string_builder.setSpan(ForegroundColorSpan(Color.GRAY), 0, notfn_string_builder.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {
                        notfn_string_builder.setSpan(ForegroundColorSpan(Color.BLACK), 0, notfn_string_builder.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    holder.textViewMessage.text = notfn_string_builder
                    holder.notfn_image.setImageResource(R.drawable.ic_audio_class)
                }
            }

            holder.itemView.setOnClickListener {
            }
        }

        override fun getItemCount() = notfnsArrayList.size
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var notfn_image: ImageView = v.findViewById(R.id.notfn_image)
            var textViewMessage: TextView = v.findViewById(R.id.textViewMessage)
            var tvTime: TextView = v.findViewById(R.id.tvTime)
        }
    }

    /**
     * showLoading decides whether a blocking progress dialog is shown. The initial load passes
     * true and scroll paging passes false.
     */
    private inner class GetNotificationList(val showLoading: Boolean) : AsyncTaskCoroutine<Void, JSONObject>() {
        override fun onPreExecute() {
            super.onPreExecute()
            if (showLoading) {
                // The dialog is kept in the activity field, so onPostExecute can dismiss whichever
                // dialog the latest load opened.
                dialog = UtilityFunctions.showProgressDialog(this@Alpha17NotificationListActivity)
            }
        }

        override fun doInBackground(vararg args: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            // A missing user id or token is sent as an empty string instead of being omitted.
            params["user_id"] = sharedPreferences.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            // pageNo is read on the background thread when the request runs, so it reflects the
            // offset set by the previous reply.
            params["page_no"] = pageNo.toString()
            params["token"]=sharedPreferences.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/student/get_notification_list", "POST", params)
        }

        override fun onPostExecute(result: JSONObject?) {
            if (dialog != null)
                dialog!!.dismiss()
            // Cleared for every reply, including a null result, so the next qualifying scroll can
            // retry the same offset.
            isLoading = false

            if(result != null) {
                try {
                    if (result.getBoolean("status")) {
                        //parse the json response
                        val data = result.getJSONObject("data")
                        // The size before appending, used below to reposition the list after a
                        // later page.
                        var oldSize = notfnsArrayList.size
                        val notfns = data.getJSONArray("notifications")
                        // totalCount is refreshed from every successful reply, so a changed server
                        // count changes when paging stops.
                        totalCount = result.getJSONObject("data").getInt("count")
                        var limit = notfns.length()
                        // Keeps the loop bound at zero or above, so an empty array adds nothing.
                        limit = if (limit > 0) limit else 0
                        for (i in 0 until limit) {
                            val notfnsObj = Notfns()
                            notfnsObj.setIdn(notfns.getJSONObject(i).getString("id"))
                            notfnsObj.setStudent_id(notfns.getJSONObject(i).getString("student_id"))
                            notfnsObj.setMessage(notfns.getJSONObject(i).getString("message"))
                            notfnsObj.setRelated_id(notfns.getJSONObject(i).getString("related_id"))
                            // The read flag arrives as a string and is converted to the Int that
                            // onBindViewHolder compares with 1.
                            notfnsObj.set_read(Integer.parseInt(notfns.getJSONObject(i).getString("is_read")))
                            notfnsObj.setTitle(notfns.getJSONObject(i).getString("title"))
                            notfnsObj.setClass_id(notfns.getJSONObject(i).getString("class_id"))
                            notfnsObj.setClass_name(notfns.getJSONObject(i).getString("class_name"))
                            notfnsObj.setSubject_id(notfns.getJSONObject(i).getString("subject_id"))
                            notfnsObj.setSubject_name(notfns.getJSONObject(i).getString("subject_name"))
                            notfnsObj.setDate(notfns.getJSONObject(i).getString("date"))
                            notfnsArrayList.add(notfnsObj)
                        }

                        // The empty-state text appears only when no rows have been loaded at all.
                        // A later page that returns nothing leaves earlier rows on screen.
                        if(notfnsArrayList.size == 0){
                            no_data_text_view.visibility=View.VISIBLE
                        }else{
                            // The next request starts after the last loaded row.
                            pageNo = notfnsArrayList.size
                            no_data_text_view.visibility=View.GONE
                        }

                        viewAdapter.notifyDataSetChanged()
                        isLoading = false

                        // Repositioning is skipped for the first page (oldSize 0) and for pages
                        // that added nothing. When 20 rows become 30, the list scrolls to position
                        // 16, four rows before where the previous page ended.
                        if(oldSize < notfnsArrayList.size && oldSize > 0) {
                            oldSize -= 4
                            viewManager.scrollToPosition(oldSize)
                        }
                    } else {
                        // A data value of token_expired shows the server message. Confirming opens
                        // the login screen, and finishAffinity closes this task's activities, so
                        // back does not return here.
                        if (result.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(this@Alpha17NotificationListActivity, result.getString("message"), "OK", "", false, false, {
                                startActivity(Intent(this@Alpha17NotificationListActivity, Alpha02LoginCommonActivity::class.java))
                                finishAffinity()
                            }, {

                            })
                        } else {
                            // Any other failure only shows the server's message, and the list
                            // stays as it was.
                            UtilityFunctions.showAlertOnActivity(this@Alpha17NotificationListActivity, result.getString("message"), "OK", "", false, true, {

                            }, {

                            })
                        }
                    }
                } catch (e: JSONException) {
                    // A malformed reply is only logged. Rows appended before the error stay in the
                    // list, but the adapter is not notified of them.
                    e.printStackTrace()
                }
            }
        }
    }
}
