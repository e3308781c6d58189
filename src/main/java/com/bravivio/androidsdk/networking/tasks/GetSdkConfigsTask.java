/*
 * Fetches the SDK configuration with an authenticated GET to the configs endpoint on the API host.
 * A 200 reply is parsed into a GetSdkConfigsResult for the success listener, and other statuses go
 * to the error listener through the base class.
 */
package com.bravivio.androidsdk.networking.tasks;

import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.GetSdkConfigsResult;
import com.bravivio.androidsdk.networking.GetRequestBuilder;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.results.JGGError;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;

public class GetSdkConfigsTask extends JGGTaskBase<GetSdkConfigsResult> {
    private String mAccessToken;

    public GetSdkConfigsTask (
            String accessToken,
            ResultListener<GetSdkConfigsResult> callback,
            ResultListener<JGGError> onError)
    {
        super(callback, onError);
        mAccessToken = accessToken;
    }

    @Override
    protected CloseableHttpResponse getResponse(CloseableHttpClient client) throws IOException {
        GetRequestBuilder builder = new GetRequestBuilder(JGGPath.getSdkConfigsApi());
        HttpGet request = builder.build();
        // The header is set on the built HttpGet rather than through a builder helper, so the
        // Authorization value is exactly the token string passed to the constructor, with no
        // prefix added here.
        request.addHeader("Authorization", mAccessToken);
        return client.execute(JGGPath.getApiHost(), request);
    }

    @Override
    protected GetSdkConfigsResult mapResult(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, GetSdkConfigsResult.class);
    }
}
