/*
 * Holds app-wide constants: preference file and key names for the signed-in user, a server base
 * address taken from a JVM system property, the numeric codes STUDENT and TEACHER, and
 * notification type strings grouped in NotifnObj.
 */
package com.garvitro.utils

object Constants {

    const val checkDeveloper = true

    val DEMO = 0

    val PREFS_NAME              = "orbit_prefs"
    val PREFS_IS_LOGIN          = "orbit_user_login"
    val PREFS_STUDENT_NAME      = "orbit_prefs_student_name"
    val PREFS_STUDENT_USERNAME  = "orbit_prefs_student_username"
    val PREFS_STUDENT_USER_ID   = "orbit_prefs_student_user_id"
    val PREFS_STUDENT_TOKEN     = "orbit_prefs_student_token"
    val PREFS_ACCOUNT_TYPE      = "orbit_prefs_account_type"

    // The YouTube API key is kept in four parts
    val YOUTUBE_API_KEY1 = "YOUTUBE_API_KEY_PART1"
    val YOUTUBE_API_KEY2 = "YOUTUBE_API_KEY_PART2"
    val YOUTUBE_API_KEY3 = "YOUTUBE_API_KEY_PART3"
    val YOUTUBE_API_KEY4 = "YOUTUBE_API_KEY_PART4"

    /**
     * Reads the garvitro.base_url system property once, when the object is first used, and falls
     * back to the built-in default when the property is unset.
     */
    val BASE_URL = System.getProperty("garvitro.base_url", "http://academy-server.example/admin/")

    /**
     * Uses the same property and default as BASE_URL, so the two always hold equal values.
     */
    val PDF_URL = System.getProperty("garvitro.base_url", "http://academy-server.example/admin/")
    val STUDENT = 1
    val TEACHER = 2

    /**
     * Each value equals its own name, so a received type string can be matched directly against
     * these fields.
     */
    object NotifnObj {
        val NEW_STUDY_MAT = "NEW_STUDY_MAT"
        val NEW_STUDY_MAT_1 = "NEW_STUDY_MAT_1"
        val NEW_VIDEO = "NEW_VIDEO"
        val QN_ANSWERED = "QN_ANSWERED"
        val EXAM_ACTIVE = "EXAM_ACTIVE"
        val NEW_AUDIO_CLASS = "NEW_AUDIO_CLASS"
    }


}
