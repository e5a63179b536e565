package com.landania.firefly.upload;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * 包装请求体，写出时按已写字节数报告上传进度（0~100）
 */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody mDelegate;
    private final UploadListener mListener;

    public ProgressRequestBody(RequestBody delegate, UploadListener listener) {
        mDelegate = delegate;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mDelegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A length of -1 (unknown) or 0 turns off progress reports, but the data is still written.
        final long total = contentLength();
        Sink counting = new ForwardingSink(sink) {
            private long written;
            private int lastProgress = -1;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                if (mListener != null && total > 0) {
                    // For example, 5000 of 20000 bytes gives 25; a repeated percentage is reported
                    // only once.
                    int progress = (int) (written * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        mListener.onProgress(progress);
                    }
                }
            }
        };
        BufferedSink buffered = Okio.buffer(counting);
        mDelegate.writeTo(buffered);
        // Flushes the buffer so the last bytes pass through the counting sink and reach 100.
        buffered.flush();
    }
}
