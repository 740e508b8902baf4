// Stand-in for the RxAndroidAudio library's AudioRecorder, written from the app's calls:
// one shared recorder that drives android.media.MediaRecorder to record into a file.
package com.github.piasy.rxandroidaudio;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public final class AudioRecorder {

    private static final AudioRecorder INSTANCE = new AudioRecorder();

    private MediaRecorder recorder;
    private boolean recording;

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        return INSTANCE;
    }

    /** Sets up a new recording into outputFile, ending any earlier one; false if that fails. */
    public synchronized boolean prepareRecord(int audioSource, int outputFormat, int audioEncoder, File outputFile) {
        stopRecord();
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(audioSource);
            mediaRecorder.setOutputFormat(outputFormat);
            mediaRecorder.setAudioEncoder(audioEncoder);
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            mediaRecorder.prepare();
        } catch (IOException | RuntimeException e) {
            mediaRecorder.release();
            return false;
        }
        recorder = mediaRecorder;
        return true;
    }

    /** Starts the prepared recording; false if there is none or it cannot start. */
    public synchronized boolean startRecord() {
        if (recorder == null || recording) {
            return false;
        }
        try {
            recorder.start();
        } catch (RuntimeException e) {
            stopRecord();
            return false;
        }
        recording = true;
        return true;
    }

    /** Ends the recording and frees the recorder. */
    public synchronized void stopRecord() {
        if (recorder == null) {
            return;
        }
        try {
            if (recording) {
                recorder.stop();
            }
        } catch (RuntimeException e) {
            // a recording too short to hold any data is not saved
        } finally {
            recorder.release();
            recorder = null;
            recording = false;
        }
    }
}
