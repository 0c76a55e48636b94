// Stand-in for the EvteNia SDK core (not in this repository): the metric of one HTTP call.
package com.evtenia.speed;

public class HTTPMetrics {

    public enum PZRequestStatus { kPZEnded, kPZFailed, kPZCanceled }

    public enum PZFailureReason { kPZErrorInputStream }

    public enum PZCancelReason { kPZStreamClosed }

    public final String url;
    public int regexStatus;
    public boolean isWhiteListed;
    public boolean cantHandleRequest;
    public boolean isFromCache;
    public PZRequestStatus statusCode;
    public int conditions;
    public int httpStatusCode;
    public long bytesReceived;
    public int pzflags;
    public HTTPMethod requestMethod;
    /** Milliseconds from the start to the first byte and to the end, -1 until then. */
    public long timeToFirstByteMs = -1;
    public long totalTimeMs = -1;
    private final long startNanos = System.nanoTime();

    public HTTPMetrics(String url) {
        this.url = url;
    }

    /** Takes the HTTPMethod of that name; any other name leaves none. */
    public void setRequestMethod(String method) {
        requestMethod = null;
        for (HTTPMethod known : HTTPMethod.values()) {
            if (known.name().equals("REQUEST_METHOD_" + method)) {
                requestMethod = known;
            }
        }
    }

    public boolean isGetRequest() {
        return requestMethod == HTTPMethod.REQUEST_METHOD_GET;
    }

    public void firstByteReceived() {
        timeToFirstByteMs = (System.nanoTime() - startNanos) / 1000000;
    }

    public void end() {
        totalTimeMs = (System.nanoTime() - startNanos) / 1000000;
    }

    public boolean isComplete() {
        return totalTimeMs != -1;
    }

    public void sendNonPZMetric(EvteNiaClient client) {
        client.receive(this);
    }
}
