/*
 * Tests EvteNiaInterceptor against a MockWebServer, with the EvteNia client state set per test
 * through EvteNiaClient's static setters. Every call goes through an OkHttpClient in which
 * EvteNiaInterceptor is the first application interceptor and a second interceptor records
 * whatever reaches it. That record shows whether a request went down the OkHttp chain unchanged,
 * went down with added headers, or never went down at all. The metrics() list shows when a call is
 * reported and with what status.
 */
package com.evtenia.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtenia.speed.EvteNiaClient;
import com.evtenia.speed.HTTPMetrics;
import com.evtenia.speed.HTTPMetrics.PZRequestStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.BufferedSink;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvteNiaInterceptorTest {
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    /**
     * The rule starts the server before each test and shuts it down after it; responses are served
     * in the order they were enqueued, and takeRequest returns requests in the order they arrived.
     */
    @Rule public final MockWebServer server = new MockWebServer();
    /** Each request as the interceptor hands it down the chain. */
    private final List<Request> handedOn = new ArrayList<>();
    private final List<Cookie> savedCookies = new ArrayList<>();
    /**
     * Always offers the same two cookies, so a Cookie header of "a=1; b=2" on the wire proves the
     * jar was used; saved cookies pile up in savedCookies in the order the responses arrive.
     */
    private final CookieJar jar = new CookieJar() {
        @Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            savedCookies.addAll(cookies);
        }

        @Override public List<Cookie> loadForRequest(HttpUrl url) {
            return Arrays.asList(Cookie.parse(url, "a=1"), Cookie.parse(url, "b=2"));
        }
    };
    /**
     * Not final, so the cookie test can replace it with a client around a jar-backed interceptor.
     */
    private OkHttpClient client = client(new EvteNiaInterceptor());

    /**
     * A new singleton for each test, so no session, flag or metric carries over from an earlier
     * test.
     */
    @Before public void resetService() {
        EvteNiaClient.instance = new EvteNiaClient();
    }

    /**
     * Application interceptors run in the order they are added, and both run before OkHttp's
     * bridge step adds its default headers. So any User-Agent, Content-Type or Content-Length that
     * the recorder sees was set by EvteNiaInterceptor, and an empty handedOn means the call never
     * went down this chain.
     */
    private OkHttpClient client(EvteNiaInterceptor interceptor) {
        return new OkHttpClient.Builder().addInterceptor(interceptor).addInterceptor(chain -> {
            handedOn.add(chain.request());
            return chain.proceed(chain.request());
        }).build();
    }

    private Request.Builder request(String path) {
        return new Request.Builder().url(server.url(path));
    }

    private Response call(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    private List<HTTPMetrics> metrics() {
        return EvteNiaClient.instance.getMetrics();
    }

    @Test public void withoutSessionOrForAnUnlistedMethodTheRequestPassesUnchanged() throws Exception {
        server.enqueue(new MockResponse().setBody("a"));
        server.enqueue(new MockResponse().setBody("b"));
        Request get = request("/").build();
        assertEquals("a", call(get).body().string());
        // The session is on only for the PATCH, which still passes as the very same object and
        // adds no metric.
        EvteNiaClient.setSession(true, false);
        Request patch = request("/").patch(RequestBody.create(TEXT, "x")).build();
        assertEquals("b", call(patch).body().string());
        assertSame(get, handedOn.get(0));
        assertSame(patch, handedOn.get(1));
        assertTrue(metrics().isEmpty());
    }

    @Test public void aValidSessionIsMonitoredAndReportedOnceTheBodyIsRead() throws Exception {
        EvteNiaClient.setSession(true, false);
        EvteNiaClient.setEnabled(true);
        // The requested path matches only the second entry.
        EvteNiaClient.setWhiteList("unlisted", "/listed");
        server.enqueue(new MockResponse().setResponseCode(201).setBody("hello"));
        Response response = call(request("/listed").build());
        // Nothing is reported while the body is unread; reading it to the end yields exactly one
        // metric.
        assertTrue(metrics().isEmpty());
        assertEquals("hello", response.body().string());
        HTTPMetrics metric = metrics().get(0);
        assertEquals(1, metrics().size());
        assertEquals(201, metric.httpStatusCode);
        // 5 is the length of "hello".
        assertEquals(5, metric.bytesReceived);
        assertEquals(PZRequestStatus.kPZEnded, metric.statusCode);
        assertEquals(0b10, metric.regexStatus);
        assertEquals(0b11011, metric.pzflags); // always, whitelisted, enabled, GET
        // The recorder runs before OkHttp's default User-Agent is added, so this header was set by
        // the interceptor on the monitored path.
        assertEquals("okhttp/3.8.1", handedOn.get(0).header("User-Agent"));
    }

    @Test public void monitoredBodiesGetContentTypeAndLengthOrChunked() throws Exception {
        EvteNiaClient.setSession(true, false);
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // A body of known length: "abc" gives Content-Length 3, and its media type becomes the
        // Content-Type.
        call(request("/").post(RequestBody.create(TEXT, "abc")).build()).body().string();
        // No media type, and RequestBody's default length of -1 (unknown), so the body has to go
        // chunked and without a Content-Length.
        call(request("/").post(new RequestBody() {
            @Override public MediaType contentType() {
                return null;
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8("unknown length");
            }
        }).build()).body().string();
        assertEquals("text/plain; charset=utf-8", handedOn.get(0).header("Content-Type"));
        assertEquals("3", handedOn.get(0).header("Content-Length"));
        assertEquals("chunked", handedOn.get(1).header("Transfer-Encoding"));
        assertNull(handedOn.get(1).header("Content-Length"));
        assertEquals(1, metrics().get(0).pzflags); // no GET bit for a POST
    }

    @Test public void anUnreadBodyIsCancelledAndAFailedCallIsReportedAndRethrown() throws Exception {
        EvteNiaClient.setSession(true, false);
        server.enqueue(new MockResponse().setBody("unread"));
        // Closing the response without reading it marks the call cancelled, not ended.
        call(request("/").build()).close();
        assertEquals(PZRequestStatus.kPZCanceled, metrics().get(0).statusCode);
        // With the server down the call fails; a failed metric is added as the second entry, and
        // the IOException still reaches the caller.
        server.shutdown();
        try {
            call(request("/").build());
            fail();
        } catch (IOException expected) {
        }
        assertEquals(2, metrics().size());
        assertEquals(PZRequestStatus.kPZFailed, metrics().get(1).statusCode);
    }

    @Test public void aSucceededSessionOrARewriteConfigResendsOverHttpURLConnection() throws Exception {
        // A succeeded session makes the interceptor send the call over HttpURLConnection, whose
        // default User-Agent starts with "Java". The status, message, headers and body come back
        // in an OkHttp Response.
        EvteNiaClient.setSession(true, true);
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 202 Accepted").addHeader("X-Answer", "yes")
                .setBody("done"));
        Response response = call(request("/put").header("X-Asked", "1").put(RequestBody.create(TEXT, "sent")).build());
        assertEquals(202, response.code());
        assertEquals("Accepted", response.message());
        assertEquals("yes", response.header("X-Answer"));
        assertEquals("done", response.body().string());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("PUT /put HTTP/1.1", recorded.getRequestLine());
        assertEquals("1", recorded.getHeader("X-Asked"));
        assertEquals("text/plain; charset=utf-8", recorded.getHeader("Content-Type"));
        assertEquals("sent", recorded.getBody().readUtf8());
        assertTrue(recorded.getHeader("User-Agent").startsWith("Java"));

        // No session, but a rewrite config takes the same HttpURLConnection path.
        EvteNiaClient.setSession(false, false);
        EvteNiaClient.setRewriteConfig(true);
        server.enqueue(new MockResponse().setBody("rewritten"));
        assertEquals("rewritten", call(request("/").build()).body().string());
        assertTrue(server.takeRequest().getHeader("User-Agent").startsWith("Java"));
        // Neither call reached the recorder, and neither produced a metric.
        assertTrue(handedOn.isEmpty());
        assertTrue(metrics().isEmpty());
    }

    @Test public void redirectsGoBackDownTheChainAndErrorBodiesAreRead() throws Exception {
        // Trace: the HttpURLConnection request meets the first 302, and the interceptor then hands
        // the request down the chain once. That request meets the second 302, and OkHttp follows
        // it to "/moved" below the application interceptors. So the recorder sees one request
        // while the server sees three.
        EvteNiaClient.setSession(true, true);
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/moved"));
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/moved"));
        server.enqueue(new MockResponse().setBody("moved here"));
        assertEquals("moved here", call(request("/").build()).body().string());
        assertEquals(1, handedOn.size());
        // Skips the first request; the next two are the chain's "/" and OkHttp's follow-up to
        // "/moved".
        server.takeRequest();
        assertEquals("/", server.takeRequest().getPath());
        assertEquals("/moved", server.takeRequest().getPath());

        // An error status still hands back its body instead of failing the call.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        Response missing = call(request("/").build());
        assertEquals(404, missing.code());
        assertEquals("missing", missing.body().string());

        // A 404 with no body reads as an empty string, not as an error.
        server.enqueue(new MockResponse().setResponseCode(404));
        Response empty = call(request("/").build());
        assertEquals(404, empty.code());
        assertEquals("", empty.body().string());

        // A POST is not idempotent: its 302 comes back as it is, and it is not sent again.
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/moved"));
        assertEquals(302, call(request("/").post(RequestBody.create(TEXT, "once")).build()).code());
        // Still 1 from the redirect case: the POST was never handed down the chain.
        assertEquals(1, handedOn.size());
    }

    @Test public void theCookieJarSendsAndStoresCookiesOnBothPaths() throws Exception {
        client = client(new EvteNiaInterceptor(jar));
        EvteNiaClient.setSession(true, false);
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "c=3"));
        // The valid session takes the monitored OkHttp path and the succeeded session the
        // HttpURLConnection path. Both must send the jar's cookies and store c, then d.
        call(request("/").build()).close();
        EvteNiaClient.setSession(true, true);
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "d=4"));
        call(request("/").build()).close();
        assertEquals("a=1; b=2", server.takeRequest().getHeader("Cookie"));
        assertEquals("a=1; b=2", server.takeRequest().getHeader("Cookie"));
        assertEquals(2, savedCookies.size());
        assertEquals("c", savedCookies.get(0).name());
        assertEquals("d", savedCookies.get(1).name());
    }
}
