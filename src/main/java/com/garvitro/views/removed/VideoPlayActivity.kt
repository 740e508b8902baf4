/*
 * Inflates the activity_video_play layout, reads a file name and title from the launching intent
 * to build a video address under Constants.BASE_URL, and binds the video layout and four buttons
 * by id. A saved seek position is read back when the activity's state is restored, and the action
 * bar can be shown or hidden on request.
 */
package com.garvitro.views.removed

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.garvitro.R
import com.garvitro.utils.Constants

class VideoPlayActivity : AppCompatActivity() {
    private val SEEK_POSITION_KEY = "SEEK_POSITION_KEY"


    // region UI Objects
    var mVideoLayout: View? = null
    private lateinit var btnonce: Button
    private lateinit var btncontinuously: Button
    private lateinit var btnstop: Button
    private lateinit var btnplay: Button
    // endregion


    private var mSeekPosition = 0
    private var cachedHeight = 0
    private var isFullscreen = false


    private var fileName : String = ""
    private var fileTitle : String = ""
    private var videoURL : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play)

        fileName = intent.getStringExtra("file_name").toString()
        fileTitle = intent.getStringExtra("file_title").toString()
        videoURL = Constants.BASE_URL + "public/videos/" + fileName

        Log.d("video_", fileName)

        mVideoLayout = findViewById(R.id.video_layout)
        btnonce = findViewById(R.id.btnonce)
        btncontinuously = findViewById(R.id.btnconti)
        btnstop = findViewById(R.id.btnstop)
        btnplay = findViewById(R.id.btnplay)

    }


    /**
     * Does nothing when the activity has no support action bar, so callers need no null check.
     */
    private fun switchTitleBar(show: Boolean) {
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            if (show) {
                supportActionBar.show()
            } else {
                supportActionBar.hide()
            }
        }
    }

    /**
     * Runs after onStart only when there is saved state; getInt yields 0 if SEEK_POSITION_KEY was
     * never stored, so mSeekPosition then falls back to the start.
     */
    override fun onRestoreInstanceState(outState: Bundle) {
        super.onRestoreInstanceState(outState)
        mSeekPosition = outState.getInt(SEEK_POSITION_KEY)
        Log.d("video_", "onRestoreInstanceState Position=$mSeekPosition")
    }
}
