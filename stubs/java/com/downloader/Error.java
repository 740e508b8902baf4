// Stand-in for the PRDownloader library's Error, written from the app's calls: the value handed to
// OnDownloadListener.onError when a download fails (the app reads nothing from it).
package com.downloader;

public final class Error {

    Error() {
    }
}
