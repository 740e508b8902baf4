/*
 * Downloads the question audio into audioFileQn in the background while progressBar_question is
 * visible. After the copy, it posts to the main thread to show the question play control and load
 * the audio. An I/O failure is only printed, and the post is skipped.
 */
package com.garvitro.views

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

class AudioQuestionDownloadTask(
    private val activity: Alpha07AnswerQuestionActivity,
    private val audioFileQn: File
): AsyncTaskCoroutine<Void, Void>() {

    override fun onPreExecute() {
        super.onPreExecute()
        activity.progressBar_question.visibility = View.VISIBLE
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        activity.progressBar_question.visibility = View.GONE
    }

    override fun doInBackground(vararg params: Void?): Void? {

        try {
            // The question's relative path is appended to the base address. A malformed URL also
            // throws an IOException and is caught below.
            val url = URL(Constants.BASE_URL + activity.qnAnswer.qn_url)
            val input = DataInputStream(url.openStream())
            try {
                val output = FileOutputStream(audioFileQn)
                try {

                    val buffer = ByteArray(1024)
                    /** read the file and write it to destination */
                    var count: Int
                    // The loop copies in 1024-byte chunks until read returns -1. Each write uses
                    // the count actually read, so partial chunks are copied exactly.
                    while (input.read(buffer).also { count = it } > 0) {
                        output.write(buffer, 0, count)
                    }
                } finally {
                    /** close the output file when finished */
                    output.close()
                }
            } finally {
                // The nested finally blocks close both streams even if reading or writing throws,
                // before the exception reaches the catches.
                input.close()
            }

            // This runs after both streams are closed, so loadAudioQuestion sees the complete
            // file.
            android.os.Handler(Looper.getMainLooper()).post {
                activity.play_pause_view_question.visibility = View.VISIBLE
                activity.loadAudioQuestion()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (ie: IOException) {
            ie.printStackTrace()
        }

        return null
    }
}
