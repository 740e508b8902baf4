/*
 * Downloads one question row's answer audio from the server into a local file, then hands that row
 * to the list adapter for playback. onPreExecute shows the row's answer progress bar.
 * doInBackground streams the bytes and, only on success, posts to the main thread to show the
 * play/pause view and call loadAudioAnswer. onPostExecute then hides the bar. Holder, activity
 * list and position are shared with the adapter, so the row must still match the same list entry
 * when the copy ends.
 */
package com.garvitro.views

import android.os.Handler
import android.os.Looper
import android.view.View
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.Constants
import com.garvitro.views.Alpha15QnAnsStudentActivity.QnListAdapter
import java.io.DataInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

/**
 * Downloads one row's answer audio into audioFileAns, showing that row's answer progress bar
 * meanwhile.
 */
class AnswerAudioDownloader(
    private val holder: QnListAdapter.ViewHolder,
    private val activity: Alpha15QnAnsStudentActivity,
    private val position: Int,
    private val audioFileAns: File?
) : AsyncTaskCoroutine<Void?, Void?>() {

    override fun onPreExecute() {
        super.onPreExecute()
        holder.progressBar_answer.visibility = View.VISIBLE



    }

    /**
     * Hides the bar on success and on failure alike, because doInBackground catches its own I/O
     * errors and always returns null.
     */
    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        holder.progressBar_answer.visibility = View.GONE
    }

    override fun doInBackground(vararg params: Void?): Void? {

        try {
            // position must still be a valid index into qnAnswerList; the path is BASE_URL plus
            // the row's ans_url.
            val url =
                URL(Constants.BASE_URL + activity.qnAnswerList[position].ans_url)
            val input = DataInputStream(url.openStream())
            try {
                val output = FileOutputStream(audioFileAns)
                try {
                    val data = ByteArray(1024)
                    var count: Int
                    // Copies up to 1024 bytes per pass until read returns -1 at end of stream.
                    while (input.read(data).also { count = it } > 0) {
                        output.write(data, 0, count)
                    }
                } finally {
                    // Closing in nested finally blocks releases the output file and then the
                    // network stream, even if the copy throws partway.
                    output.close()
                }
            } finally {
                input.close()
            }
            // This runs off the main thread, so view changes are posted to the main looper. It is
            // reached only after the whole file is written.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                holder.play_pause_view_answer.visibility = View.VISIBLE
                (activity.viewAdapter as QnListAdapter).loadAudioAnswer(activity, position, holder)
            }
        } catch (e: FileNotFoundException) {
            // A failed download is only logged, so the play/pause view stays hidden and
            // loadAudioAnswer is never called for this row.
            e.printStackTrace()

        } catch (e: IOException) {
            e.printStackTrace()
        }

        // The result carries nothing, and onPostExecute ignores it.
        return null
    }
}
