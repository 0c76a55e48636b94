// Stand-in for the EvteNia SDK core (not in this repository): a network config from the service.
package com.evtenia.speed;

public class PZNetworkConfig {
    private final int connectTimeoutInMs;
    private final int readTimeoutInMs;
    private final int concurrency;

    public PZNetworkConfig(int connectTimeoutInMs, int readTimeoutInMs, int concurrency) {
        this.connectTimeoutInMs = connectTimeoutInMs;
        this.readTimeoutInMs = readTimeoutInMs;
        this.concurrency = concurrency;
    }

    public int getConnectTimeoutInMs() {
        return connectTimeoutInMs;
    }

    public int getReadTimeoutInMs() {
        return readTimeoutInMs;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public boolean isValid() {
        return connectTimeoutInMs > 0 && readTimeoutInMs > 0 && concurrency > 0;
    }
}
