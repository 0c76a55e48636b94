// Stand-in for the EvteNia SDK core (not in this repository): told of each network config.
package com.evtenia.speed;

public interface PZConfigListener {
    void onConfigUpdated(PZNetworkConfig networkConfig);
}
