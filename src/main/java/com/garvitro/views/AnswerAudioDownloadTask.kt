/*
 * Downloads one row's answer audio into a local file on a background thread, then reveals that
 * row's play button and has the adapter load the file. The row's spinner is shown before the
 * download and hidden afterwards. The source URL is the base URL followed by the ans_url of the
 * activity's qnAnswerList entry at the given position.
 */
package com.garvitro.views

import android.os.Handler
import android.os.Looper
import android.view.View
import com.garvitro.utils.AsyncTaskCoroutine
import com.garvitro.utils.Constants
import java.io.DataInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

internal class AnswerAudioDownloadTask(
    private val holder: Alpha07QnAnsTeacherActivity.QnListAdapter.ViewHolder,
    private val activity: Alpha07QnAnsTeacherActivity,
    private val position: Int,
    private val audioFileAns: File
) : AsyncTaskCoroutine<Void, Void>() {

    override fun onPreExecute() {
        super.onPreExecute()
        holder.progressBar_answer.visibility = View.VISIBLE
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        holder.progressBar_answer.visibility = View.GONE
    }

    override fun doInBackground(vararg params: Void?): Void? {
        var input: DataInputStream? = null
        var output: FileOutputStream? = null
        try {
            // If opening or reading fails, control jumps to the catch blocks. The play button then
            // stays hidden and loadAudioAnswer is never called.
            val url = URL(Constants.BASE_URL + activity.qnAnswerList[position].ans_url)
            input = DataInputStream(url.openStream())
            output = FileOutputStream(audioFileAns)
            val buffer = ByteArray(1024)
            var count: Int
            // Copies up to 1024 bytes per pass. read returns -1 at end of stream, which ends the
            // loop.
            while (input.read(buffer).also { count = it } > 0) {
                output.write(buffer, 0, count)
            }
            // Streams are closed before the player is set up on the main thread
            output.close()
            input.close()
            val mainHandler = Handler(Looper.getMainLooper())
            // Views may only be changed on the main thread, so revealing the button and setting up
            // the player are posted to the main looper.
            mainHandler.post {
                run {
                    holder.play_pause_view_answer.visibility = View.VISIBLE
                    (activity.viewAdapter as Alpha07QnAnsTeacherActivity.QnListAdapter).loadAudioAnswer(activity, position, holder)
                }
            }
        } catch (mue: FileNotFoundException) {
            mue.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Closes whichever streams were opened when an exception skipped the explicit closes
            // above.
            try {
                if (input != null) input.close()
                if (output != null) {
                    output.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }
}
