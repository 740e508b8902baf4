/*
 * Shows a two-column grid of videos for one subject and opens the player screen when an item is
 * tapped. Each time the screen resumes, it picks one of three server fetch tasks by the stored
 * account type. That task replaces videoList, empties the thumbnail queue and refreshes the
 * adapter. YouTube thumbnails start one at a time. The flag readyForLoadingYoutubeThumbnail is a
 * single slot shared by the adapter's bind path and the activity's queue path. Binds that find the
 * slot taken add a ViewMap to viewArrayList, which is drained one second after each fetch and
 * whenever scrolling stops.
 */
package com.garvitro.views

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvitro.model.VideoItem
import com.garvitro.model.ViewMap
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.Constants
import com.garvitro.utils.JsonParser
import com.garvitro.utils.UtilityFunctions
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubeThumbnailLoader
import com.google.android.youtube.player.YouTubeThumbnailView

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Activity owning the list state, the thumbnail queue and both loader maps. The adapter and the
 * three fetch tasks are inner classes, so they read and replace these fields directly.
 */
class Alpha13VideoListActivity : AppCompatActivity() {

    /**
     * Grid manager, adapter and recycler are all set up in onCreate, before onResume can start a
     * fetch that calls notifyDataSetChanged.
     */
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var recyclerView: RecyclerView

    private lateinit var action_back: ImageView
    private lateinit var coordinator_layout: CoordinatorLayout
    private lateinit var no_data_text_view: TextView

    /**
     * Assigned in onCreate, which runs before onResume and every fetch task, so the later uses
     * with !! find it set.
     */
    private var sharedPreferences: SharedPreferences? = null

    /**
     * Each successful fetch replaces this list rather than clearing it. The adapter reads the
     * field each time, so it sees the new list once notified.
     */
    var videoList = ArrayList<VideoItem>()
    /**
     * Sent to the server as subject_id by all three fetch tasks.
     */
    var subjectID = ""
    /**
     * Only the teacher fetch sends it, and that fetch is refused when it is empty. The student
     * fetch overwrites it from the first returned row.
     */
    var classID = ""

    // Only one thumbnail view is initialized at a time; the rest wait in viewArrayList.
    var readyForLoadingYoutubeThumbnail = true
    /**
     * Bound thumbnail views waiting for the slot. Entries leave only when an initialize call
     * reports success or failure, or when a fetch clears the whole list.
     */
    val viewArrayList = ArrayList<ViewMap>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(com.garvitro.R.layout.activity_video_list)

        action_back = findViewById(com.garvitro.R.id.action_back)
        coordinator_layout = findViewById(com.garvitro.R.id.coordinator_layout)
        no_data_text_view = findViewById(com.garvitro.R.id.no_data_text_view)

        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        // Calling toString on a missing extra yields the text "null", while a missing class_id
        // becomes an empty string.
        subjectID = intent.getStringExtra("subject_id").toString()
        classID = intent.getStringExtra("class_id") ?: ""

        action_back.setOnClickListener {
            finish()
        }

        // Two columns, scrolling vertically, not reversed.
        viewManager = GridLayoutManager(this@Alpha13VideoListActivity, 2, LinearLayoutManager.VERTICAL, false)
        viewAdapter = VideoListAdapter()

