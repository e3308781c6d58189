/*
 * Asks the API for the status of one transaction with a GET that carries the transaction id as a
 * query parameter, and parses a 200 reply into a TransactionStatus for the success listener. No
 * access token is attached, so the request names the transaction only by that id. Non-200 replies
 * and exceptions reach the error listener through the base class.
 */
package com.bravivio.androidsdk.networking.tasks;

import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.TransactionStatus;
import com.bravivio.androidsdk.networking.GetRequestBuilder;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.results.JGGError;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;

public class VerifyPurchaseTask extends JGGTaskBase<TransactionStatus> {
    private final String transactionId;

    public VerifyPurchaseTask(
            String transactionId,
            ResultListener<TransactionStatus> callback,
            ResultListener<JGGError> onError)
    {
        super(callback, onError);
        this.transactionId = transactionId;
    }

    @Override
    protected CloseableHttpResponse getResponse(CloseableHttpClient client) throws IOException {
        GetRequestBuilder builder = new GetRequestBuilder(JGGPath.getTransactionStatusApi());
        builder.addParam("transactionId", transactionId);
        return client.execute(JGGPath.getApiHost(), builder.build());
    }

    @Override
    protected TransactionStatus mapResult(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, TransactionStatus.class);
    }
}
