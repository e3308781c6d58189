/*
 * API methods return paths relative to the host from getApiHost, while page methods return full
 * URLs built on baseUrl(). The environment is one static value, PRODUCTION by default.
 */
package com.bravivio.androidsdk.networking;

import com.bravivio.androidsdk.Environment;

import cz.msebera.android.httpclient.HttpHost;

/**
 * The SDK server's addresses. Each Environment has its own base URL; the system property
 * BASE_URL_PROPERTY replaces it for every environment (a local server for runs and tests).
 */
public class JGGPath {
    public static final String BASE_URL_PROPERTY = "jggsdk.baseUrl";
    /**
     * Static and shared, so setEnvironment affects every later call, though the system property
     * still takes precedence.
     */
    private static Environment environment = Environment.PRODUCTION;

    public static void setEnvironment(Environment environment) {
        JGGPath.environment = environment;
    }

    private static String baseUrl() {
        // Read on every call, so setting or clearing the property at runtime takes effect on the
        // next request or page.
        String override = System.getProperty(BASE_URL_PROPERTY);
        if (override != null) {
            return override;
        }
        // DEVELOPMENT and SANDBOX have their own hosts; PRODUCTION and any other value use the
        // default branch.
        switch (environment) {
            case DEVELOPMENT:
                return "https://dev.ggame-sdk.example";
            case SANDBOX:
                return "https://sandbox.ggame-sdk.example";
            default:
                return "https://api.ggame-sdk.example";
        }
    }

    public static HttpHost getApiHost() {
        // HttpHost.create parses the scheme, host and port from the base URL; the relative paths
        // below are meant to go with this host.
        return HttpHost.create(baseUrl());
    }

    public static String checkVersionApi() {
        return "/api/version/check";
    }

    public static String createTransactionApi() {
        return "/api/transactions";
    }

    public static String createTransactionZApi() {
        return "/api/transactions/z";
    }

    public static String getTransactionStatusApi() {
        return "/api/transactions/status";
    }

    public static String keepOnlineStatusApi() {
        return "/api/online";
    }

    public static String getSdkConfigsApi() {
        return "/api/configs";
    }

    public static String confirmRewardTransaction() {
        return "/api/transactions/reward";
    }

    /**
     * Unlike the API paths, page addresses include the base URL, so they can be handed directly to
     * a page or a browser.
     */
    public static String loginPage() {
        return baseUrl() + "/login";
    }

    public static String purchaseConfirmPage() {
        return baseUrl() + "/purchase/confirm";
    }

    public static String sdkcallbackPage() {
        return baseUrl() + "/purchase/sdkcallback";
    }

    public static String customerSupportPage() {
        return baseUrl() + "/support";
    }

    public static String customerSupportPage2() {
        return baseUrl() + "/support2";
    }
}
