// Stand-in for the EvteNia SDK core (not in this repository): how a ProxyInputStream ends.
package com.evtenia.speed;

public interface ProxyStreamListener {
    void onError(Exception exception, long bytesReceived, HTTPMetrics.PZFailureReason reason);

    void onComplete(long bytesReceived);

    void onCancelled(long bytesReceived, HTTPMetrics.PZCancelReason reason);
}
