/*
 * Reports the app to the version-check endpoint. A VersionCheckRequest built from the application
 * context is serialized into the JSON body of a POST with no auth header added here. A 200 reply
 * is parsed into a VersionCheckResult for the success listener, while other statuses and
 * exceptions go to the error listener.
 */
package com.bravivio.androidsdk.networking.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.VersionCheckRequest;
import com.bravivio.androidsdk.dataclasses.VersionCheckResult;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.PostRequestBuilder;
import com.bravivio.androidsdk.networking.results.JGGError;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;

public class VersionCheckTask extends JGGTaskBase<VersionCheckResult> {
    private final VersionCheckRequest request;

    public VersionCheckTask(
            Context applicationContext,
            ResultListener<VersionCheckResult> callback,
            ResultListener<JGGError> onError)
    {
        super(callback, onError);
        // The request is built from the context when the task is constructed, so anything it takes
        // from the context is fixed at that point, not when the task later runs in the background.
        this.request = new VersionCheckRequest(applicationContext);
    }

    @Override
    protected CloseableHttpResponse getResponse(CloseableHttpClient client) throws IOException {
        Gson gson = new Gson();
        PostRequestBuilder builder = new PostRequestBuilder(
                JGGPath.checkVersionApi(),
                gson.toJson(request)
        );
        return client.execute(JGGPath.getApiHost(), builder.build());
    }

    @Override
    protected VersionCheckResult mapResult(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, VersionCheckResult.class);
    }
}
