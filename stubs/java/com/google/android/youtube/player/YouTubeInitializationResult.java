// Stand-in for the YouTube Android Player API's YouTubeInitializationResult, written from the
// app's calls: only the type is used (the stand-in thumbnail view never fails to initialise).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult { }
