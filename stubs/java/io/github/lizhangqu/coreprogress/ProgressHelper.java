// Stand-in for the coreprogress library's ProgressHelper, written from the app's calls:
// wraps an okhttp3 RequestBody so that the bytes written are reported to a ProgressUIListener.
package io.github.lizhangqu.coreprogress;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public final class ProgressHelper {

    private ProgressHelper() {
    }

    /** Returns a body that writes the given one and reports its progress on the main thread. */
    public static RequestBody withProgress(final RequestBody body, final ProgressUIListener listener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                final long startNanos = System.nanoTime();
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        final long numBytes = written;
                        final float percent = total > 0 ? numBytes * 100f / total : -1f;
                        final float seconds = (System.nanoTime() - startNanos) / 1e9f;
                        final float speed = seconds > 0 ? numBytes / seconds : 0f;
                        mainHandler.post(() -> listener.onUIProgressChanged(numBytes, total, percent, speed));
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }
}
