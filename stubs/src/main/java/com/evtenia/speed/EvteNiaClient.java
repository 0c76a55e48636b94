// Stand-in for the EvteNia SDK core (not in this repository) and the EvteNia service behind it.
// The adapter reads the session state and the whitelist and reports its metrics here; the setters
// and the reads of what was reported play the service's part, for the example and the tests only.
package com.evtenia.speed;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EvteNiaClient {

    /** A new instance starts with no session, no rewrite config, no whitelist and nothing sent. */
    public static EvteNiaClient instance = new EvteNiaClient();

    private boolean sessionValid;
    private boolean sessionSucceeded;
    private boolean rewriteConfig;
    private boolean httpConfigApp;
    private boolean enabled;
    private List<Pattern> whiteList = new ArrayList<Pattern>();
    private PZConfigListener configListener;
    private final List<HTTPMetrics> metrics = new ArrayList<HTTPMetrics>();
    private final List<String> customEvents = new ArrayList<String>();

    public static boolean isSessionValid() {
        return instance.sessionValid;
    }

    public static boolean isSessionSucceeded() {
        return instance.sessionSucceeded;
    }

    public static boolean hasRewriteConfig() {
        return instance.rewriteConfig;
    }

    public static boolean isHttpConfigApp() {
        return instance.httpConfigApp;
    }

    public static boolean isEnabled() {
        return instance.enabled;
    }

    /** Bit i is set when whitelist pattern i is found in the url. */
    public static int getRegexStatus(String url) {
        int status = 0;
        for (int i = 0; i < instance.whiteList.size(); i++) {
            status = PZUtils.setBit(status, i, instance.whiteList.get(i).matcher(url).find());
        }
        return status;
    }

    public static boolean matchesAnyWhiteList(int regexStatus) {
        return regexStatus != 0;
    }

    public static boolean matchesAnyWhiteList(String url) {
        return matchesAnyWhiteList(getRegexStatus(url));
    }

    public static void recordCustomEvent(String event) {
        instance.receive(event);
    }

    public static void setConfigListener(PZConfigListener listener) {
        instance.configListener = listener;
    }

    synchronized void receive(HTTPMetrics metric) {
        metrics.add(metric);
    }

    private synchronized void receive(String customEvent) {
        customEvents.add(customEvent);
    }

    // The service's part.

    public static void setSession(boolean valid, boolean succeeded) {
        instance.sessionValid = valid;
        instance.sessionSucceeded = succeeded;
    }

    public static void setRewriteConfig(boolean rewriteConfig) {
        instance.rewriteConfig = rewriteConfig;
    }

    public static void setHttpConfigApp(boolean httpConfigApp) {
        instance.httpConfigApp = httpConfigApp;
    }

    public static void setEnabled(boolean enabled) {
        instance.enabled = enabled;
    }

    public static void setWhiteList(String... patterns) {
        List<Pattern> compiled = new ArrayList<Pattern>();
        for (String pattern : patterns) {
            compiled.add(Pattern.compile(pattern));
        }
        instance.whiteList = compiled;
    }

    public static void updateNetworkConfig(PZNetworkConfig config) {
        if (instance.configListener != null) {
            instance.configListener.onConfigUpdated(config);
        }
    }

    public synchronized List<HTTPMetrics> getMetrics() {
        return new ArrayList<HTTPMetrics>(metrics);
    }

    public synchronized List<String> getCustomEvents() {
        return new ArrayList<String>(customEvents);
    }
}
