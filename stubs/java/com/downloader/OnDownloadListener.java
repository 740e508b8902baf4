// Stand-in for the PRDownloader library's OnDownloadListener, written from the app's calls:
// told on the main thread whether a download finished or failed.
package com.downloader;

public interface OnDownloadListener {

    void onDownloadComplete();

    void onError(Error error);
}
