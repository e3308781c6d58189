/*
 * Confirms a reward transaction with the API. On the background thread it fills a RewardRequest
 * with the transaction id and a token derived from that id, serializes it as the JSON body of a
 * POST carrying the access token, and sends it to the API host. The base class reads the reply:
 * only an HTTP 200 body is parsed into a PurchaseResult for the success listener, and anything
 * else reaches the error listener as a JGGError.
 */
package com.bravivio.androidsdk.networking.tasks;

import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.PurchaseResult;
import com.bravivio.androidsdk.dataclasses.RewardRequest;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.PostRequestBuilder;
import com.bravivio.androidsdk.networking.results.JGGError;
import com.bravivio.androidsdk.networking.utilities.Hash;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;

public class ConfirmRewardTransactionTask extends JGGTaskBase<PurchaseResult> {
    /**
     * Created once per task but filled in only when getResponse runs, so its fields stay unset
     * until the request is about to be sent.
     */
    private final RewardRequest request = new RewardRequest();
    private final String accessToken;
    private final String transactionId;

    public ConfirmRewardTransactionTask(
            String accessToken,
            String transactionId,
            ResultListener<PurchaseResult> callback,
            ResultListener<JGGError> onError)
    {
        super(callback, onError);
        this.accessToken = accessToken;
        this.transactionId = transactionId;
    }

    @Override
    protected CloseableHttpResponse getResponse(CloseableHttpClient client) throws IOException {
        Gson gson = new Gson();

        request.transactionId = transactionId;
        // Token is the MD5 of the transaction id plus a fixed salt
        request.token = Hash.md5(transactionId + "<TOKEN_SALT>");
        PostRequestBuilder builder = new PostRequestBuilder(JGGPath.confirmRewardTransaction(), gson.toJson(request));
        builder.addAuthToken(accessToken);
        return client.execute(JGGPath.getApiHost(), builder.build());
    }

    @Override
    protected PurchaseResult mapResult(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, PurchaseResult.class);
    }
}
