/*
 * Pairs a YouTube thumbnail view, which is null until assigned, with the video id whose thumbnail
 * should be loaded into it.
 */
package com.garvitro.model

import com.google.android.youtube.player.YouTubeThumbnailView

/**
 * A thumbnail view waiting for its video's thumbnail. Entries are compared by identity, so a
 * queue can hold two entries for the same view.
 */
class ViewMap {
    var youTubeThumbnailView: YouTubeThumbnailView? = null
    var youtubeVideoId: String = ""
}
