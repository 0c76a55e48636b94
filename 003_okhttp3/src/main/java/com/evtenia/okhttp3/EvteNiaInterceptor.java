/*
 * An OkHttp interceptor that chooses, for each request, how to send it based on EvteNiaClient's
 * session state. With no valid session the request goes down the chain untouched. With a valid
 * session that has not succeeded, it goes down the chain while an HTTPMetrics record is filled in.
 * With a succeeded session it is sent through HttpURLConnection, and an OkHttp Response is built
 * from that. Each metrics record is shared with the body-stream listener callbacks and is finished
 * through finishMetrics, whose isComplete check stops a second finish from sending again.
 */
package com.evtenia.okhttp3;

import com.evtenia.speed.HTTPMetrics;
import com.evtenia.speed.PZLog;
import com.evtenia.speed.PZUtils;
import com.evtenia.speed.EvteNiaClient;
import com.evtenia.speed.ProxyInputStream;
import com.evtenia.speed.ProxyStreamListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.RealResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class EvteNiaInterceptor implements Interceptor {

    @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // The start time is used only by the HttpURLConnection branch, to log how long the round
        // trip took.
        long startNs = System.nanoTime();
        PZLog.d("EvteNiaInterceptor", String.format("Sending request %s on %s%n%s", request.url(), chain.connection(), request.headers()));
        // The branches run in this order: session invalid goes to the plain chain, valid but not
        // succeeded goes to the metered chain, and succeeded goes to HttpURLConnection.
        if (EvteNiaClient.isSessionValid()) {
            if(!EvteNiaClient.isSessionSucceeded())
            {
                return proceedWithMetrics(chain, request);
            }
            else {
                // session succeeded, send through HttpURLConnection
                HttpURLConnection urlConnection = (HttpURLConnection) request.url().url().openConnection();
                // Redirects are handed back to the chain below, so the connection must not follow them.
                urlConnection.setInstanceFollowRedirects(false);
                // copy request headers, every value of a repeated name
                Headers headers = request.headers();
                for (String headerName : headers.names()) {
                    for (String headerValue : headers.values(headerName)) {
                        urlConnection.addRequestProperty(headerName, headerValue);
                    }
                }

                urlConnection.setRequestMethod(request.method());
                final RequestBody requestBody = request.body();

                if (requestBody != null) {
                    if (requestBody.contentType() != null) {
                        urlConnection.addRequestProperty("Content-Type", requestBody.contentType().toString());
                    }
                    // setDoOutput has to be set before getOutputStream, and the connection must
                    // know it sends a body before it connects.
                    urlConnection.setDoOutput(true);
                    final OutputStream outStream = urlConnection.getOutputStream();

                    BufferedSink bufferedRequestBody = Okio.buffer(Okio.sink(outStream));
                    request.body().writeTo(bufferedRequestBody);
                    // Flushing before the stream is closed pushes the bytes still held in the Okio
                    // buffer out to the connection.
                    bufferedRequestBody.flush();
                    outStream.close();
                }
                // getResponseCode sends the request if that has not happened yet, then blocks
                // until the status line arrives.
                int statusCode = urlConnection.getResponseCode();
                // Statuses 300 to 310 are sent again through chain.proceed. The response already
                // received on this connection is not used. POST and PATCH are not idempotent, so
                // they are not sent twice: their response is returned as it came.
                if (statusCode >= 300 && statusCode <= 310
                        && !request.method().equals("POST") && !request.method().equals("PATCH")) {
                    PZLog.d("EvteNiaInterceptor", "handling http redirect");
                    urlConnection.disconnect();
                    return chain.proceed(request);
                }
                Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                Response.Builder builder = new Response.Builder();
                // The protocol is always reported as HTTP/1.1, whatever the connection really
                // used.
                builder.request(request).protocol(Protocol.HTTP_1_1).code(statusCode)
                        .message(urlConnection.getResponseMessage());
                // Each header is copied twice: onto the Response through builder, and into a
                // separate Headers object that is handed to RealResponseBody.
                Headers.Builder headersBuilder = new Headers.Builder();
                for (Map.Entry<String, List<String>> field : headerFields.entrySet()) {

                    for (String value : field.getValue()) {
                        // HttpURLConnection lists the status line under a null key. That entry is
                        // skipped so it does not become a header.
                        if (field.getKey() != null) {
                            builder.addHeader(field.getKey(), value);
                            headersBuilder.add(field.getKey(), value);
                        }

                    }
                }
                // For statuses of 400 and above, HttpURLConnection's getInputStream throws, so the
                // body is read from the error stream, which is null when the server sent no body.
                InputStream responseStream = statusCode < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                // A null stream is replaced with an empty Buffer, so the Response always has a
                // body, and reading it ends at once.
                BufferedSource bufferedSource = responseStream == null ? new Buffer() : Okio.buffer(Okio.source(responseStream));
                builder.body(new RealResponseBody(headersBuilder.build(), bufferedSource));

                Response response = builder.build();
                // Nanoseconds are turned into milliseconds for the log, so 2,500,000 ns prints as
                // 2.5ms.
                long tookNs = System.nanoTime() - startNs;
                PZLog.d("EvteNiaInterceptor", String.format("Received response for %s in %.1fms%n%s", response
                        .request().url(), tookNs/1e6d, response.headers()));

                return response;
            }
        }
        else {
            // With no valid session the interceptor adds nothing and records no metrics.
            return chain.proceed(request);
        }

    }

    /**
     * Sends the request down the chain and records its metrics. The record is finished at once on
     * failure or when the body cannot be wrapped; otherwise it is finished later, when reading of
     * the wrapped body stream ends.
     */
    private Response proceedWithMetrics(Chain chain, Request request) throws IOException {
        HTTPMetrics metrics=new HTTPMetrics( request.url().toString());
        metrics.isWhiteListed  =EvteNiaClient.matchesAnyWhiteList(request.url().toString());
        Response response = null;

        try {
            metrics.setRequestMethod(request.method());
            response = chain.proceed(request);
        } catch (IOException e) {
            metrics.statusCode= HTTPMetrics.PZRequestStatus.kPZFailed;
            metrics.conditions= HTTPMetrics.PZFailureReason.kPZErrorInputStream.ordinal();
            finishMetrics(metrics);
            throw e;
        }

        // This is called once chain.proceed returns, which happens after the response headers have
        // arrived, not after the body has been read.
        metrics.firstByteReceived();
        metrics.httpStatusCode=response.code();
        String responseSource = response.header("OkHttp-Response-Source");
        // Only a response whose source header contains CACHE is marked as cached. When the header
        // is absent, isFromCache keeps its prior value.
        if (responseSource != null)
            metrics.isFromCache=responseSource.contains("CACHE");
        RealResponseBody responseBody = null;

        // Only a RealResponseBody is wrapped. Any other body type has its metrics finished at
        // once, at the else branch, so byte counts are not recorded for it.
        if(response.body() instanceof RealResponseBody)
            responseBody=(RealResponseBody)response.body();

        if(responseBody!=null) {
            // wrap the body stream so the metrics are finished when reading ends
            ProxyInputStream proxyInputStream = new ProxyInputStream(responseBody.source().inputStream(), new ProxyStreamListener() {
                @Override
                public void onError(Exception e, long bytesReceived, HTTPMetrics.PZFailureReason failureReason) {
                    PZLog.d("EvteNiaInterceptor","onError");
                    metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZFailed;
                    metrics.conditions = failureReason.ordinal();
                    finishMetrics(metrics);
                }

                @Override
                public void onComplete(long bytesReceived) {
                    PZLog.d("EvteNiaInterceptor","onComplete");
                    metrics.bytesReceived=bytesReceived;
                    metrics.statusCode=HTTPMetrics.PZRequestStatus.kPZEnded;
                    finishMetrics(metrics);
                }

                @Override
                public void onCancelled(long bytesReceived, HTTPMetrics.PZCancelReason cancelReason) {
                    PZLog.d("EvteNiaInterceptor","onCancelled");
                    metrics.conditions=cancelReason.ordinal();
                    metrics.statusCode= HTTPMetrics.PZRequestStatus.kPZCanceled;
                    finishMetrics(metrics);
                }

            });
            try {
                // The private source field is swapped by reflection, so reads by the app pass
                // through the proxy stream. If the lookup fails, the stack trace is printed and
                // the body is left as it was.
                Field field = RealResponseBody.class.getDeclaredField("source");
                field.setAccessible(true);
                BufferedSource bufferedSource = Okio.buffer(Okio.source(proxyInputStream));
                field.set(responseBody, bufferedSource);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        else
            finishMetrics(metrics);
        return response;
    }
    /**
     * Packs the request's state into pzflags by bit position: bit 0 is always set, bit 1 whitelist
     * match, bit 2 session succeeded, bit 3 client enabled, bit 4 GET request, bit 5 served from
     * cache.
     */
    private void applyPzFlags(HTTPMetrics metrics) {
        // client specific
        metrics.pzflags=PZUtils.setBit(metrics.pzflags,0,true);

        // is white listed
        metrics.pzflags=PZUtils.setBit(metrics.pzflags,1,metrics.isWhiteListed);

        // whether session was succeeded
        metrics.pzflags=PZUtils.setBit(metrics.pzflags,2,EvteNiaClient.isSessionSucceeded());

        metrics.pzflags=PZUtils.setBit(metrics.pzflags,3,EvteNiaClient.isEnabled());

        metrics.pzflags=PZUtils.setBit(metrics.pzflags,4,metrics.isGetRequest());

        metrics.pzflags=PZUtils.setBit(metrics.pzflags,5,metrics.isFromCache);

    }

    /**
     * metrics.end runs before the flags are applied and the metric is sent. The isComplete check
     * makes repeat calls from the catch block, the else branch or the listeners do nothing once
     * the record is complete.
     */
    final void finishMetrics(final HTTPMetrics metrics){
        if(!metrics.isComplete()){
            metrics.end();
            applyPzFlags(metrics);
            metrics.sendNonPZMetric(EvteNiaClient.instance);
        }
    }
}