        recyclerView = findViewById<RecyclerView>(com.garvitro.R.id.recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // When scrolling settles with views still queued, drains the queue so thumbnails bound
        // during the fling get their turn.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)

                if (newState == RecyclerView.SCROLL_STATE_IDLE && viewArrayList.size > 0)
                    loadQueuedThumbnails()
            }
        })
    }

    /**
     * Runs on every return to the foreground, including coming back from the player, so the list
     * is fetched again each time.
     */
    override fun onResume() {
        super.onResume()

        if (ConnectionDetector.isConnected(this@Alpha13VideoListActivity)) {
            // The stored account type defaults to STUDENT, so a missing preference fetches the
            // student list.
            if(sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.STUDENT) {
                GetAllVideoList().execute()
            }else if(sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.DEMO) {
                GetDemoVideoList().execute()
            }else if(sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.TEACHER) {
                // A teacher opened without a class id has nothing to ask for, so the screen
                // closes.
                if(classID.isEmpty()){
                    finish()
                }else{
                    GetTeacherVideoList().execute()
                }
            }else{
                // Any other account type closes the screen without a request.
                finish()
            }
        } else
            ConnectionDetector.errorSnackbar(coordinator_layout)
    }

    /**
     * Releases the loaders from both the bind path and the queue path before the activity is torn
     * down.
     */
    override fun onDestroy() {
        (viewAdapter as VideoListAdapter).releaseLoaders()
        releaseLoadersOut()
        super.onDestroy()
    }

    /**
     * Releases every loader recorded by loadThumbnailOfView.
     */
    private fun releaseLoadersOut() {
        for (mThumbnailLoader in mThumbnailViewToLoaderMapOut.values) {
            mThumbnailLoader.release()
        }
    }

    /**
     * Hands each queued entry to the slot check. With three entries and a free slot, the first
     * starts at once and the other two each poll every second.
     */
    private fun loadQueuedThumbnails() {
        for (viewArray in viewArrayList) {
            loadThumbnailWhenReady(viewArray)
        }
    }

    /**
     * Retries on the main looper every 1000 ms until the slot is free, with no limit on the number
     * of tries.
     */
    private fun loadThumbnailWhenReady(viewMap: ViewMap) {
        if (readyForLoadingYoutubeThumbnail)
            loadThumbnailOfView(viewMap)
        else {
            Handler(Looper.getMainLooper()).postDelayed({
                loadThumbnailWhenReady(viewMap)
            }, 1000)
        }
    }

    /**
     * Takes the slot and starts initializing this view's thumbnail. Both callbacks free the slot
     * and drop the entry from the queue, so an entry whose initialize fails is not tried again.
     */
    private fun loadThumbnailOfView(viewMap: ViewMap) {
        if (readyForLoadingYoutubeThumbnail) {
            readyForLoadingYoutubeThumbnail = false

            val youTubeThumbnailView = viewMap.youTubeThumbnailView
            // The API key is the four Constants parts joined in order.
            youTubeThumbnailView?.initialize(
                Constants.YOUTUBE_API_KEY1 + Constants.YOUTUBE_API_KEY2 + Constants.YOUTUBE_API_KEY3 + Constants.YOUTUBE_API_KEY4,
                object : YouTubeThumbnailView.OnInitializedListener {
                    override fun onInitializationSuccess(
                        youTubeThumbnailView: YouTubeThumbnailView,
                        youTubeThumbnailLoader: YouTubeThumbnailLoader
                    ) {
                        val loader: YouTubeThumbnailLoader = youTubeThumbnailLoader
                        // Asks the loader to fetch this entry's video thumbnail into the view.
                        loader.setVideo(viewMap.youtubeVideoId)
                        // Recorded by view, so onDestroy can release it. A view initialized again
                        // replaces its old map entry.
                        mThumbnailViewToLoaderMapOut[youTubeThumbnailView] = loader
                        // When the video thumbnail loads, release the loader.
                        loader.setOnThumbnailLoadedListener(
                            object : YouTubeThumbnailLoader.OnThumbnailLoadedListener {
                                override fun onThumbnailLoaded(
                                    youTubeThumbnailView: YouTubeThumbnailView,
                                    s: String
                                ) {
                                    loader.release()
                                }

                                override fun onThumbnailError(
                                    youTubeThumbnailView: YouTubeThumbnailView,
                                    errorReason: YouTubeThumbnailLoader.ErrorReason
                                ) {
                                    loader.release()
                                }
                            }
                        )
                        // The slot is freed as soon as the video is requested, not when the
                        // thumbnail arrives, so the next view can start initializing while this
                        // one is still loading.
                        readyForLoadingYoutubeThumbnail = true
                        // Removes the entry so later drains skip it.
                        viewArrayList.remove(viewMap)
                    }

                    override fun onInitializationFailure(
                        youTubeThumbnailView: YouTubeThumbnailView,
                        youTubeInitializationResult: YouTubeInitializationResult
                    ) {
                        // On failure the slot is also freed and the entry dropped, so one bad view
                        // does not block the rest of the queue.
                        readyForLoadingYoutubeThumbnail = true
                        viewArrayList.remove(viewMap)
                    }
                }
            );
        }
    }

    /**
     * Separate from the adapter's map. It holds loaders started from the queue, and
     * releaseLoadersOut walks it.
     */
    val mThumbnailViewToLoaderMapOut = HashMap<View, YouTubeThumbnailLoader>()

    /**
     * Binds videoList into the grid and starts thumbnails on the bind path when the shared slot is
     * free.
     */
    inner class VideoListAdapter : RecyclerView.Adapter<VideoListAdapter.ViewHolder>(){

        // Loaders started directly in onBindViewHolder, keyed by thumbnail view, for
        // releaseLoaders.
        val mThumbnailViewToLoaderMap = HashMap<View, YouTubeThumbnailLoader>()

        fun releaseLoaders() {
            for (mThumbnailLoader in mThumbnailViewToLoaderMap.values) {
                mThumbnailLoader.release()
            }
        }

        // Looks up the title, image and thumbnail views once per inflated item so binding does not
        // search again.
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var videoTitleTextView : TextView
            var videoImageView : ImageView
            var yotubeThumbnailView : YouTubeThumbnailView

            init {
                videoTitleTextView = v.findViewById(com.garvitro.R.id.videoTitleTextView)
                videoImageView = v.findViewById(com.garvitro.R.id.videoImageView)
                yotubeThumbnailView = v.findViewById(com.garvitro.R.id.yotubeThumbnailView)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            // Inflated with attachToRoot false, because the RecyclerView attaches item views
            // itself.
            val view = LayoutInflater.from(this@Alpha13VideoListActivity)
                .inflate(com.garvitro.R.layout.item_video_list, parent, false)
            return ViewHolder(view)
        }

        // Fills the title and tag, then either starts the thumbnail now or queues it. The click
        // listener reads the list at the bound position when tapped.
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            holder.videoTitleTextView.text = videoList[position].videoName
            holder.videoImageView.tag = videoList[position].videoFile

            // With six items on screen, one layout pass binds six holders. The first takes the
            // slot and the other five are queued for the delayed drain that the fetch posted.
            if(readyForLoadingYoutubeThumbnail){
                readyForLoadingYoutubeThumbnail = false
                val youtubeVideoId = videoList[position].youtubeVideoId
                holder.yotubeThumbnailView.initialize(Constants.YOUTUBE_API_KEY1 + Constants.YOUTUBE_API_KEY2 + Constants.YOUTUBE_API_KEY3 + Constants.YOUTUBE_API_KEY4, object : YouTubeThumbnailView.OnInitializedListener{
                    override fun onInitializationSuccess(
                        youTubeThumbnailView: YouTubeThumbnailView,
                        youTubeThumbnailLoader: YouTubeThumbnailLoader
                    ) {
                        val loader: YouTubeThumbnailLoader = youTubeThumbnailLoader
                        // The video id is read when the holder is bound, so a list fetched again
                        // before initialization ends cannot change it.
                        loader.setVideo(youtubeVideoId)
                        // Key is the thumbnail view, so a recycled holder's new loader overwrites
                        // its previous entry.
                        mThumbnailViewToLoaderMap[youTubeThumbnailView] = loader
                        // When the video thumbnail loads, release the loader.
                        loader.setOnThumbnailLoadedListener(
                            object : YouTubeThumbnailLoader.OnThumbnailLoadedListener {
                                override fun onThumbnailLoaded(
                                    youTubeThumbnailView: YouTubeThumbnailView,
                                    s: String
                                ) {
                                    loader.release()
                                }

                                override fun onThumbnailError(
                                    youTubeThumbnailView: YouTubeThumbnailView,
                                    errorReason: YouTubeThumbnailLoader.ErrorReason
                                ) {
                                    loader.release()
                                }
                            }
                        )
                        // Frees the slot for the next bind or queued view once the video is
                        // requested.
                        readyForLoadingYoutubeThumbnail = true
                    }

                    override fun onInitializationFailure(
                        youTubeThumbnailView: YouTubeThumbnailView,
                        youTubeInitializationResult: YouTubeInitializationResult
                    ) {
                        // A failed initialize still frees the slot. This view is not queued, so it
                        // gets no thumbnail until it is bound again.
                        readyForLoadingYoutubeThumbnail = true
                    }

                })
            }else{
                // Slot taken: saves this holder's view and video id so a later drain can
                // initialize it.
                val viewMap = ViewMap()
                viewMap.youTubeThumbnailView = holder.yotubeThumbnailView
                viewMap.youtubeVideoId = videoList[position].youtubeVideoId
                viewArrayList.add(viewMap)
            }

            holder.itemView.setOnClickListener {
                // Passes the YouTube id, the server row id and the title to the player activity.
                startActivity(
                    Intent(
                        this@Alpha13VideoListActivity, Alpha13YoutubePlayerActivity::class.java)
                        .putExtra("video_id", videoList[position].youtubeVideoId)
                        .putExtra("video_db_id", videoList[position].videoID)
                        .putExtra("video_title", videoList[position].videoName)
                )
            }
        }

        // Follows whichever list the last successful fetch assigned.
        override fun getItemCount(): Int {
            return videoList.size
        }
    }

    /**
     * Student fetch: posts user id, subject id and token to the student list endpoint and rebuilds
     * the grid from the reply.
     */
    inner class GetAllVideoList : AsyncTaskCoroutine<Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg args: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            // A missing preference is sent as an empty string.
            params["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["subject_id"] = subjectID
            params["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            // POST to the base URL plus the endpoint path. A null return leaves the screen
            // unchanged with no message.
            return jsonParser.makeHttpRequest( Constants.BASE_URL + "api/student/get_all_video_list", "POST",
                params
            )
        }

        override fun onPostExecute(result: JSONObject?) {
            if (result != null) {
                try {
                    // A true status means data holds an array of video rows.
                    if (result.getBoolean("status")) {
                        videoList = ArrayList()

                        val jArray = result.getJSONArray("data")
                        if (jArray.length() > 0)
                            // Only this task stores class_id, taken from the first row. An empty
                            // array leaves classID as it was.
                            classID = jArray.getJSONObject(0).getString("class_id")
                        // Every row needs id, title, file_name and video_id. If row 2 of 5 lacks
                        // title, rows 0 and 1 are already added when the JSONException is thrown,
                        // so the catch shows those two.
                        for (i in 0 until jArray.length()) {
                            val item = VideoItem()
                            item.videoID = jArray.getJSONObject(i).getString("id")
                            item.videoName = jArray.getJSONObject(i).getString("title")
                            item.videoFile = jArray.getJSONObject(i).getString("file_name")
                            item.youtubeVideoId = jArray.getJSONObject(i).getString("video_id")
                            videoList.add(item)
                        }

                        // The empty-list text appears only when the array has no rows.
                        if (videoList.size == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                        }

                        // Drops queued views from the previous list, so only views bound for the
                        // new list are initialized.
                        viewArrayList.clear()
                        viewAdapter.notifyDataSetChanged()
                        // One second lets the refresh rebind visible holders and refill the queue
                        // before it is drained.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (viewArrayList.size > 0)
                                loadQueuedThumbnails()
                        }, 1000)
                    }else {
                        // An expired token shows the server message. Its action opens the login
                        // screen and finishAffinity closes this task's activities beneath it.
                        if (result.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha13VideoListActivity,
                                result.getString("message"),
                                "OK",
                                "",
                                false,
                                false,
                                {
                                    startActivity(Intent(this@Alpha13VideoListActivity, Alpha02LoginCommonActivity::class.java))
                                    finishAffinity()
                                },
                                {}
                            )
                        } else {
                            // Any other failure shows the server message with an empty action, so
                            // the screen stays open.
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha13VideoListActivity,
                                result.getString("message"),
                                "OK",
                                "",
                                false,
                                true,
                                {
                                },
                                {}
                            )
                        }
                    }
                } catch (e: JSONException) {
                    // A malformed reply is logged, and the adapter shows whatever rows were added
                    // to the new list before the error.
                    e.printStackTrace()
                    viewAdapter.notifyDataSetChanged()
                }

            }
        }

    }

    /**
     * Teacher fetch: same flow as the student task, but it also sends class_id and posts to the
     * teacher endpoint.
     */
    inner class GetTeacherVideoList : AsyncTaskCoroutine<Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg args: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            // Reads the same preference keys as the student task for user id and token.
            params["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["subject_id"] = subjectID
            // Non-empty here, because onResume only starts this task when classID has a value.
            params["class_id"] = classID
            params["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            return jsonParser.makeHttpRequest( Constants.BASE_URL + "api/teacher/get_all_video_list", "POST",
                params
            )
        }

        override fun onPostExecute(result: JSONObject?) {
            if (result != null) {
                try {
                    // Unlike the student task, this one leaves classID unchanged whatever the rows
                    // contain.
                    if (result.getBoolean("status")) {
                        videoList = ArrayList()

                        val jArray = result.getJSONArray("data")

                        for (i in 0 until jArray.length()) {
                            val item = VideoItem()
                            item.videoID = jArray.getJSONObject(i).getString("id")
                            item.videoName = jArray.getJSONObject(i).getString("title")
                            item.videoFile = jArray.getJSONObject(i).getString("file_name")
                            item.youtubeVideoId = jArray.getJSONObject(i).getString("video_id")
                            videoList.add(item)
                        }

                        if (videoList.size == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                        }

                        // Same queue reset and delayed drain as the student task.
                        viewArrayList.clear()
                        viewAdapter.notifyDataSetChanged()
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (viewArrayList.size > 0)
                                loadQueuedThumbnails()
                        }, 1000)
                    }else {
                        // An expired token sends the user back to login, as in the other two
                        // tasks.
                        if (result.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha13VideoListActivity,
                                result.getString("message"),
                                "OK",
                                "",
                                false,
                                false,
                                {
                                    startActivity(Intent(this@Alpha13VideoListActivity, Alpha02LoginCommonActivity::class.java))
                                    finishAffinity()
                                },
                                {}
                            )
                        } else {
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha13VideoListActivity,
                                result.getString("message"),
                                "OK",
                                "",
                                false,
                                true,
                                {
                                },
                                {}
                            )
                        }
                    }
                } catch (e: JSONException) {
                    // Logged, and the adapter shows the rows parsed before the error.
                    e.printStackTrace()
                    viewAdapter.notifyDataSetChanged()
                }

            }
        }

    }

    /**
     * Demo fetch: sends the student parameters to the demo list endpoint and fills the grid the
     * same way as the student task.
     */
    inner class GetDemoVideoList : AsyncTaskCoroutine<Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg args: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            params["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["subject_id"] = subjectID
            params["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            // Posts to the demo path under the student API, with no class_id.
            return jsonParser.makeHttpRequest( Constants.BASE_URL + "api/student/get_demo_video_list", "POST",
                params
            )
        }

        override fun onPostExecute(result: JSONObject?) {
            if (result != null) {
                try {
                    if (result.getBoolean("status")) {
                        // Replaced before parsing, so a JSON error midway leaves only the rows
                        // read so far.
                        videoList = ArrayList()

                        val jArray = result.getJSONArray("data")

                        for (i in 0 until jArray.length()) {
                            val item = VideoItem()
                            item.videoID = jArray.getJSONObject(i).getString("id")
                            item.videoName = jArray.getJSONObject(i).getString("title")
                            item.videoFile = jArray.getJSONObject(i).getString("file_name")
                            item.youtubeVideoId = jArray.getJSONObject(i).getString("video_id")
                            videoList.add(item)
                        }

                        if (videoList.size == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                        }

                        // Clears stale queued views, refreshes, then drains the refilled queue
                        // after one second.
                        viewArrayList.clear()
                        viewAdapter.notifyDataSetChanged()
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (viewArrayList.size > 0)
                                loadQueuedThumbnails()
                        }, 1000)
                    }else {
                        // An expired token opens login and clears the activity stack.
                        if (result.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha13VideoListActivity,
                                result.getString("message"),
                                "OK",
                                "",
                                false,
                                false,
                                {
                                    startActivity(Intent(this@Alpha13VideoListActivity, Alpha02LoginCommonActivity::class.java))
                                    finishAffinity()
                                },
                                {}
                            )
                        } else {
                            // Other failures only show the message.
                            UtilityFunctions.showAlertOnActivity(
                                this@Alpha13VideoListActivity,
                                result.getString("message"),
                                "OK",
                                "",
                                false,
                                true,
                                {
                                },
                                {}
                            )
                        }
                    }
                } catch (e: JSONException) {
                    // Logged, and the partial list is shown.
                    e.printStackTrace()
                    viewAdapter.notifyDataSetChanged()
                }

            }
        }

    }

}
