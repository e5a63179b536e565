package com.obnoza.client.net.retrofit.download;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * desc: 带下载进度的响应体
 */
public class DownloadResponseBody extends ResponseBody {

    private final ResponseBody mResponseBody;
    private final IDownloadProgressListener mListener;
    /**
     * Cached so that repeated source() calls share one stream and one byte count.
     */
    private BufferedSource mSource;

    public DownloadResponseBody(ResponseBody responseBody, IDownloadProgressListener listener) {
        mResponseBody = responseBody;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mResponseBody.contentType();
    }

    @Override
    public long contentLength() {
        return mResponseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (mSource == null) {
            mSource = Okio.buffer(new ForwardingSource(mResponseBody.source()) {
                long readSoFar = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // The end-of-stream -1 is not added. Example: a 1000-byte body read as 600,
                    // then 400, then -1 reports 600, 1000 and 1000, with done set on the last.
                    readSoFar += read != -1 ? read : 0;
                    if (mListener != null) {
                        // contentLength() is -1 when the length is unknown, so a listener working
                        // out a percentage must check it first.
                        mListener.update(contentLength(), readSoFar, read == -1);
                    }
                    return read;
                }
            });
        }
        return mSource;
    }
}
