/*
 * A progress listener for the audio answer upload whose UI callback ignores every progress update.
 */
package com.garvitro.views

import io.github.lizhangqu.coreprogress.ProgressUIListener

class SubmitAudioAnswerUploadProgressListener : ProgressUIListener()
{
    override fun onUIProgressChanged(numBytes: Long, totalBytes: Long, percent: Float, speed: Float)
    {
    }
}
