/*
 * Tests of the bridge as the game's scripts use it; host, server, login() and serverDown() come
 * from SdkTestBase. Each call goes through UnityHostExample.call, which waits for the callback
 * while opening any page the SDK starts. Assertions check the exact callback text, the stored
 * session and flags, and, through server.count, how many requests each path received.
 */
package com.bravivio.androidsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unityhost.UnityHostExample.await;
import static unityhost.UnityHostExample.call;

import android.content.Intent;

import com.bravivio.androidsdk.floatballwidget.FloatBallManager;
import com.bravivio.androidsdk.floatballwidget.utils.DensityUtil;
import com.bravivio.androidsdk.floatballwidget.utils.SPUtils;
import com.bravivio.androidsdk.storage.SessionStorage;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.velvalix.androidjggbridge.JGGBridge;

import org.junit.Test;

import java.time.Duration;

/** What the game's scripts do through JGGBridge. */
public class BridgeCallsTest extends SdkTestBase {

    /**
     * The price picks the path: 0 runs the rewarded ad, while other prices open the confirm page
     * and end unpaid.
     */
    private String buy(int price) throws Exception {
        return call(cb -> JGGBridge.makePurchase("GEM", "Gems", price, "desc", "https://cdn.example/gem.png",
                "https://game.example/cb", cb), host);
    }

    @Test
    public void initSetsIdsAndBuildsTheBallOnce() {
        assertEquals("demo-game", JGGSDK.gameId);
        assertEquals("demo-attribution", JGGSDK.attributionId);
        FloatBallManager manager = FloatBallManager.getInstance();
        // The ball is 50 dp converted to the host's pixels.
        assertEquals(DensityUtil.dip2px(host, 50), manager.getBallSize());
        assertEquals(0, manager.floatballX);
        assertFalse(JGGSDK.isShowFloatBall());
        // A second init with other IDs leaves the first ones in place, so the IDs and the ball are
        // set up only once.
        JGGBridge.init("other-game", "other");
        assertEquals("demo-game", JGGSDK.gameId);
    }

    @Test
    public void loginStoresTheSessionAndFetchesTheConfig() throws Exception {
        String result = login();
        String token = SessionStorage.getSession(host).accessToken;
        // The success JSON is exactly the stored session, so its token must match what
        // SessionStorage holds.
        assertEquals("onSuccess {\"accessToken\":\"" + token + "\"}", result);
        await(() -> JGGSDK.isShowFloatBall() ? true : null);
        // Once the ball shows, the config has been fetched exactly once.
        assertEquals(1, server.count("/api/configs"));
        // A second login sends the stored token and keeps the session.
        assertEquals(result, login());
    }

    @Test
    public void loginFailureReachesOnFailure() throws Exception {
        // With the server failing, login must end in onFailure with status 500 instead of hanging.
        serverDown();
        assertTrue(login().startsWith("onFailure {\"statusCode\":500"));
    }

    @Test
    public void logoutStopsPollingAndRemovesTheSession() throws Exception {
        login();
        await(() -> JGGSDK.isShowFloatBall() ? true : null);
        JGGBridge.logout();
        assertNull(SessionStorage.getSession(host));
        // Logout also resets the chat red-point flag.
        assertFalse((Boolean) SPUtils.get(host, "isShowChatRed", false));
        // Ten minutes of virtual looper time would run any delayed poll; the 200 ms real sleep
        // lets a request started by it reach the server. No online call and still only one config
        // fetch mean polling stopped at logout.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(600));
        Thread.sleep(200);
        assertEquals(0, server.count("/api/online"));
        assertEquals(1, server.count("/api/configs"));
    }

    @Test
    public void purchaseOpensTheConfirmPageAndAnswersUnpaid() throws Exception {
        login();
        // The confirm page ends without payment, so the callback still succeeds but reports
        // Pending; verifying the same ID returns that status.
        assertEquals("onSuccess {\"success\":false,\"transactionId\":\"T1\",\"status\":\"Pending\",\"message\":\"not paid\"}", buy(99));
        assertEquals("onSuccess {\"transactionId\":\"T1\",\"status\":\"Pending\"}",
                call(cb -> JGGBridge.verifyPurchase("T1", cb), host));
    }

