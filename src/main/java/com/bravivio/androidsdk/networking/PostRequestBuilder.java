package com.bravivio.androidsdk.networking;

import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * A POST of a JSON body (UTF-8) to a path of the API host.
 */
public class PostRequestBuilder {
    private final HttpPost request;

    public PostRequestBuilder(String path, String json) {
        request = new HttpPost(path);
        request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
    }

    public PostRequestBuilder addAuthToken(String accessToken) {
        request.addHeader("Authorization", accessToken);
        return this;
    }

    public HttpPost build() {
        return request;
    }
}
