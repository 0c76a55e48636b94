/*
 * Checks that PZOptimizer copies each network config from EvteNiaClient into an OkHttpClient's
 * connect timeout, read timeout and per-host request limit. applyTo picks the client, and each
 * updateNetworkConfig then changes that same object, which is read back.
 */
package com.evtenia.okhttp3;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.evtenia.speed.EvteNiaClient;
import com.evtenia.speed.PZNetworkConfig;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PZOptimizerTest {

    @Before public void resetService() {
        EvteNiaClient.instance = new EvteNiaClient();
    }

    private static void assertSettings(OkHttpClient client, int connect, int read, int perHost) {
        assertEquals(connect, client.connectTimeoutMillis());
        assertEquals(read, client.readTimeoutMillis());
        assertEquals(perHost, client.dispatcher().getMaxRequestsPerHost());
    }

    @Test public void aValidConfigReachesTheClientLastAppliedTo() {
        OkHttpClient first = new OkHttpClient();
        OkHttpClient second = new OkHttpClient();
        PZOptimizer optimizer = new PZOptimizer();
        optimizer.applyTo(first);
        EvteNiaClient.updateNetworkConfig(new PZNetworkConfig(1000, 2000, 3));
        assertSettings(first, 1000, 2000, 3);
        // Applying to a second client sends later updates there; the first client keeps what it
        // already got.
        optimizer.applyTo(second);
        EvteNiaClient.updateNetworkConfig(new PZNetworkConfig(4000, 5000, 6));
        assertSettings(second, 4000, 5000, 6);
        assertSettings(first, 1000, 2000, 3);
    }

    @Test public void anInvalidConfigOrAClientSubclassKeepsTheClientsValues() {
        OkHttpClient client = new OkHttpClient();
        new PZOptimizer().applyTo(client);
        EvteNiaClient.updateNetworkConfig(new PZNetworkConfig(1000, 0, 3));
        // A read timeout of 0 makes the config invalid, so OkHttp's defaults of 10000 ms, 10000 ms
        // and 5 per host all stay.
        assertSettings(client, 10000, 10000, 5);

        // Even a valid config leaves an anonymous subclass unchanged; the first entry under the
        // "PZOptimizer" tag is an error.
        OkHttpClient subclass = new OkHttpClient() { };
        new PZOptimizer().applyTo(subclass);
        EvteNiaClient.updateNetworkConfig(new PZNetworkConfig(1000, 2000, 3));
        assertSettings(subclass, 10000, 10000, 5);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("PZOptimizer").get(0).type);
    }
}
