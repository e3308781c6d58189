/*
 * Collects query pairs in the order they are added and builds an HttpGet on the path exactly as
 * given.
 */
package com.bravivio.androidsdk.networking;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A GET of a path of the API host with encoded query parameters.
 */
public class GetRequestBuilder {
    private final String path;
    private final List<NameValuePair> params = new ArrayList<>();

    public GetRequestBuilder(String path) {
        this.path = path;
    }

    public GetRequestBuilder addParam(String name, String value) {
        // Duplicate names are kept and sent in the order they were added.
        params.add(new BasicNameValuePair(name, value));
        return this;
    }

    public HttpGet build() {
        // Without parameters the path stays as it is, with no trailing "?".
        if (params.isEmpty()) {
            return new HttpGet(path);
        }
        // Form-encoded in UTF-8 and joined with "&": pairs (gameId, "demo game") and (page, "2")
        // give "?gameId=demo+game&page=2".
        return new HttpGet(path + "?" + URLEncodedUtils.format(params, StandardCharsets.UTF_8));
    }
}
