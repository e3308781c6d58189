/*
 * Starts a purchase transaction. The caller's PurchaseRequest is serialized to JSON and POSTed
 * with the access token to the create-transaction endpoint on the API host, and a 200 reply body
 * is parsed into a CreateTransactionResult for the success listener. The request object is held by
 * reference and serialized only when the background work runs, so changes the caller makes to it
 * before then end up in the body.
 */
package com.bravivio.androidsdk.networking.tasks;

import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.CreateTransactionResult;
import com.bravivio.androidsdk.dataclasses.PurchaseRequest;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.PostRequestBuilder;
import com.bravivio.androidsdk.networking.results.JGGError;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;

public class CreateTransactionTask extends JGGTaskBase<CreateTransactionResult> {
    private final String accessToken;
    private final PurchaseRequest request;

    public CreateTransactionTask(
            String accessToken,
            PurchaseRequest request,
            ResultListener<CreateTransactionResult> callback,
            ResultListener<JGGError> onError)
    {
        super(callback, onError);
        this.accessToken = accessToken;
        this.request = request;
    }

    @Override
    protected CloseableHttpResponse getResponse(CloseableHttpClient client) throws IOException {
        Gson gson = new Gson();
        PostRequestBuilder builder = new PostRequestBuilder(
                JGGPath.createTransactionApi(),
                gson.toJson(request)
        );
        builder.addAuthToken(accessToken);
        return client.execute(JGGPath.getApiHost(), builder.build());
    }

    @Override
    protected CreateTransactionResult mapResult(String json) {
        Gson gson = new Gson();
        // The base class calls this only for status 200, so other replies never reach this parser.
        return gson.fromJson(json, CreateTransactionResult.class);
    }
}
