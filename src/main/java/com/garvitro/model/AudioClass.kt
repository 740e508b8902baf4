/*
 * Plain holder for one row of the audio class list response: Alpha16AudioClassListActivity fills
 * all three fields from each JSON entry, and each starts as an empty string.
 */
package com.garvitro.model

/**
 * One audio class of a video, as the audio class list endpoints send it. filename is the path of
 * the recording relative to Constants.BASE_URL.
 */
class AudioClass {
    var id: String = ""
    var title: String = ""
    var filename: String = ""
}
