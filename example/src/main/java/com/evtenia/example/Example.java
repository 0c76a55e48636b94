/*
 * Sets the session from the first argument, applies a network config through PZOptimizer and
 * prints the client's resulting settings. It then fetches each remaining URL with the monitored
 * client and prints every metric EvteNiaClient collected.
 */
package com.evtenia.example;

import com.evtenia.okhttp3.EvteNiaInterceptor;
import com.evtenia.okhttp3.PZOptimizer;
import com.evtenia.speed.EvteNiaClient;
import com.evtenia.speed.HTTPMetrics;
import com.evtenia.speed.PZNetworkConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The adapter as an app uses it: 002's EvteNiaInterceptor and 004's PZOptimizer on one
 * OkHttpClient. The EvteNia SDK core's stand-in (stubs/) plays the EvteNia service.
 * Arguments: the session state (none, valid or succeeded) and one or more URLs.
 */
public class Example {

    public static void main(String[] args) {
        List<String> states = Arrays.asList("none", "valid", "succeeded");
        // Needs a known state and at least one URL; anything else prints the usage line and exits
        // with status 2.
        if (args.length < 2 || !states.contains(args[0])) {
            System.err.println("usage: Example none|valid|succeeded URL...");
            System.exit(2);
        }
        // "none" sets both flags false, "valid" only the first, "succeeded" both.
        EvteNiaClient.setSession(!args[0].equals("none"), args[0].equals("succeeded"));
        EvteNiaClient.setHttpConfigApp(true);

        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new EvteNiaInterceptor()).build();
        // applyTo has to come before the update, or the printed settings would still be OkHttp's
        // defaults.
        new PZOptimizer().applyTo(client);
        EvteNiaClient.updateNetworkConfig(new PZNetworkConfig(5000, 15000, 4));
        System.out.printf("client: connect timeout %d ms, read timeout %d ms, %d requests per host%n",
                client.connectTimeoutMillis(), client.readTimeoutMillis(),
                client.dispatcher().getMaxRequestsPerHost());

        for (String url : Arrays.asList(args).subList(1, args.length)) {
            // Reading the whole body and closing the response through try-with-resources lets a
            // monitored call report its metric before the list is read.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                System.out.printf("%s: %d %s, %d bytes%n", url, response.code(), response.message(),
                        response.body().bytes().length);
            } catch (IOException | IllegalArgumentException e) {
                // A malformed URL makes Request.Builder throw IllegalArgumentException; catching
                // it lets the remaining URLs still run.
                System.out.printf("%s: failed: %s%n", url, e);
            }
        }

        List<HTTPMetrics> metrics = EvteNiaClient.instance.getMetrics();
        System.out.printf("metrics received: %d%n", metrics.size());
        for (HTTPMetrics metric : metrics) {
            // pzflags is printed in binary so each bit can be seen.
            System.out.printf("%s: status code %d, %d bytes, %s, pzflags %s%n", metric.url,
                    metric.httpStatusCode, metric.bytesReceived, metric.statusCode,
                    Integer.toBinaryString(metric.pzflags));
        }
    }
}
