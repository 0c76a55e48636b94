package com.evtenia.okhttp3;

import com.evtenia.speed.PZConfigListener;
import com.evtenia.speed.PZNetworkConfig;
import com.evtenia.speed.EvteNiaClient;

import android.util.Log;

import java.lang.reflect.Field;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * PZOptimizer: applies the http config values received from EvteNia
 * (connect timeout, read timeout, concurrency per host) to an OkHttpClient.
 * example:

 OkHttpClient client = builder.build();

 PZOptimizer optimizer = new PZOptimizer();
 optimizer.applyTo(client);

 * */
public class PZOptimizer {
    OkHttpClient okHttpClient;
    /**
     * Stores the client and registers a listener; the client is only changed later, when
     * EvteNia delivers a config. The listener reads the field at callback time, so calling
     * applyTo again on this instance makes later updates go to the new client.
     */
    public void applyTo(OkHttpClient okHttpClient)
    {
        this.okHttpClient=okHttpClient;

        // set the listener that will be called after getting configs from EvteNia.
        EvteNiaClient.setConfigListener(new PZConfigListener() {
            // will be called after getting configs from EvteNia
            @Override
            public void onConfigUpdated(PZNetworkConfig config) {
                // update OkHttp configs
                if(PZOptimizer.this.okHttpClient != null && config.isValid()){

                    //set connection timeout values
                    try {
                        // The fields are looked up on the client's runtime class, so a subclass of
                        // OkHttpClient will not declare them and NoSuchFieldException is logged.
                        Field field =  PZOptimizer.this.okHttpClient.getClass().getDeclaredField("connectTimeout");
                        setFieldValue(PZOptimizer.this.okHttpClient, field, config.getConnectTimeoutInMs());
                        // set read timeout values
                        field = PZOptimizer.this.okHttpClient.getClass().getDeclaredField("readTimeout");
                        setFieldValue(PZOptimizer.this.okHttpClient, field, config.getReadTimeoutInMs());
                        // The limit goes on the dispatcher, so every client sharing this
                        // dispatcher gets it. OkHttp rejects values below 1.
                        Dispatcher dispatcher = PZOptimizer.this.okHttpClient.dispatcher();
                        if(dispatcher!=null)
                            dispatcher.setMaxRequestsPerHost(config.getConcurrency());
                    } catch (NoSuchFieldException e) {
                        // Values written before the failing lookup stay in place.
                        Log.e(PZOptimizer.class.getSimpleName(),"couldn't set http config values to okhttp client. "+ e.getLocalizedMessage());
                    } catch (IllegalAccessException e) {
                        Log.e(PZOptimizer.class.getSimpleName(),"couldn't set http config values to okhttp client. "+ e.getLocalizedMessage());
                    }
                }
            }

        });
    }

    /**
     * Makes the field accessible before writing, so private fields can be set.
     */
    static void setFieldValue(Object obj, Field field, Object arg) throws IllegalAccessException{
        makeAccessible(field);
        field.set(obj, arg);
    }
    private static void makeAccessible(Field field) {
            field.setAccessible(true);
    }

}
