/*
 * Routes each OkHttp call down one of three paths chosen from EvteNiaClient state: the untouched
 * chain, a metrics path that times the call and watches how its body is read, or a path that
 * resends the request over HttpURLConnection and builds an OkHttp Response from the result. Both
 * non-plain paths share the cookie jar, loading cookies into a single Cookie header and saving
 * Set-Cookie values back. The static initializer must find a response body class and its private
 * source field before interceptWithMetrics can swap that field for a counting stream. All metric
 * reports go through reportMetrics, which finalizes and sends an HTTPMetrics.
 */
package com.evtenia.okhttp3;

import com.evtenia.speed.HTTPMethod;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Version;
import okhttp3.internal.http.RealResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class EvteNiaInterceptor implements Interceptor {

    /**
     * Defaults to NO_COOKIES; loadForRequest is still called on it, but response cookie parsing is
     * skipped by identity checks against this instance.
     */
    private CookieJar cookieJar = CookieJar.NO_COOKIES;
    /**
     * Set to the third-party prebuffered body class when it loads, otherwise to RealResponseBody;
     * interceptWithMetrics swaps the source only on instances of this class.
     */
    private static Class<?> responseBodyClass;
    /**
     * Private source field of responseBodyClass, made accessible so interceptWithMetrics can
     * replace its value; left null if the field lookup fails.
     */
    private static Field sourceField;

    static {
        try {
            // The third-party class is optional, so a missing class or field is ignored.
            responseBodyClass = Class.forName(
                    "com.newrelic.agent.android.instrumentation.okhttp3.PrebufferedResponseBody");
            sourceField = responseBodyClass.getDeclaredField("source");
            sourceField.setAccessible(true);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        }
        // The fallback runs only when the first class did not load; if it loaded but had no source
        // field, responseBodyClass keeps that class.
        if (responseBodyClass == null) {
            try {
                // Fall back to okhttp's own response body class
                responseBodyClass = RealResponseBody.class;
                sourceField = responseBodyClass.getDeclaredField("source");
                sourceField.setAccessible(true);
            } catch (NoSuchFieldException e) {
            }
        }
    }

    public EvteNiaInterceptor(CookieJar cookieJar) {
        this.cookieJar = cookieJar;
    }

    public EvteNiaInterceptor() {

    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();

        long t1 = System.nanoTime();

        PZLog.d("EvteNiaInterceptor",
                String.format("Sending request %s on %s%n%s",
                        request.url(), chain.connection(), request.headers()));

        // With a rewrite config, every method goes to the HttpURLConnection path whatever the
        // session state.
        boolean isRewriteRequest = EvteNiaClient.hasRewriteConfig();

        // Without a rewrite config, only GET, POST, PUT, HEAD and DELETE with a valid session get
        // past here: an unsucceeded session takes the metrics path, a succeeded one falls through
        // to HttpURLConnection, and anything else, such as PATCH or an invalid session, proceeds
        // unchanged.
        if (!isRewriteRequest && EvteNiaClient.isSessionValid() && requestMethods.containsKey(request.method())) {

            // Without a succeeded session, proceed normally and only collect metrics
            if (!EvteNiaClient.isSessionSucceeded()) {
                return interceptWithMetrics(chain, request);
            }

        } else if (!isRewriteRequest) {
            return chain.proceed(request);
        }

        // Opening the connection sends nothing yet; headers, cookies and method are set first, and
        // the request goes out at getOutputStream or getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) request.url().url().openConnection();
        // Redirects are handed back to the chain below, so the connection must not follow them.
        connection.setInstanceFollowRedirects(false);

        Headers headers = request.headers();

        // Every value of a repeated header name is copied.
        for (String headerName : headers.names()) {
            for (String headerValue : headers.values(headerName)) {
                connection.addRequestProperty(headerName, headerValue);
            }
        }

        List<Cookie> cookies = this.cookieJar.loadForRequest(request.url());

        if (!cookies.isEmpty()) {
            connection.addRequestProperty("Cookie", buildCookieHeader(cookies));
        }

        connection.setRequestMethod(request.method());

        if (request.body() != null) {

            if (request.body().contentType() != null) {
                // setRequestProperty replaces any Content-Type copied from the request headers, so
                // the body's own media type wins.
                connection.setRequestProperty("Content-Type", request.body().contentType().toString());
            }

            connection.setDoOutput(true);
            OutputStream output = connection.getOutputStream();

            // Bytes written by the body sit in the Okio buffer until the flush, which must come
            // before the stream is closed.
            BufferedSink sink = Okio.buffer(Okio.sink(output));
            request.body().writeTo(sink);
            sink.flush();
            output.close();
        }

        // Sends the request if it has not gone out yet and blocks until the status line is read.
        int responseCode = connection.getResponseCode();

        /**
         * Handle http redirects.
         */
        if (responseCode >= 300 && responseCode <= 310
                && !request.method().equals("POST") && !request.method().equals("PATCH")) {
            // Codes 300 to 310 are sent again through the normal chain, and this connection's
            // response is not used. POST and PATCH are not idempotent, so they are not sent twice:
            // their response is returned as it came.
            PZLog.d("EvteNiaInterceptor", "handling http redirect");
            connection.disconnect();
            return chain.proceed(request);
        }

        // The map holds the status line under a null key, which the loop below skips.
        Map<String, List<String>> responseHeaders = connection.getHeaderFields();
        Response.Builder builder = new Response.Builder();
        // The protocol is always reported as HTTP_1_1, whatever was used on the wire.
        builder.request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(responseCode)
                .message(connection.getResponseMessage());

        // hBuilder collects the same headers as the response builder; it feeds cookie parsing and
        // the body's headers.
        Headers.Builder hBuilder = new Headers.Builder();

        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            for (String value : entry.getValue()) {
                if (entry.getKey() != null && !entry.getKey().isEmpty() && entry.getValue() != null) {
                    builder.addHeader(entry.getKey(), value);
                    hBuilder.add(entry.getKey(), value);
                }
            }
        }

        Headers respHeaders = hBuilder.build();

        if(this.cookieJar != CookieJar.NO_COOKIES) {
            List<Cookie> respCookies = Cookie.parseAll(request.url(), respHeaders);

            if (!respCookies.isEmpty()) {
                this.cookieJar.saveFromResponse(request.url(), respCookies);
            }
        }

        InputStream is;

        // getInputStream throws for error codes, so any code outside 200 to 399 is read from
        // getErrorStream, which is null when the server sent no body.
        if (responseCode >= 200 && responseCode < 400) {
            is = connection.getInputStream();
        } else {
            is = connection.getErrorStream();
        }

        // A missing error stream becomes an empty Buffer, so the body is never null and reads as
        // zero bytes.
        BufferedSource source = is == null ? new Buffer() : Okio.buffer(Okio.source(is));

        builder.body(new RealResponseBody(hBuilder.build(), source));

        String message = connection.getResponseMessage();
        // Overrides the earlier message with an empty string when the connection reports none,
        // since OkHttp's Response builder rejects a null message.
        builder.message(message == null ? "" : message);

        Response response = builder.build();

        long t2 = System.nanoTime();

        PZLog.d("EvteNiaInterceptor",
                String.format("Received response for %s in %.1fms%n%s",
                        response.request().url(), (t2 - t1) / 1e6d, response.headers()));

        return response;
    }

    /**
     * Sends the request through the chain, then either hooks the body stream so metrics are
     * reported when reading ends, or reports at once.
     */
    private Response interceptWithMetrics(Chain chain, Request request) throws IOException {

        final HTTPMetrics metrics = new HTTPMetrics(request.url().toString());
        metrics.regexStatus = EvteNiaClient.getRegexStatus(request.url().toString());
        // The whitelist flag is derived from the regex status of the URL.
        metrics.isWhiteListed = EvteNiaClient.matchesAnyWhiteList(metrics.regexStatus);

        Response response;
        try {
            metrics.setRequestMethod(request.method());
            Request.Builder builder = request.newBuilder();
            RequestBody body = request.body();
            if (body != null) {
                MediaType contentType = body.contentType();
                if (contentType != null) {
                    builder.header("Content-Type", contentType.toString());
                }
                long contentLength = body.contentLength();
                // contentLength returns -1 when unknown: a 12-byte body gets Content-Length 12,
                // while an unknown length switches to chunked, and the opposing header is removed
                // so both are never sent.
                if (contentLength != -1) {
                    builder.header("Content-Length", Long.toString(contentLength));
                    builder.removeHeader("Transfer-Encoding");
                } else {
                    builder.header("Transfer-Encoding", "chunked");
                    builder.removeHeader("Content-Length");
                }
            }

            List<Cookie> cookies = this.cookieJar.loadForRequest(request.url());

            if (!cookies.isEmpty()) {
                builder.header("Cookie", buildCookieHeader(cookies));
            }

            // OkHttp's default agent is added only when the caller set none.
            if (request.header("User-Agent") == null) {
                builder.header("User-Agent", Version.userAgent());
            }

            response = chain.proceed(builder.build());
        } catch (IOException e) {
            metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZFailed;
            metrics.conditions = HTTPMetrics.PZFailureReason.kPZErrorInputStream.ordinal();
            reportMetrics(metrics);
            throw e;
        }

        // Marks first byte once proceed returns with headers, before the body is read.
        metrics.firstByteReceived();
        metrics.httpStatusCode = response.code();

        String cacheResponse = response.header("OkHttp-Response-Source");
        // Any header value containing CACHE marks the response as served from cache; without the
        // header the flag keeps its default.
        if (cacheResponse != null) {
            metrics.isFromCache = cacheResponse.contains("CACHE");
        }

        final ResponseBody responseBody = response.body();

        Object pBody = null;

        // Only bodies of the class found at load time can have their source swapped; any other
        // body is reported right away, with no byte count recorded.
        if (responseBodyClass.isInstance(responseBody)) {
            pBody = responseBody;
        }

        if(this.cookieJar != CookieJar.NO_COOKIES) {
            List<Cookie> respCookies = Cookie.parseAll(request.url(), response.headers());

            if (!respCookies.isEmpty()) {
                this.cookieJar.saveFromResponse(request.url(), respCookies);
            }
        }

        if (pBody != null) {

            // The original stream is taken before the field is replaced below, so the proxy wraps
            // the real source and not itself.
            InputStream is = responseBody.source().inputStream();

            // Each callback sets the final status and reports; only onComplete records the byte
            // count.
            ProxyInputStream pis = new ProxyInputStream(is, new ProxyStreamListener() {

                @Override
                public void onError(Exception exception, long bytesReceived, HTTPMetrics.PZFailureReason conditions) {
                    PZLog.d("EvteNiaInterceptor", "onError");
                    metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZFailed;
                    metrics.conditions = conditions.ordinal();
                    reportMetrics(metrics);
                }

                @Override
                public void onComplete(long bytesReceived) {
                    PZLog.d("EvteNiaInterceptor", "onComplete");
                    metrics.bytesReceived = bytesReceived;
                    metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZEnded;
                    reportMetrics(metrics);
                }

                @Override
                public void onCancelled(long bytesReceived, HTTPMetrics.PZCancelReason conditions) {
                    PZLog.d("EvteNiaInterceptor", "onCancelled");
                    metrics.conditions = conditions.ordinal();
                    metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZCanceled;
                    reportMetrics(metrics);
                }
            });

            try {
                // From here the caller reads the body through the proxy, so metrics go out when
                // reading completes, fails or is cancelled.
                sourceField.set(pBody, Okio.buffer(Okio.source(pis)));
            } catch (IllegalAccessException exception) {
                //no-op
            }
        } else {
            // Unknown response body class.
            reportMetrics(metrics);
        }

        return response;
    }

    /**
     * Packs call state into pzflags by bit index: bit 0 is passed true, then whitelist, session
     * success, client enabled, GET request and cache hit fill bits 1 to 5.
     */
    private void updatePzFlags(HTTPMetrics metrics) {
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 0, true);
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 1, metrics.isWhiteListed);
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 2, EvteNiaClient.isSessionSucceeded());
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 3, EvteNiaClient.isEnabled());
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 4, metrics.isGetRequest());
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 5, metrics.isFromCache);
    }

    private void reportMetrics(HTTPMetrics metrics) {
        // Reporting is skipped once metrics report complete, so a second callback for the same
        // call sends nothing more.
        if (!metrics.isComplete()) {
            metrics.end();
            updatePzFlags(metrics);
            metrics.sendNonPZMetric(EvteNiaClient.instance);
        }
    }

    /**
     * Joins cookies as name=value pairs separated by "; ", e.g. a=1 and b=2 become "a=1; b=2";
     * only name and value are sent.
     */
    private String buildCookieHeader(List<Cookie> cookies) {
        StringBuilder cookieHeader = new StringBuilder();
        for (int i = 0, size = cookies.size(); i < size; i++) {
            if (i > 0) cookieHeader.append("; ");
            Cookie cookie = cookies.get(i);
            cookieHeader.append(cookie.name()).append('=').append(cookie.value());
        }
        return cookieHeader.toString();
    }

    /**
     * Only its keys are read, to decide which methods intercept treats as known.
     */
    private static final Map<String, HTTPMethod> requestMethods = new HashMap<String, HTTPMethod>() {
        {
            put("GET", HTTPMethod.REQUEST_METHOD_GET);
            put("POST", HTTPMethod.REQUEST_METHOD_POST);
            put("PUT", HTTPMethod.REQUEST_METHOD_PUT);
            put("HEAD", HTTPMethod.REQUEST_METHOD_HEAD);
            put("DELETE", HTTPMethod.REQUEST_METHOD_DELETE);
        }
    };
}
