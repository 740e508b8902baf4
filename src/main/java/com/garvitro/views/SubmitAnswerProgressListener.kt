/*
 * Progress UI listener whose callback is empty, so every reported byte count is ignored.
 */
package com.garvitro.views

import io.github.lizhangqu.coreprogress.ProgressUIListener

internal class SubmitAnswerProgressListener : ProgressUIListener() {
    override fun onUIProgressChanged(numBytes: Long, totalBytes: Long, percent: Float, speed: Float) {
    }
}
