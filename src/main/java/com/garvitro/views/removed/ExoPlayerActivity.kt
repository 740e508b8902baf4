/*
 * Inflates the activity_exo_player layout, then takes a file name and title from the launching
 * intent, builds a video address under the public/videos path of Constants.BASE_URL, and logs the
 * name.
 */
package com.garvitro.views.removed

import android.os.Bundle
import android.util.Log
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.garvitro.R
import com.garvitro.utils.Constants

class ExoPlayerActivity : AppCompatActivity() {


    private lateinit var startButton: Button
    private lateinit var stopButton: Button

    private val songUrl = "http://www.mfiles.co.uk/mp3-downloads/edvard-grieg-peer-gynt1-morning-mood-piano.mp3"

    private var fileName : String = ""
    private var fileTitle : String = ""
    private var videoURL : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)

        // An absent extra comes back as null, and toString turns it into the text "null", which
        // then ends up in videoURL.
        fileName = intent.getStringExtra("file_name").toString()
        fileTitle = intent.getStringExtra("file_title").toString()
        videoURL = Constants.BASE_URL + "public/videos/" + fileName

        Log.d("video_", fileName)
    }
}
