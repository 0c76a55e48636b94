/*
 * Registers a listener that writes each valid network configuration update into a stored OkHttp
 * client: connect and read timeouts by reflection, and the dispatcher's per-host request limit.
 * applyTo stores the client and registers the listener. A missing field or denied access is
 * logged, not thrown, and any value already written stays in place.
 */
package com.evtenia.okhttp3;

import android.util.Log;

import com.evtenia.speed.PZConfigListener;
import com.evtenia.speed.PZNetworkConfig;
import com.evtenia.speed.EvteNiaClient;

import java.lang.reflect.Field;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class PZOptimizer {

    /**
     * Set by applyTo and read by the listener on each update; while it is null, updates are
     * ignored.
     */
    private OkHttpClient okClient;

    public void applyTo(OkHttpClient okHttpClient) {
        okClient = okHttpClient;

        EvteNiaClient.setConfigListener(new PZConfigListener() {
            @Override
            public void onConfigUpdated(PZNetworkConfig httpConfig) {

                if (okClient != null && httpConfig.isValid()) {
                    try {
                        // getDeclaredField only searches the client's own runtime class, so a
                        // subclass that doesn't declare this field raises NoSuchFieldException.
                        Field connectTimeoutField = okClient.getClass().getDeclaredField("connectTimeout");
                        setValue(okClient, connectTimeoutField, httpConfig.getConnectTimeoutInMs());

                        Field readTimeoutField = okClient.getClass().getDeclaredField("readTimeout");
                        setValue(okClient, readTimeoutField, httpConfig.getReadTimeoutInMs());

                        Dispatcher dispatcher = okClient.dispatcher();

                        if (dispatcher != null) {
                            dispatcher.setMaxRequestsPerHost(httpConfig.getConcurrency());
                        }

                    } catch (NoSuchFieldException e) {
                        Log.e(PZOptimizer.class.getSimpleName(), "couldn't set http config values to okhttp client. " + e.getLocalizedMessage());
                    } catch (IllegalAccessException e) {
                        Log.e(PZOptimizer.class.getSimpleName(), "couldn't set http config values to okhttp client. " + e.getLocalizedMessage());
                    }
                }

            }
        });

    }

    private static void setValue(Object object, Field field, Object value) throws IllegalAccessException, NoSuchFieldException {
        makeModifiable(field);
        field.set(object, value);
    }

    private static void makeModifiable(Field field) throws NoSuchFieldException, IllegalAccessException {
        // Turns off Java access checks so that setValue can write a private field.
        field.setAccessible(true);
    }

}
