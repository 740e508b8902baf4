/*
 * Inflates the activity_native_video_play layout, takes a file name and title from the launching
 * intent, and builds the video address under the public/videos path of Constants.BASE_URL. It then
 * binds a progress bar and four buttons by id, while playMode, the controller and the
 * PlayerSurface keep their starting values.
 */
package com.garvitro.views.removed

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.MediaController
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.garvitro.R
import com.garvitro.media.PlayerSurface
import com.garvitro.utils.Constants

class NativeVideoPlayActivity : AppCompatActivity() {

    private val SEEK_POSITION_KEY = "SEEK_POSITION_KEY"
    private lateinit var progressBar: ProgressBar
    private lateinit var btnonce: Button
    private lateinit var btncontinuously : Button
    private lateinit var btnstop : Button
    private lateinit var btnplay : Button

    private var uri: Uri? = null

    private var fileName: String = ""
    private var fileTitle: String = ""
    private var videoURL: String = ""

    /**
     * A single video or a list; playMode starts at SINGLE_VIDEO.
     */
    private enum class PlayMode {SINGLE_VIDEO, PLAY_LIST}

    private var playMode = PlayMode.SINGLE_VIDEO
    private var mediacontroller: MediaController? = null

    private var isContinuously = false

    private var vv : PlayerSurface? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_video_play)

        // Missing extras become the text "null" through toString, and that text goes into
        // videoURL.
        fileName = intent.getStringExtra("file_name").toString()
        fileTitle = intent.getStringExtra("file_title").toString()
        videoURL = Constants.BASE_URL + "public/videos/" + fileName

        Log.d("video_", fileName)

        progressBar = findViewById(R.id.progrss)
        btnonce = findViewById(R.id.btnonce)
        btncontinuously = findViewById(R.id.btnconti)
        btnstop = findViewById(R.id.btnstop)
        btnplay = findViewById(R.id.btnplay)
    }

    /**
     * Parses a fixed sample address into a local Uri that shadows the uri field, so the field
     * keeps its value.
     */
    private fun startDemoOfAndroidPlayer() {
        val uri: Uri =
            Uri.parse("https://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4")
    }
}
