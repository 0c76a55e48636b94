/*
 * Routes each OkHttp call one of three ways: it passes the call down the chain untouched, sends it
 * down the chain while measuring it into an HTTPMetrics, or performs it itself over
 * HttpURLConnection and builds an OkHttp Response from the result. The static initializer finds
 * the private source fields of known ResponseBody classes by reflection and picks the
 * RealResponseBody constructor that matches the OkHttp version found at runtime. Monitoring swaps
 * a body's source for a counting ProxyInputStream, and that stream's listener callbacks finish the
 * metrics. One CookieJar, NO_COOKIES unless one is given, loads and saves cookies on both the
 * monitored and the direct path.
 */
package com.evtenia.okhttp3;

import android.util.Log;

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
import java.lang.reflect.Constructor;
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
     * The identity comparisons against NO_COOKIES further down skip Set-Cookie parsing entirely
     * when no jar was supplied.
     */
    private CookieJar cookieJar = CookieJar.NO_COOKIES;

    // Known okhttp response body types. Required to locate and wrap their data source streams
    // NewRelic's PrebufferedResponseBody taken in account as well

    private static final String LOG_TAG = "EvteNiaInterceptor";
    /**
     * Keys are upper-case and matched exactly against request.method(), so a method such as PATCH
     * or OPTIONS is passed straight down the chain whenever there is no rewrite config.
     */
    private static final Map<String, HTTPMethod> httpMethods = new HashMap<String, HTTPMethod>();
    private static final boolean isOkHttp39OrNewer; // okhttp 3.9+ has changed RealResponseBody constructor
    private static Class<?> newRelicBodyClass; // if set, NewRelic's been detected
    private static Class<?> cacheBodyClass;
    private static Field newRelicSourceField; // NewRelic's 'source' field, if class detected
    private static Field realBodySourceField; // other two are required to retrieve data streams from
    private static Field cacheBodySourceField; // their respective types of ResponseBody
    /**
     * Stays null when neither expected signature exists; intercept then falls back to
     * monitorRequest with cantHandleRequest set instead of building responses itself.
     */
    private static final Constructor<RealResponseBody> responseBodyConstructor;

    static {

        // Mapping of method names to enum constants

        httpMethods.put("GET", HTTPMethod.REQUEST_METHOD_GET);
        httpMethods.put("POST", HTTPMethod.REQUEST_METHOD_POST);
        httpMethods.put("PUT", HTTPMethod.REQUEST_METHOD_PUT);
        httpMethods.put("HEAD", HTTPMethod.REQUEST_METHOD_HEAD);
        httpMethods.put("DELETE", HTTPMethod.REQUEST_METHOD_DELETE);

        // Locating fields for findBodySourceField(); failing to locate one is not an error,
        // wrapping is then skipped for that body type, no hard dependencies

        try {
            // The class is looked up by name so the interceptor still loads without that optional
            // library; when it is absent, the class and field stay null and isNewRelicBody returns
            // false.
            newRelicBodyClass = Class.forName("com.newrelic.agent.android.instrumentation.okhttp3.PrebufferedResponseBody");
            newRelicSourceField = newRelicBodyClass.getDeclaredField("source");
            // setAccessible is what later lets Field.set in monitorRequest replace the private
            // source of a live body.
            newRelicSourceField.setAccessible(true);
            Log.d(LOG_TAG, "NewRelic's presence detected");
        } catch (ClassNotFoundException ignored) {
        } catch (NoSuchFieldException ignored) {
        }

        try {
            // If the field is missing, realBodySourceField stays null, so findBodySourceField
            // returns null for RealResponseBody too and such bodies go unwrapped.
            realBodySourceField = RealResponseBody.class.getDeclaredField("source");
            realBodySourceField.setAccessible(true);
        } catch (NoSuchFieldException ignored) {
        }


        try {
            // Nested classes are named with '$', and this body keeps its stream in a field called
            // bodySource rather than source.
            cacheBodyClass = Class.forName("okhttp3.Cache$CacheResponseBody");
            cacheBodySourceField = cacheBodyClass.getDeclaredField("bodySource");
            cacheBodySourceField.setAccessible(true);
        } catch (ClassNotFoundException ignored) {
        } catch (NoSuchFieldException ignored) {
        }

        // Define okhttp 3.9+ or not based on version string
        String okHttpVersion = PZUtils.getOkHttp3Version();
        String versionNumbers[] = okHttpVersion.replace("okhttp/", "").split("\\.");
        // Takes the major and minor parts of the version string, e.g. "okhttp/3.9.1" gives
        // ["3","9","1"] and true, while "okhttp/3.8.0" gives false and "okhttp/4.0.0" true.
        int major = Integer.parseInt(versionNumbers[0]);
        isOkHttp39OrNewer = major > 3 || major == 3 && Integer.parseInt(versionNumbers[1]) >= 9;
        Constructor<RealResponseBody> constructor = null;

        try {
            if (isOkHttp39OrNewer){
                // The newer signature takes the content type string, the content length and the
                // source; the older one takes the whole Headers and the source, which matches the
                // two argument lists used in intercept.
                constructor = RealResponseBody.class.getConstructor(String.class, long.class, BufferedSource.class);
                PZLog.d(LOG_TAG, "found okhttp 3.9+ : " + okHttpVersion);
            } else {
                constructor = RealResponseBody.class.getConstructor(Headers.class, BufferedSource.class);
                PZLog.d(LOG_TAG, "found okhttp 3.8- : " + okHttpVersion);
            }
        } catch (NoSuchMethodException e) {
            // The constructor stays null here, which routes every later call that reaches the
            // direct path into monitorRequest with cantHandleRequest set.
            PZLog.e(LOG_TAG, "severe error: found unsupported okhttp version");
        }
        responseBodyConstructor = constructor;
    }

    public EvteNiaInterceptor(CookieJar cookieJar) {
        this.cookieJar = cookieJar;
    }

    /**
     * Keeps the NO_COOKIES default, so neither path sends or stores cookies.
     */
    public EvteNiaInterceptor() {

    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();

        // Start time for the elapsed milliseconds logged when the direct path returns.
        long t1 = System.nanoTime();
        PZLog.d(LOG_TAG, String.format("Sending request %s on %s%n%s",
                request.url(), chain.connection(), request.headers()));

        // Decision trace: with no rewrite config, an invalid session or an unknown method goes
        // straight down the chain. A valid session with a known method, an unsucceeded session and
        // an HTTP-config app is monitored. Every other case, including any call while a rewrite
        // config exists, falls through to the direct path below.
        if (!EvteNiaClient.hasRewriteConfig()) {

            // Outside a valid session or for unsupported methods, pass the request on unchanged

            if (EvteNiaClient.isSessionValid() && httpMethods.containsKey(request.method())) {
                // Monitor the call while the session has not succeeded,
                // if the app is configured for it
                if (!EvteNiaClient.isSessionSucceeded() && EvteNiaClient.isHttpConfigApp()) {
                    return proceedMonitored(chain, request);
                }
            } else {
                return chain.proceed(request);
            }
        }

        // The direct path cannot build a response body without the reflected constructor, so the
        // call is monitored instead and flagged as unhandled.
        if (responseBodyConstructor == null) {
            return monitorRequest(chain, request, true);
        }

        // The request now bypasses chain.proceed, so later interceptors in the chain do not run
        // for it unless a redirect hands it back.
        HttpURLConnection urlConnection = (HttpURLConnection) request.url().url().openConnection();
        // Redirects are handed back to the chain below, so the connection must not follow them.
        urlConnection.setInstanceFollowRedirects(false);

        // add request headers

        Headers requestHeaders = request.headers();
        // Every value of a repeated header name is sent.
        for (String headerName : requestHeaders.names()) {
            for (String headerValue : requestHeaders.values(headerName)) {
                urlConnection.addRequestProperty(headerName, headerValue);
            }
        }

        // addRequestProperty appends, so a Cookie header the caller already set is kept alongside
        // the one built from the jar.
        List<Cookie> cookies = cookieJar.loadForRequest(request.url());
        if (!cookies.isEmpty()) {
            urlConnection.addRequestProperty("Cookie", buildCookieHeader(cookies));
        }

        // prepare request body if originally specified
        urlConnection.setRequestMethod(request.method());

        // setRequestMethod has already run, and setDoOutput(true) must precede getOutputStream for
        // the body to be written.
        if (request.body() != null) {
            if (request.body().contentType() != null) {
                urlConnection.setRequestProperty("Content-Type", request.body().contentType().toString());
            }
            urlConnection.setDoOutput(true);
            OutputStream out = urlConnection.getOutputStream();
            BufferedSink sink = Okio.buffer(Okio.sink(out));
            request.body().writeTo(sink);
            // The buffered sink holds bytes until flushed, so flushing before closing the stream
            // is what actually sends the body.
            sink.flush();
            out.close();
        }

        // Sends the request if it has not been sent yet and blocks until the status line is read.
        final int responseCode = urlConnection.getResponseCode();

        // hand 30x redirects back to the chain; POST and PATCH are not idempotent, so they are not
        // sent twice and their 30x response is returned as it came
        if (responseCode >= 300 && responseCode <= 310
                && !request.method().equals("POST") && !request.method().equals("PATCH")) {
            PZLog.d(LOG_TAG, "handling http redirect");
            urlConnection.disconnect();
            // The request is sent a second time through the chain; the range is inclusive, so for
            // a GET, codes such as 301, 302, 304 and 307 all take this branch.
            return chain.proceed(request);
        }

        Map<String, List<String>> responseHeaders = urlConnection.getHeaderFields();
        Response.Builder responseBuilder =
                new Response.Builder()
                        .request(request)
                        .protocol(Protocol.HTTP_1_1)
                        .code(responseCode)
                        .message(urlConnection.getResponseMessage());
        // Built separately from the Response.Builder so the body constructor and cookie parsing
        // see the same headers that the response carries.
        Headers.Builder headersBuilder = new Headers.Builder();

        for (Map.Entry<String, List<String>> headerEntry : responseHeaders.entrySet()) {
            for (String headerValue : headerEntry.getValue()) {

                // skip entries without a header name, such as the status line
                if (headerEntry.getKey() == null || headerEntry.getKey().isEmpty() || headerEntry.getValue() == null) {
                    continue;
                }

                responseBuilder.addHeader(headerEntry.getKey(), headerValue);
                headersBuilder.add(headerEntry.getKey(), headerValue);
            }
        }

        Headers rHeaders = headersBuilder.build();
        // Cookies are parsed from the rebuilt Headers, so only entries that survived the null-key
        // filter are stored.
        if (cookieJar != CookieJar.NO_COOKIES) {
            List<Cookie> cookieList = Cookie.parseAll(request.url(), rHeaders);
            if (!cookieList.isEmpty()) {
                cookieJar.saveFromResponse(request.url(), cookieList);
            }
        }
        // Codes 200-399 read from the input stream, anything else from the error stream, which is
        // null when the server sent no body.
        final InputStream responseStream =
                (responseCode >= 200 && responseCode < 400) ? urlConnection.getInputStream() : urlConnection.getErrorStream();
        // An empty Buffer stands in for a missing error stream, so the body constructor always
        // receives a non-null source.
        final BufferedSource source = responseStream == null ? new Buffer() : Okio.buffer(Okio.source(responseStream));

        // Response body type checking depending on okhttp version used
        try {
            RealResponseBody body;
            if (isOkHttp39OrNewer) {
                // The Content-Type value is null when the header is absent, and getContentLength
                // returns -1 when the length is unknown.
                body = responseBodyConstructor.newInstance(rHeaders.get("Content-Type"),
                        urlConnection.getContentLength(), source);
            } else {
                // The builder is built a second time here, giving a Headers with the same entries
                // as rHeaders.
                body = responseBodyConstructor.newInstance(headersBuilder.build(), source);
            }
            responseBuilder.body(body);
        } catch (Exception e) {
            PZLog.e(LOG_TAG, "unexpected error:" + e.toString());
        }

        // The connection can report a null message, so an empty string is used in that case.
        responseBuilder.message(urlConnection.getResponseMessage() != null ? urlConnection.getResponseMessage() : "");
        Response response = responseBuilder.build();

        long t2 = System.nanoTime();
        // Elapsed nanoseconds are divided by 1e6, so 12,345,678 ns is logged as 12.3ms.
        PZLog.d(LOG_TAG, String.format("Received response for %s in %.1fms%n%s",
                response.request().url(), (t2 - t1) / 1e6d, response.headers()));
        return response;
    }

    private Response proceedMonitored(Interceptor.Chain chain, Request request) throws IOException {
        return monitorRequest(chain, request, false);
    }

    /**
     * Adds the request headers that OkHttp's own bridge would add (content type, length or chunked
     * encoding, cookies and user agent), then proceeds down the chain and records status and cache
     * source. It then wraps the body so that reading it to the end, an error or a cancel finishes
     * the metrics; an IOException from the chain is recorded and then rethrown.
     */
    private Response monitorRequest(Interceptor.Chain chain, Request request, boolean cantHandleRequest) throws IOException {
        final HTTPMetrics metrics = new HTTPMetrics(request.url().toString());
        metrics.regexStatus = EvteNiaClient.getRegexStatus(request.url().toString());
        metrics.isWhiteListed = EvteNiaClient.matchesAnyWhiteList(metrics.regexStatus);
        metrics.cantHandleRequest = cantHandleRequest;
        if (cantHandleRequest) {
            // An event is recorded on every call that lands here because the direct path is
            // unusable.
            EvteNiaClient.recordCustomEvent("unsupported_okhttp_version");
        }
        Response response;
        try {
            metrics.setRequestMethod(request.method());
            Request.Builder requestBuilder = request.newBuilder();
            RequestBody body = request.body();
            if (body != null) {
                MediaType contentType = body.contentType();
                if (contentType != null) {
                    requestBuilder.header("Content-Type", contentType.toString());
                }

                long contentLength = body.contentLength();
                // contentLength() returns -1 when unknown; for example, 512 sets Content-Length to
                // 512 and drops Transfer-Encoding, while -1 sets chunked and drops Content-Length.
                if (contentLength != -1) {
                    requestBuilder.header("Content-Length", Long.toString(contentLength));
                    requestBuilder.removeHeader("Transfer-Encoding");
                } else {
                    requestBuilder.header("Transfer-Encoding", "chunked");
                    requestBuilder.removeHeader("Content-Length");
                }
            }
            List<Cookie> cookies = cookieJar.loadForRequest(request.url());
            if (!cookies.isEmpty()) {
                // header() replaces any Cookie header already on the request, unlike the direct
                // path, which appends.
                requestBuilder.header("Cookie", buildCookieHeader(cookies));
            }
            // A default user agent is added only when the caller supplied none.
            if (request.header("User-Agent") == null) {
                requestBuilder.header("User-Agent", Version.userAgent());
            }
            response = chain.proceed(requestBuilder.build());
        } catch (IOException e) {
            // The failure is recorded before any response exists, then the same exception is
            // rethrown so the caller sees no change in behaviour.
            metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZFailed;
            metrics.conditions = HTTPMetrics.PZFailureReason.kPZErrorInputStream.ordinal();
            finishMetrics(metrics);
            throw e;
        }
        // Marked once the chain has returned the response headers, before any body bytes are read.
        metrics.firstByteReceived();
        metrics.httpStatusCode = response.code();
        String cacheStatus = response.header("OkHttp-Response-Source");
        if (cacheStatus != null) {
            // Any header value containing "CACHE" marks the response as served from cache.
            metrics.isFromCache = cacheStatus.contains("CACHE");
        }
        if (cookieJar != CookieJar.NO_COOKIES) {
            List<Cookie> cookies = Cookie.parseAll(request.url(), response.headers());
            if (!cookies.isEmpty()) {
                this.cookieJar.saveFromResponse(request.url(), cookies);
            }
        }
        final ResponseBody body = response.body();
        Field bodySourceField = findBodySourceField(body);
        if (bodySourceField == null) {
            Log.d(LOG_TAG, "unknown response body type");
            return response;
        }
        // The proxy reads from the body's current source and reports the byte count to the
        // listener. Each callback ends in finishMetrics, which returns early once
        // metrics.isComplete() is true.
        final ProxyInputStream dataSource = new ProxyInputStream(body.source().inputStream(), new ProxyStreamListener() {
            @Override
            public void onError(Exception ex, long bytesDownloaded, HTTPMetrics.PZFailureReason reason) {
                PZLog.d(LOG_TAG, "onError");
                metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZFailed;
                metrics.conditions = reason.ordinal();
                finishMetrics(metrics);
            }

            @Override
            public void onComplete(long bytesDownloaded) {
                PZLog.d(LOG_TAG, "onComplete");
                metrics.bytesReceived = bytesDownloaded;
                metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZEnded;
                finishMetrics(metrics);
            }

            @Override
            public void onCancelled(long bytesDownloaded, HTTPMetrics.PZCancelReason reason) {
                PZLog.d(LOG_TAG, "onCancelled");
                metrics.conditions = reason.ordinal();
                metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZCanceled;
                finishMetrics(metrics);
            }
        });
        try {
            // The field is replaced in place on the same body object, so the caller's reads of the
            // returned response pass through the proxy.
            bodySourceField.set(body, Okio.buffer(Okio.source(dataSource)));
        } catch (IllegalAccessException e) {
            Log.d(LOG_TAG, "failed to inject monitoring into KNOWN body type");
        }
        return response;
    }

    private static boolean isNewRelicBody(ResponseBody body) {
        return newRelicBodyClass != null && newRelicBodyClass.isInstance(body);
    }

    private static boolean isRealResponseBody(ResponseBody body) {
        return RealResponseBody.class.isInstance(body);
    }

    private static boolean isCacheResponseBody(ResponseBody body) {
        return cacheBodyClass != null && cacheBodyClass.isInstance(body);
    }

    /**
     * Checks RealResponseBody first, then the cache body, then the optional third-party body; it
     * returns null when none matches or when the matching class or field was not found at startup.
     */
    private static Field findBodySourceField(ResponseBody body) {
        if (isRealResponseBody(body)) {
            return realBodySourceField;
        }
        if (isCacheResponseBody(body)) {
            return cacheBodySourceField;
        }
        if (isNewRelicBody(body)) {
            return newRelicSourceField;
        }
        return null;
    }

    /**
     * Bit layout: 0 is always set, 1 is whitelisted, 2 is session succeeded, 3 is client enabled,
     * 4 is a GET request and 5 is served from cache.
     */
    private void setMetricFlags(HTTPMetrics metrics) {
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 0, true);
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 1, metrics.isWhiteListed);
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 2, EvteNiaClient.isSessionSucceeded());
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 3, EvteNiaClient.isEnabled());
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 4, metrics.isGetRequest());
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 5, metrics.isFromCache);
    }

    private void finishMetrics(HTTPMetrics metrics) {
        // Any one of the error, complete or cancel callbacks, or the IOException path, may reach
        // here; the guard stops a second send once metrics.isComplete() is true.
        if (metrics.isComplete()) {
            return;
        }
        metrics.end();
        setMetricFlags(metrics);
        metrics.sendNonPZMetric(EvteNiaClient.instance);
    }

    /**
     * Joins name=value pairs with "; ", so cookies a=1 and b=2 give "a=1; b=2"; both callers skip
     * it when the list is empty.
     */
    private String buildCookieHeader(List<Cookie> cookies) {
        StringBuilder cookieHeader = new StringBuilder();
        for (int i = 0, size = cookies.size(); i < size; i++) {
            if (i > 0) {
                cookieHeader.append("; ");
            }
            Cookie cookie = cookies.get(i);
            cookieHeader.append(cookie.name()).append('=').append(cookie.value());
        }
        return cookieHeader.toString();
    }
}
