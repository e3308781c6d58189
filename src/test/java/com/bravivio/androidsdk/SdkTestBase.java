package com.bravivio.androidsdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;

import com.bravivio.androidsdk.networking.JGGPath;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.velvalix.androidjggbridge.JGGBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

import stubserver.SdkServer;
import unityhost.UnityHostActivity;
import unityhost.UnityHostExample;

/**
 * Starts the server stand-in and the Unity host activity for each test. The SDK keeps its state in
 * statics that outlive a test, so the ones that a run sets are put back first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected SdkServer server;
    protected Activity host;

    protected String minSdkVersion() {
        return "1.0.0";
    }

    @Before
    public void startHost() throws Exception {
        server = new SdkServer(minSdkVersion());
        System.setProperty(JGGPath.BASE_URL_PROPERTY, server.baseUrl());
        setStatic("initialized", false);
        setStatic("clickTimer", 0L);
        setStatic("rewardTransactionId", "");
        setStatic("rewardLoading", false);
        setStatic("showRewardVideo", false);
        setStatic("rewardedAd", null);
        setStatic("customerServiceInApp", false);
        setStatic("configDelayMillis", 30000L);
        RewardedAd.closeBeforeReward = false;
        RewardedAd.failToLoad = false;
        RewardedAd.failToShow = false;
        host = Robolectric.buildActivity(UnityHostActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void setStatic(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /**
     * Waits until the SDK has queued the named poll again, that is, until it has handled the reply
     * of the last one. Time that passes before that would not count for the next poll.
     */
    protected static void requeued(String poll) throws Exception {
        Handler handler = (Handler) field("timePostHandler").get(null);
        Runnable runnable = (Runnable) field(poll).get(null);
        UnityHostExample.await(() -> handler.hasCallbacks(runnable) ? true : null);
    }

    protected static Field field(String name) throws Exception {
        Field field = JGGSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected String login() throws Exception {
        return UnityHostExample.call(JGGBridge::login, host);
    }

    /** Points the SDK at a port where nothing listens, so that each call fails. */
    protected void serverDown() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(JGGPath.BASE_URL_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    /**
     * Lets SDK time pass on the main looper, waits until the server has seen count calls, then
     * until the SDK has handled the reply and queued its next poll.
     */
    protected void pass(Duration time, String path, int count) throws Exception {
        shadowOf(getMainLooper()).idleFor(time);
        UnityHostExample.await(() -> server.count(path) >= count ? true : null);
        requeued(path.equals("/api/online") ? "checkATRunnable" : "configRunnable");
    }
}
