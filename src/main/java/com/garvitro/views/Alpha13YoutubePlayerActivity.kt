/*
 * Plays one YouTube video whose id comes from the launching intent, shows its title, and links to
 * question, study-material and audio-class screens keyed by a separate database id. onCreate reads
 * the intent extras and the stored account type, wires the buttons, then registers the player view
 * with the lifecycle. Only when a video id is present does it add a listener whose onReady loads
 * the video and attaches the fullscreen handling and the seek buttons. The player reference and
 * the tracker are filled in onReady and read later by the seek actions, so seeking has no effect
 * before the player is ready. Entering fullscreen switches to landscape and leaving it returns to
 * portrait, and back first leaves fullscreen before closing the screen.
 */
package com.garvitro.views

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.garvitro.R
import com.garvitro.utils.Constants.DEMO
import com.garvitro.utils.Constants.PREFS_ACCOUNT_TYPE
import com.garvitro.utils.Constants.PREFS_NAME
import com.garvitro.utils.Constants.STUDENT
import com.garvitro.utils.Constants.TEACHER
import com.garvitro.utils.FullScreenHelper
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerUtils
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class Alpha13YoutubePlayerActivity : AppCompatActivity() {
    private lateinit var youtubePlayerView: YouTubePlayerView
    private val fullScreenHelper = FullScreenHelper(this)
    private var player: YouTubePlayer? = null
    /**
     * Added to the player in onReady so it keeps the current playback second that the rewind and
     * forward actions start from.
     */
    private var tracker = YouTubePlayerTracker()
    private var video_id: String = ""
    private var video_title: String = ""
    private lateinit var studyMaterialButton: CardView
    private lateinit var audioClassesButton: CardView
    private var videoDBID = ""
    private lateinit var backArrowImage: ImageView 
    private lateinit var viewQuestionButton: Button
    private lateinit var sharedPreferences: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_player)
        // Portrait is locked here and is only lifted while the player is fullscreen.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        supportActionBar?.hide()
        youtubePlayerView = findViewById(R.id.youtube_player_view)
        studyMaterialButton = findViewById(R.id.studyMaterialButton)
        audioClassesButton = findViewById(R.id.audioClassesButton)
        backArrowImage = findViewById(R.id.backArrowImage)
        viewQuestionButton = findViewById(R.id.viewQuestionButton)

        backArrowImage.setOnClickListener {
            onBackPressed()
        }
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // An empty id skips the player listener below, so nothing loads.
        video_id = intent.getStringExtra("video_id") ?: ""
        // Calling toString on the nullable result turns a missing extra into the text "null"
        // rather than an empty string.
        videoDBID = intent.getStringExtra("video_db_id").toString()
        video_title = intent.getStringExtra("video_title") ?: ""
        val videoTitle = findViewById<TextView>(R.id.video_title_tv)

        if (video_title.isNotEmpty()) {
            videoTitle.text = video_title
        } else {
            videoTitle.visibility = View.GONE
        }
        /**
         * ask or see questions
         */
        if (sharedPreferences.getInt(
                PREFS_ACCOUNT_TYPE,
                STUDENT
            ) == TEACHER
        ) {
            // The stored account type falls back to STUDENT when it is unset, so only a stored
            // TEACHER value shows this label.
            viewQuestionButton.text = "View Questions"
        } else {
            viewQuestionButton.text = "Ask your question."
        }
        viewQuestionButton.setOnClickListener {
            // The account type is read again on each click, so a TEACHER account opens the teacher
            // screen and every other type, DEMO included, opens the student screen.
            if (sharedPreferences.getInt(
                    PREFS_ACCOUNT_TYPE,
                    STUDENT
                ) != TEACHER
            ) {
                startActivity(
                    Intent(
                        this,
                        Alpha15QnAnsStudentActivity::class.java
                    ).putExtra("video_id", videoDBID)
                )
            } else {
                startActivity(
                    Intent(
                        this,
                        Alpha07QnAnsTeacherActivity::class.java
                    ).putExtra("video_id", videoDBID)
                )
            }
        }
        /**
         * study material
         */
        studyMaterialButton.setOnClickListener {
            // A DEMO account gets no response to this click, while an unset type counts as STUDENT
            // and passes.
            if (sharedPreferences.getInt(
                    PREFS_ACCOUNT_TYPE,
                    STUDENT
                ) != DEMO
            ) {
                val intent =
                    Intent(this, Alpha14StudyMatListActivity::class.java)
                // The list screen gets the marker "video_based" under load_data together with this
                // video's database id.
                intent.putExtra("load_data", "video_based")
                intent.putExtra("video_id", videoDBID)
                startActivity(intent)
            }
        }
        /**
         * audio classes
         */
        audioClassesButton.setOnClickListener {
            // Same DEMO check as for study material: the click does nothing for DEMO accounts.
            if (sharedPreferences.getInt(
                    PREFS_ACCOUNT_TYPE,
                    STUDENT
                ) != DEMO
            ) {
                val intent =
                    Intent(this, Alpha16AudioClassListActivity::class.java)
                intent.putExtra("video_id", videoDBID)
                startActivity(intent)
            }
        }
        // Registering the view as an observer lets it receive this activity's lifecycle events.
        lifecycle.addObserver(youtubePlayerView)
        if (video_id.isNotEmpty()) {
            youtubePlayerView.addYouTubePlayerListener(object :AbstractYouTubePlayerListener() {
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    // The library helper plays the video if the lifecycle is resumed and otherwise
                    // only cues it, starting at 0 seconds.
                    YouTubePlayerUtils.loadOrCueVideo(
                        youTubePlayer,
                        lifecycle,
                        video_id,
                        0f
                    )


                    addFullScreenListenerToPlayer();
                    youTubePlayer.addListener(tracker)

                    // The seek lambdas read player only when tapped, so storing it here, after the
                    // listeners are added, is enough.
                    player = youTubePlayer;
                    addCustomActionsToPlayer();
                }

            })
        }

    }

    private fun addFullScreenListenerToPlayer() {
        youtubePlayerView.addFullScreenListener(object : YouTubePlayerFullScreenListener {
            override fun onYouTubePlayerEnterFullScreen() {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                fullScreenHelper.enterFullScreen();
            }

            override fun onYouTubePlayerExitFullScreen() {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                fullScreenHelper.exitFullScreen();
            }
        })
    }

    private fun addCustomActionsToPlayer() {
        // Either drawable may resolve to null, and the matching action is then left unset.
        val rewindIcon = ContextCompat.getDrawable(this, R.drawable.ic_fast_rewind_white_24dp);
        val forwardIcon = ContextCompat.getDrawable(this, R.drawable.ic_fast_forward_white_24dp);

        rewindIcon?.let {
            youtubePlayerView.playerUiController.setCustomAction1(it) {
                // With the tracker at 25.0 s this seeks to 15.0 s. At 4.0 s it passes -6.0, since
                // nothing here limits the value.
                player?.seekTo(tracker.currentSecond - 10)
            }
        }
        forwardIcon?.let {
            youtubePlayerView.playerUiController.setCustomAction2(it) {
                // With the tracker at 25.0 s this seeks to 35.0 s.
                player?.seekTo(tracker.currentSecond + 10)
            }

        }
    }

    private fun removeCustomActionsFromPlayer() {
        // Hides both seek actions added in addCustomActionsToPlayer.
        youtubePlayerView.playerUiController.showCustomAction1(false)
        youtubePlayerView.playerUiController.showCustomAction2(false)
    }

    override fun onBackPressed() {
        // The back arrow also calls this method, so in fullscreen a first press only leaves
        // fullscreen and a second press closes the screen.
        if (youtubePlayerView.isFullScreen()) {
            youtubePlayerView.exitFullScreen()
        } else {
            super.onBackPressed()
        }
    }
}
