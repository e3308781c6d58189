/*
 * Sends a keep-online ping. The access token is wrapped in a KeepOnlineStatusRequest when the task
 * is constructed and travels inside the JSON body of a POST to the keep-online endpoint, with no
 * separate auth header added here. A 200 reply is parsed into a KeepOnlineStatusResult for the
 * success listener, and any other outcome becomes a JGGError through the base class.
 */
package com.bravivio.androidsdk.networking.tasks;

import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.KeepOnlineStatusRequest;
import com.bravivio.androidsdk.dataclasses.KeepOnlineStatusResult;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.PostRequestBuilder;
import com.bravivio.androidsdk.networking.results.JGGError;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;

public class KeepOnlineStatusTask extends JGGTaskBase<KeepOnlineStatusResult> {
    private final KeepOnlineStatusRequest request;

    public KeepOnlineStatusTask(
            String accessToken,
            ResultListener<KeepOnlineStatusResult> callback,
            ResultListener<JGGError> onError)
    {
        super(callback, onError);
        // The body object is built eagerly in the constructor, unlike tasks that assemble their
        // body inside getResponse.
        this.request = new KeepOnlineStatusRequest(accessToken);
    }

    @Override
    protected CloseableHttpResponse getResponse(CloseableHttpClient client) throws IOException {
        Gson gson = new Gson();
        PostRequestBuilder builder = new PostRequestBuilder(
                JGGPath.keepOnlineStatusApi(),
                gson.toJson(request)
        );
        return client.execute(JGGPath.getApiHost(), builder.build());
    }

    @Override
    protected KeepOnlineStatusResult mapResult(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, KeepOnlineStatusResult.class);
    }
}
