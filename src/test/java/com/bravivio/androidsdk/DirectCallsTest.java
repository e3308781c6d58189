/*
 * Drives the SDK's static calls straight from the test. Each call is wrapped by the host's call
 * helper, so its listener outcome comes back as an "onSuccess ..." or "onFailure ..." string that
 * can be compared. The success and failure helpers turn one bridge callback into both typed
 * listeners. A login runs before the calls that need a token, because the access token is read
 * from the session it stores. The second test runs init again, then idles the main looper so the
 * posted ad load is done before it is checked.
 */
package com.bravivio.androidsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unityhost.UnityHostExample.call;

import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.networking.results.JGGError;
import com.bravivio.androidsdk.storage.SessionStorage;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.velvalix.androidjggbridge.IJGGBridgeCallback;

import org.junit.Test;

import java.util.function.Function;

/** JGGSDK's calls made directly, with their listeners; and the five-argument init. */
public class DirectCallsTest extends SdkTestBase {

    /**
     * Turns a typed result into the callback's success text through the given function, so each
     * call picks the field it reports; for example, requireUpdate false becomes "false".
     */
    private static <T> ResultListener<T> success(IJGGBridgeCallback cb, Function<T, String> text) {
        return data -> cb.onSuccess(text.apply(data));
    }

    /**
     * Reports a failure as the status code and message joined by a space, which gives texts like
     * "401 session expired" in the assertions.
     */
    private static ResultListener<JGGError> failure(IJGGBridgeCallback cb) {
        return error -> cb.onFailure(error.statusCode + " " + error.message);
    }

    @Test
    public void directCallsReachTheirListeners() throws Exception {
        assertEquals("1.1.3", JGGSDK.getVersionCode());
        assertEquals("onSuccess false", call(cb -> JGGSDK.checkVersion(host,
                success(cb, r -> String.valueOf(r.requireUpdate)), failure(cb)), host));
        login();
        String token = SessionStorage.getSession(host).accessToken;
        assertEquals("onSuccess online", call(cb -> JGGSDK.keepOnlineStatus(token,
                success(cb, r -> r.status), failure(cb)), host));
        // A token the server does not know gets the 401 failure, so the same call is checked on
        // both of its listeners.
        assertEquals("onFailure 401 session expired", call(cb -> JGGSDK.keepOnlineStatus("stale",
                success(cb, r -> r.status), failure(cb)), host));
        assertEquals("onSuccess 30 https://chat.ggame-sdk.example/room", call(cb -> JGGSDK.getSdkConfigs(token,
                success(cb, r -> r.chatSleep + " " + r.chatLinks.url), failure(cb)), host));
        assertEquals("onFailure 404 transaction not found", call(cb -> JGGSDK.verifyPurchase("NOPE",
                success(cb, r -> r.status), failure(cb)), host));
    }

    @Test
    public void fiveArgumentInitAlsoPreloadsARewardedAd() throws Exception {
        setStatic("initialized", false);
        JGGSDK.init("game5", "attribution5", Environment.SANDBOX, host, host.getApplicationContext());
        // Runs the tasks that init posted to the main looper, so the ad load has finished before
        // the assertions.
        shadowOf(getMainLooper()).idle();
        assertEquals("game5", JGGSDK.gameId);
        // Reads the private rewardedAd static by reflection; the five-argument init is what fills
        // it here.
        assertTrue(((RewardedAd) field("rewardedAd").get(null)).isLoaded());
    }
}
