// Stand-in for the coreprogress library's ProgressUIListener, written from the app's calls:
// the upload screens subclass it and receive upload progress on the main thread.
package io.github.lizhangqu.coreprogress;

public abstract class ProgressUIListener {

    /**
     * Called on the main thread after each chunk of the body is written.
     * percent runs from 0 to 100 (-1 when the total is unknown); speed is in bytes per second.
     */
    public abstract void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);
}
