/*
 * Downloads one list item's audio from the server into a local file, with the row's progress bar
 * shown by onPreExecute and hidden by onPostExecute. doInBackground copies the remote stream into
 * audioFile, then hands view changes to the main looper. Errors are only printed, and the play
 * control stays hidden.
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

internal class AudioDownloadTask(private val holder: Alpha16AudioClassListActivity.AudioClassListAdapter.ViewHolder, private val activity: Alpha16AudioClassListActivity, private val position: Int, private val audioFile: File): AsyncTaskCoroutine<Void, Void>() {
    override
    fun onPreExecute() {
        super.onPreExecute()
        holder.progressBar.visibility = View.VISIBLE
    }

    override
    fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        holder.progressBar.visibility = View.GONE
    }

    // Downloads the audio file, then shows the play control and loads it on the main thread
    override
    fun doInBackground(vararg params: Void): Void? {
        try {
            // The URL is BASE_URL with the filename of the item at position appended. If opening
            // fails, the inner blocks never run, so there is nothing to close.
            val inputStream = DataInputStream(URL(Constants.BASE_URL.plus(activity.audioClassList[position].filename)).openStream())
            try {
                val outputStream = FileOutputStream(audioFile)
                try {
                    val buffer = ByteArray(1024)

                    var count: Int
                    // read returns -1 at end of stream, which ends the loop. Each pass writes only
                    // the count bytes actually read.
                    while (inputStream.read(buffer).also { count = it } > 0) {
                        outputStream.write(buffer, 0, count)
                    }
                } finally {
                    outputStream.close()
                }
            } finally {
                inputStream.close()
            }
            // Posting to the main looper is needed because views may only be changed on the main
            // thread. This runs only after both streams are closed, so the file is fully written
            // before it is loaded.
            Handler(Looper.getMainLooper()).post { holder.playPauseView.visibility = View.VISIBLE; Alpha16AudioClassListActivity.AudioClassListAdapter.loadAudioClass(activity, position, holder) }
            return null
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Reached only after a printed error, so the play control is never revealed.
        return null
    }
}
