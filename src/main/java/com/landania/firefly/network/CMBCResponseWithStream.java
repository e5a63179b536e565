package com.landania.firefly.network;

import java.io.InputStream;

/**
 * Response carrying a raw InputStream. Nothing here reads or closes the stream.
 */
public class CMBCResponseWithStream extends CMBCResponseBase{
    private InputStream stream = null;

    /**
     * stream的长度
     */
    private long streamSize = 0;

    public InputStream getStream() {
        return stream;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public long getStreamSize() {
        return streamSize;
    }

    public void setStreamSize(long streamSize) {
        this.streamSize = streamSize;
    }
}
