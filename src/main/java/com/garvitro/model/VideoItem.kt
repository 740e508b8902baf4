/*
 * Holder for one video: its id, name, file and YouTube video id, each an empty string until set.
 */
package com.garvitro.model

class VideoItem {
    var videoID: String = ""
    var videoName: String = ""
    var videoFile: String = ""
    var youtubeVideoId: String = ""
}
