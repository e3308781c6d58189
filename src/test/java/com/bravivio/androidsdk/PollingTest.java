/*
 * Checks the timing of the two polls that login starts on the SDK's handler: the online heartbeat
 * and the config fetch. SDK time moves only when the test idles the main looper for a span. Before
 * each step, pass or requeued waits until the SDK has handled the last reply and queued the next
 * poll, because time that passes before that would not count. settle adds real waiting and one
 * more idle, so that a call that should not have come would show in the server's count.
 * failOnePoll points the base URL at a closed port for one interval and then restores it.
 */
package com.bravivio.androidsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unityhost.UnityHostExample.await;

import com.bravivio.androidsdk.networking.JGGPath;

import org.junit.Test;

import java.time.Duration;

/** The heartbeat and the config polling that login starts. */
public class PollingTest extends SdkTestBase {
    /**
     * The heartbeat interval the tests expect, counted from each reply.
     */
    private static final Duration HEARTBEAT = Duration.ofSeconds(280);
    /**
     * The config interval; it matches the 30000 ms configDelayMillis that the base setup puts
     * back.
     */
    private static final Duration CHAT_SLEEP = Duration.ofSeconds(30);

    private void loggedIn() throws Exception {
        login();
        // The supplier returns null until the ball shows, so await keeps checking until login's
        // follow-up has run and no clock is advanced before then.
        await(() -> JGGSDK.isShowFloatBall() ? true : null);
    }

    /** Lets the main looper run a while longer, so that a call that should not come would show. */
    private void settle() throws InterruptedException {
        // Real time gives background network threads the chance to deliver any stray call before
        // the looper runs once more.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the named poll, due after the interval, fail (nothing listens), then points the SDK back. */
    private void failOnePoll(Duration interval, String poll) throws Exception {
        // Saved so the working server address can be restored after the one failing poll.
        String base = System.getProperty(JGGPath.BASE_URL_PROPERTY);
        serverDown();
        shadowOf(getMainLooper()).idleFor(interval);
        // Waits until the failed poll has been handled and queued again before the address is
        // restored; restoring it earlier could let that poll reach the server.
        requeued(poll);
        System.setProperty(JGGPath.BASE_URL_PROPERTY, base);
    }

    @Test
    public void heartbeatRunsEvery280SecondsAfterEachReply() throws Exception {
        loggedIn();
        // Idling one second short of the interval and then settling must leave the heartbeat count
        // at zero; the next second brings the first call.
        shadowOf(getMainLooper()).idleFor(HEARTBEAT.minusSeconds(1));
        settle();
        assertEquals(0, server.count("/api/online"));
        pass(Duration.ofSeconds(1), "/api/online", 1);
        // The second call needs a full interval counted from the first reply, not from login.
        pass(HEARTBEAT, "/api/online", 2);
    }

    @Test
    public void heartbeatErrorOtherThan401KeepsItGoing() throws Exception {
        loggedIn();
        // A refused connection is not a 401, so the heartbeat must be queued again and reach the
        // server one interval later.
        failOnePoll(HEARTBEAT, "checkATRunnable");
        pass(HEARTBEAT, "/api/online", 1);
    }

    @Test
    public void configIsPolledOnceEveryChatSleep() throws Exception {
        loggedIn();
        // Login has already fetched the config once, so the first timed poll is call number two.
        assertEquals(1, server.count("/api/configs"));
        pass(CHAT_SLEEP, "/api/configs", 2);
        // After settling, the count must still be 2, which shows one poll per interval and no
        // extra poll caused by the reply.
        settle();
        assertEquals(2, server.count("/api/configs"));
        pass(CHAT_SLEEP, "/api/configs", 3);
        settle();
        assertEquals(3, server.count("/api/configs"));
    }

    @Test
    public void configErrorKeepsPolling() throws Exception {
        loggedIn();
        failOnePoll(CHAT_SLEEP, "configRunnable");
        pass(CHAT_SLEEP, "/api/configs", 2);
    }
}
