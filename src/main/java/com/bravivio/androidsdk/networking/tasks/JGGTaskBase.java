/*
 * Runs one HTTP exchange off the main thread and delivers the outcome to one of two listeners.
 * Subclasses supply getResponse, which builds and executes a request on a client this class
 * creates and closes, and mapResult, which turns a success body into the result type.
 * doInBackground stores the status code in a field and returns the body text, and onPostExecute
 * then uses that field on the main thread to choose the listener.
 */
package com.bravivio.androidsdk.networking.tasks;

import android.os.AsyncTask;

import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.networking.results.JGGError;
import com.bravivio.androidsdk.networking.utilities.JGGHttpUtilities;

import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;

public abstract class JGGTaskBase<T>
        extends AsyncTask<Void, Void, String> {
    private final ResultListener<T> callback;
    private final ResultListener<JGGError> onError;
    /**
     * Written in doInBackground and read in onPostExecute. Only exactly 200 counts as success, so
     * a 201 or 204 reply goes to onError.
     */
    private int statusCode;

    protected JGGTaskBase(
            ResultListener<T> callback,
            ResultListener<JGGError> onError
    )
    {
        this.callback = callback;
        this.onError = onError;
    }

    protected abstract CloseableHttpResponse getResponse(CloseableHttpClient client) throws IOException;

    protected abstract T mapResult(String json);

    @Override
    protected final String doInBackground(Void... params) {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            CloseableHttpResponse response = getResponse(client);
            StatusLine status = response.getStatusLine();
            statusCode = status.getStatusCode();
            String result = EntityUtils.toString(response.getEntity());
            response.close();
            return result;
        } catch (Exception e) {
            // Any failure is reported as a server error carrying the exception message
            statusCode = 500;
            return e.getMessage();
        }
    }

    @Override
    protected final void onPostExecute(String result) {
        if (statusCode == 200) {
            T resultObj = mapResult(result);
            callback.callback(resultObj);
        }
        else {
            // On the exception path, result holds the exception message, so this helper receives
            // that text instead of a server error body.
            String errorMessage = JGGHttpUtilities.getMessageFromErrorBody(result);
            JGGError err = new JGGError(statusCode, errorMessage);
            onError.callback(err);
        }
    }
}
