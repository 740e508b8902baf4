/*
 * Takes upload progress callbacks and discards every update, so nothing is shown.
 */
package com.garvitro.views

import io.github.lizhangqu.coreprogress.ProgressUIListener

// 上传进度监听器
class RequestBodyProgressListener : ProgressUIListener() {
    override fun onUIProgressChanged(numBytes: Long, totalBytes: Long, percent: Float, speed: Float) {}
}