    @Test
    public void aSecondPurchaseInsideOneSecondIsDropped() throws Exception {
        login();
        buy(99);
        // This purchase comes within a second of the first, so it must never reach the server; 200
        // ms is enough for a request to show up if one had been sent.
        JGGBridge.makePurchase("GEM", "Gems", 99, "d", "t", "c", null);
        Thread.sleep(200);
        assertEquals(1, server.count("/api/transactions"));
    }

    @Test
    public void purchaseWithoutSessionFailsWithTheServersMessage() throws Exception {
        // Without a login, the server's 401 and its message come through unchanged as the failure
        // JSON.
        assertEquals("onFailure {\"statusCode\":401,\"message\":\"invalid access token\"}", buy(99));
    }

    @Test
    public void rewardedPurchaseConfirmsTheRewardAfterTheAd() throws Exception {
        login();
        assertEquals("onSuccess {\"success\":true,\"transactionId\":\"T1\",\"status\":\"Rewarded\",\"message\":\"reward confirmed\"}", buy(0));
    }

    @Test
    public void rewardedAdClosedBeforeTheRewardIsCancelled() throws Exception {
        login();
        // A static flag on RewardedAd makes the ad close before it grants the reward.
        RewardedAd.closeBeforeReward = true;
        // A cancelled ad succeeds with success false, the string "null" for both ID and status,
        // and no reward confirmation request.
        assertEquals("onSuccess {\"success\":false,\"transactionId\":\"null\",\"status\":\"null\",\"message\":\"user cancelled\"}", buy(0));
        assertEquals(0, server.count("/api/transactions/reward"));
    }

    @Test
    public void aRewardedAdThatFailsToLoadOrShowFailsThePurchaseAndTheNextOneGoesThrough() throws Exception {
        login();
        RewardedAd.failToLoad = true;
        assertEquals("onFailure {\"statusCode\":500,\"message\":\"rewarded ad failed to load (3)\"}", buy(0));
        RewardedAd.failToLoad = false;
        RewardedAd.failToShow = true;
        // Each retry waits past the one-second window in which a repeated purchase is dropped.
        Thread.sleep(1100);
        assertEquals("onFailure {\"statusCode\":500,\"message\":\"rewarded ad failed to show (0)\"}", buy(0));
        RewardedAd.failToShow = false;
        Thread.sleep(1100);
        assertEquals("onSuccess {\"success\":true,\"transactionId\":\"T3\",\"status\":\"Rewarded\",\"message\":\"reward confirmed\"}", buy(0));
    }

    @Test
    public void verifyingAnUnknownTransactionFailsWithTheServersMessage() throws Exception {
        assertEquals("onFailure {\"statusCode\":404,\"message\":\"transaction not found\"}",
                call(cb -> JGGBridge.verifyPurchase("NOPE", cb), host));
    }

    @Test
    public void customerSupportOpensInTheBrowserUntilTheConfigSaysInApp() throws Exception {
        JGGBridge.showCustomerSupport();
        Intent browser = shadowOf(host).getNextStartedActivity();
        // Before login there is no config, so support opens in the browser with only the game ID
        // in the query.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/support/?gameId=demo-game", browser.getDataString());

        // The token is pulled out of the login JSON to build the expected in-app URL.
        String token = login().replaceAll(".*\"accessToken\":\"([^\"]*)\".*", "$1");
        await(() -> JGGSDK.isShowFloatBall() ? true : null);
        JGGSDK.showCustomerSupport2(host);
        Intent inApp = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), inApp.getComponent().getClassName());
        // Once the config has arrived, the second support page opens in WebViewActivity, whose
        // "uri" extra carries both the game ID and the access token.
        assertEquals(server.baseUrl() + "/support2/?gameId=demo-game&accessToken=" + token, inApp.getStringExtra("uri"));
    }
}
