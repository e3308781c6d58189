/*
 * Checks, under Robolectric, what the SDK's request builders produce and how JGGHttpUtilities
 * picks an error message: a POST carries its JSON body as UTF-8 with the token in the
 * Authorization header, a GET appends encoded query parameters, and an error body yields its
 * "message" field or else the whole text.
 */
package com.bravivio.androidsdk.networking;

import static org.junit.Assert.assertEquals;

import com.bravivio.androidsdk.networking.utilities.JGGHttpUtilities;

import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.util.EntityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The requests that the tasks send, and the message that they take from an error body. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    @Test
    public void postSendsUtf8JsonWithTheAuthToken() throws Exception {
        // The non-ASCII œ checks that the body is encoded as UTF-8 and reads back unchanged; the
        // path passed in becomes the URI as it is, with no host added.
        HttpPost post = new PostRequestBuilder("/api/transactions", "{\"name\":\"Cœur\"}").addAuthToken("tok").build();
        assertEquals("/api/transactions", post.getURI().toString());
        assertEquals("application/json; charset=UTF-8", post.getEntity().getContentType().getValue());
        assertEquals("{\"name\":\"Cœur\"}", EntityUtils.toString(post.getEntity()));
        // The token is sent exactly as given, with nothing put in front of it.
        assertEquals("tok", post.getFirstHeader("Authorization").getValue());
    }

    @Test
    public void getEncodesItsParameters() {
        // With no parameters, no "?" is appended to the path.
        assertEquals("/api/configs", new GetRequestBuilder("/api/configs").build().getURI().toString());
        HttpGet get = new GetRequestBuilder("/api/transactions/status")
                .addParam("transactionId", "a b&c=d").addParam("x", "1").build();
        // A space becomes "+", and "&" and "=" become %26 and %3D, so one value cannot split into
        // extra parameters; parameters keep the order in which they were added.
        assertEquals("/api/transactions/status?transactionId=a+b%26c%3Dd&x=1", get.getURI().toString());
    }

    @Test
    public void errorMessageIsTheBodysMessageOrTheBodyItself() {
        assertEquals("transaction not found", JGGHttpUtilities.getMessageFromErrorBody("{\"message\":\"transaction not found\"}"));
        // JSON without a "message" field comes back whole, and so does a body that is not JSON at
        // all.
        assertEquals("{\"error\":1}", JGGHttpUtilities.getMessageFromErrorBody("{\"error\":1}"));
        assertEquals("Bad Gateway", JGGHttpUtilities.getMessageFromErrorBody("Bad Gateway"));
    }
}
