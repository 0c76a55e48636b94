// Stand-in for the EvteNia SDK core (not in this repository): counts the bytes read from a stream
// and tells its listener, once, whether the stream ended, failed or was closed before its end.
package com.evtenia.speed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProxyInputStream extends FilterInputStream {
    private final ProxyStreamListener listener;
    private long bytesReceived;
    private boolean reported;

    public ProxyInputStream(InputStream in, ProxyStreamListener listener) {
        super(in);
        this.listener = listener;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count;
        try {
            count = super.read(buffer, offset, length);
        } catch (IOException e) {
            if (!reported) {
                reported = true;
                listener.onError(e, bytesReceived, HTTPMetrics.PZFailureReason.kPZErrorInputStream);
            }
            throw e;
        }
        if (count == -1) {
            if (!reported) {
                reported = true;
                listener.onComplete(bytesReceived);
            }
        } else {
            bytesReceived += count;
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        if (!reported) {
            reported = true;
            listener.onCancelled(bytesReceived, HTTPMetrics.PZCancelReason.kPZStreamClosed);
        }
        super.close();
    }
}
