/*
 * Stores a client and registers a config listener with EvteNiaClient; on each update the listener
 * writes the client's connectTimeout and readTimeout fields by reflection and sets the
 * dispatcher's per-host request limit. The listener reads the client through the optimizer's
 * field, so a later applyTo on the same optimizer redirects updates to the new client.
 */
package com.evtenia.okhttp3;

import android.util.Log;

import com.evtenia.speed.PZConfigListener;
import com.evtenia.speed.PZNetworkConfig;
import com.evtenia.speed.EvteNiaClient;

import java.lang.reflect.Field;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Pushes server-supplied network settings (timeouts and per-host concurrency) onto an OkHttpClient
 * each time the EvteNia config listener fires.
 */
public class PZOptimizer {
    private OkHttpClient client;

    public void applyTo(OkHttpClient client) {
        this.client = client;

        EvteNiaClient.setConfigListener(new PZConfigListener() {

            @Override
            public void onConfigUpdated(PZNetworkConfig networkConfig) {

                // Nothing is applied before a client is stored or while the config reports itself
                // invalid.
                if (PZOptimizer.this.client == null) {
                    return;
                }

                if (!networkConfig.isValid()) {
                    return;
                }

                try {
                    // getDeclaredField looks only at the client's exact class, so a subclass of
                    // OkHttpClient would throw NoSuchFieldException here.
                    Field connectionTimeout = PZOptimizer.this.client.getClass().getDeclaredField("connectTimeout");
                    PZOptimizer.setFieldValue(PZOptimizer.this.client, connectionTimeout, networkConfig.getConnectTimeoutInMs());

                    Field readTimeout = PZOptimizer.this.client.getClass().getDeclaredField("readTimeout");
                    PZOptimizer.setFieldValue(PZOptimizer.this.client, readTimeout, networkConfig.getReadTimeoutInMs());

                    Dispatcher dispatcher = PZOptimizer.this.client.dispatcher();
                    if (dispatcher != null) {
                        dispatcher.setMaxRequestsPerHost(networkConfig.getConcurrency());
                    }

                } catch (NoSuchFieldException e) {
                    // Settings applied before a failure stay applied: if readTimeout is missing,
                    // connectTimeout is already changed and the dispatcher limit is not.
                    Log.e(PZOptimizer.class.getSimpleName(), "couldn't set http config values to okhttp client. " +
                            e.getLocalizedMessage());
                } catch (IllegalAccessException e) {
                    Log.e(PZOptimizer.class.getSimpleName(), "couldn't set http config values to okhttp client. " +
                            e.getLocalizedMessage());
                }
            }
        });
    }

    private static void setFieldValue(Object target, Field field, Object value) throws IllegalAccessException {
        makeAccessible(field);
        field.set(target, value);
    }

    private static void makeAccessible(Field field) {
        field.setAccessible(true);
    }

}
