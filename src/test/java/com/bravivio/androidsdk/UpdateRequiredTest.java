/*
 * Raises the server's minimum SDK version above the SDK's own, so login takes its update branch.
 * It starts a view intent for the download address, finishes the host and never calls the login
 * endpoint.
 */
package com.bravivio.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unityhost.UnityHostExample.await;

import android.content.Intent;

import com.velvalix.androidjggbridge.JGGBridge;

import org.junit.Test;

/** Login's update branch: an SDK older than the server's minimum opens the update and ends the host. */
public class UpdateRequiredTest extends SdkTestBase {
    @Override
    protected String minSdkVersion() {
        // Higher than the 1.1.3 that getVersionCode reports, so the version check asks for an
        // update.
        return "1.2.0";
    }

    @Test
    public void loginOpensTheUpdateUrlAndFinishesTheActivity() {
        JGGBridge.login(null);
        Intent update = await(() -> shadowOf(host).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(server.baseUrl() + "/download/game.apk", update.getDataString());
        assertTrue(host.isFinishing());
        assertEquals(0, server.count("/login/"));
    }
}
