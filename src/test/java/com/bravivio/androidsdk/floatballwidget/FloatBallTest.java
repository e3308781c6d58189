/*
 * Exercises the float ball that the SDK adds to the host's window, and the menu window it opens
 * beside the ball. Helpers find the ball through FloatBallManager and the menu among the views
 * held by the shadow window manager. They also send synthetic touches and move the clock in 16 ms
 * frames so that slide animations can end. The first tests work on the ball alone. The later tests
 * log in first so that the fetched config sets up the menu items, then click items and inspect the
 * activity the host is asked to start.
 */
package com.bravivio.androidsdk.floatballwidget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unityhost.UnityHostExample.await;

import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bravivio.androidsdk.JGGSDK;
import com.bravivio.androidsdk.R;
import com.bravivio.androidsdk.SdkTestBase;
import com.bravivio.androidsdk.WebViewActivity;
import com.bravivio.androidsdk.floatballwidget.floatball.FloatBall;
import com.bravivio.androidsdk.floatballwidget.menu.FloatMenu;
import com.bravivio.androidsdk.floatballwidget.menu.MenuLayout;
import com.bravivio.androidsdk.storage.SessionStorage;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.velvalix.androidjggbridge.JGGBridge;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** The float ball on the host's window, and its menu. */
public class FloatBallTest extends SdkTestBase {

    /**
     * The manager is a singleton, so repeated calls within a test return the same ball.
     */
    protected FloatBall ball() {
        return FloatBallManager.getInstance().getFloatBall();
    }

    /**
     * Lets pending animations run before checking, since adding or removing a view can follow a
     * slide.
     */
    protected static boolean onScreen(View view) {
        frames(50);
        return view.isAttachedToWindow();
    }

    /**
     * Runs the main looper frame by frame, 16 ms apart, as a device draws: a slide posts its next
     * frame at once, so idling the looper without moving the clock would never end.
     */
    protected static void frames(int count) {
        // Each frame moves the clock 16 ms and then runs at most 20 queued tasks; the cap ends a
        // frame even if tasks keep posting. For example, 50 frames cover 800 ms of animation.
        for (int i = 0; i < count; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int task = 0; task < 20 && !shadowOf(getMainLooper()).isIdle(); task++) {
                shadowOf(getMainLooper()).runOneTask();
            }
        }
    }

    protected FloatMenu menu() {
        // The menu lives in its own window, so it is looked for among the views added to the
        // host's window manager, not in the activity's view tree; null means no menu window is
        // attached.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(host.getWindowManager())).getViews()) {
            if (view instanceof FloatMenu) {
                return (FloatMenu) view;
            }
        }
        return null;
    }

    protected static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and the position are
        // given.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    protected void tapBall() {
        // A down and an up at the same point with no move between them make a tap, not a drag.
        touch(ball(), MotionEvent.ACTION_DOWN, 1, 1);
        touch(ball(), MotionEvent.ACTION_UP, 1, 1);
        frames(50);
    }

    /** The menu's side view that shows: the right-hand one opens to the right of the ball. */
    protected View shownSide() {
        // The menu's first child is its layout, whose first two children are the left and right
        // sides; the second child is used when the first is not visible.
        MenuLayout layout = (MenuLayout) menu().getChildAt(0);
        return layout.getChildAt(0).getVisibility() == View.VISIBLE ? layout.getChildAt(0) : layout.getChildAt(1);
    }

    /** Fails when a shown item of the open menu lies on the ball, where a tap would reach the ball. */
    protected void assertNoShownItemOverlapsTheBall() {
        // Both windows' layout params give their screen offsets, so each item's position inside
        // the menu window is shifted by the menu's x and y before it is compared with the ball's
        // rectangle.
        WindowManager.LayoutParams menuAt = (WindowManager.LayoutParams) menu().getLayoutParams();
        WindowManager.LayoutParams ballAt = (WindowManager.LayoutParams) ball().getLayoutParams();
        Rect ballRect = new Rect(ballAt.x, ballAt.y, ballAt.x + ball().getWidth(), ballAt.y + ball().getHeight());
        ViewGroup row = (ViewGroup) shownSide();
        for (int i = 0; i < row.getChildCount(); i++) {
            View item = row.getChildAt(i);
            int[] at = new int[2];
            item.getLocationInWindow(at);
            Rect itemRect = new Rect(menuAt.x + at[0], menuAt.y + at[1],
                    menuAt.x + at[0] + item.getWidth(), menuAt.y + at[1] + item.getHeight());
            // Only visible items count, since hidden ones cannot take a tap.
            assertFalse(itemRect + " overlaps the ball at " + ballRect,
                    item.getVisibility() == View.VISIBLE && Rect.intersects(itemRect, ballRect));
        }
    }

    @Test
    public void showHideAndTheHostsWindowAddAndRemoveTheBall() {
        // Each step checks both the SDK's flag and whether the view is attached, and the two must
        // agree.
        JGGSDK.showFloatBall();
        assertTrue(JGGSDK.isShowFloatBall() && onScreen(ball()));
        // Detaching the host window takes the ball off and clears the flag; attaching it again
        // brings the ball back.
        JGGBridge.onDetachedFromWindow();
        assertFalse(JGGSDK.isShowFloatBall() || onScreen(ball()));
        JGGBridge.onAttachedToWindow();
        assertTrue(JGGSDK.isShowFloatBall() && onScreen(ball()));
        JGGSDK.hideFloatBall();
        assertFalse(JGGSDK.isShowFloatBall() || onScreen(ball()));
        // After an explicit hide, a new attach does not bring the ball back.
        JGGBridge.onAttachedToWindow();
        assertFalse(JGGSDK.isShowFloatBall());
    }

    @Test
    public void redPointShowsAndHides() {
        // The ball's second child is its red point; the ball does not have to be shown for the red
        // point's visibility to change.
        View redPoint = ball().getChildAt(1);
        JGGSDK.showRedPointFloatBall(true);
        assertEquals(View.VISIBLE, redPoint.getVisibility());
        JGGSDK.showRedPointFloatBall(false);
        assertEquals(View.GONE, redPoint.getVisibility());
    }

    @Test
    public void tapOpensTheMenuBesideTheBallAndATapClosesIt() {
        JGGSDK.showFloatBall();
        tapBall();
        MenuLayout layout = (MenuLayout) menu().getChildAt(0);
        assertTrue(layout.isExpanded() && onScreen(menu()));
        // With the ball at its default position, the right-hand side shows, opening to the ball's
        // right.
        assertEquals(layout.getChildAt(1), shownSide());
        assertNoShownItemOverlapsTheBall();
        tapBall();
        // The second tap collapses the layout and removes the menu window.
        assertFalse(layout.isExpanded() || onScreen(layout));
    }

    @Test
    public void aBallInTheRightThirdOpensTheMenuToItsLeft() {
        FloatBallManager manager = FloatBallManager.getInstance();
        // Moving the saved x to the right edge before showing puts the ball in the right third, so
        // the left-hand side must show instead.
        manager.floatballX = manager.mScreenWidth - manager.getBallSize();
        JGGSDK.showFloatBall();
        tapBall();
        assertEquals(((ViewGroup) menu().getChildAt(0)).getChildAt(0), shownSide());
        assertNoShownItemOverlapsTheBall();
    }

    @Test
    public void theMiddlePositionCentresTheMenuOnHalfTheScreensHeight() {
        JGGSDK.showFloatBall();
        tapBall();
        ((MenuLayout) menu().getChildAt(0)).setArc(0, 360, FloatMenu.CENTER);
        frames(5);
        View side = shownSide();
        // The side's vertical midpoint must equal half the screen height; for example, a
        // 1920-pixel-high screen gives 960.
        assertEquals(FloatBallManager.getInstance().mScreenHeight / 2, (side.getTop() + side.getBottom()) / 2);
    }

    @Test
    public void backOrATouchOutsideClosesTheMenuAndItsWindowGoes() {
        JGGSDK.showFloatBall();
        tapBall();
        FloatMenu menu = menu();
        // The outside touch is delivered straight to the menu view, as the window system would
        // deliver a tap beyond the menu.
        touch(menu, MotionEvent.ACTION_OUTSIDE, 0, 0);
        frames(50);
        assertFalse(onScreen(menu));

        tapBall();
        assertTrue(onScreen(menu));
        // The menu must hold focus for the back key dispatched to it to be handled.
        menu.requestFocus();
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(50);
        assertFalse(onScreen(menu));
        // Closing the menu leaves the ball on screen.
        assertTrue(onScreen(ball()));
    }

    @Test
    public void aDraggedBallSettlesAtTheNearerSideEdge() {
        JGGSDK.initFloatBall(host, true, true);
        JGGSDK.showFloatBall();
        FloatBallManager manager = FloatBallManager.getInstance();
        int size = manager.getBallSize();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball().getLayoutParams();
        // The down at x 10 sets the grab offset, so moving to 60% of the screen width puts the
        // ball's x at that point minus 10; on a 1080-pixel width that is 648 minus 10, which is
        // 638.
        touch(ball(), MotionEvent.ACTION_DOWN, 10, 300);
        touch(ball(), MotionEvent.ACTION_MOVE, manager.mScreenWidth * 0.6f, 200);
        assertEquals((int) (manager.mScreenWidth * 0.6f) - 10, params.x);
        // Released right of the middle, the ball slides to the right edge, at screen width minus
        // ball size, and the manager saves the final x and y.
        touch(ball(), MotionEvent.ACTION_UP, manager.mScreenWidth * 0.6f, 200);
        frames(50);
        assertEquals(manager.mScreenWidth - size, params.x);
        assertEquals(manager.floatballX, params.x);
        assertEquals(manager.floatballY, params.y);
        assertTrue(onScreen(ball()));
    }

    @Test
    public void withCanDeleteABallLetGoAtTheBottomEdgeIsHidden() {
        JGGSDK.initFloatBall(host, true, true);
        JGGSDK.showFloatBall();
        // The last pixel row of the screen.
        int bottom = FloatBallManager.getInstance().mScreenHeight - 1;
        touch(ball(), MotionEvent.ACTION_DOWN, 10, 300);
        touch(ball(), MotionEvent.ACTION_MOVE, 10, bottom);
        // Releasing at the bottom edge hides the ball and clears the show flag; the check runs no
        // frames before it is made.
        touch(ball(), MotionEvent.ACTION_UP, 10, bottom);
        assertFalse(JGGSDK.isShowFloatBall() || onScreen(ball()));
    }

    /** Logs in, lets the config arrive (it registers the item handler) and opens the menu. */
    private View openMenuAfterConfig() throws Exception {
        login();
        // The supplier returns null until the ball shows, and tapping before then would find no
        // ball on screen.
        await(() -> JGGSDK.isShowFloatBall() ? true : null);
        tapBall();
        return shownSide();
    }

    private Intent click(View side, int item) {
        FloatMenu menu = menu();
        // Each click must close the menu window and make the host start an activity, which await
        // then collects.
        side.findViewById(item).performClick();
        assertFalse(onScreen(menu));
        return await(() -> shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void chatAndNoticeOpenTheirLinksAndClearTheirRedDots() throws Exception {
        View side = openMenuAfterConfig();
        View ballRedPoint = ball().getChildAt(1);
        // The config's unread counts turn on both item red dots and the ball's red point.
        assertEquals(View.VISIBLE, side.findViewById(R.id.chat_red_dot).getVisibility());
        assertEquals(View.VISIBLE, side.findViewById(R.id.notice_red_dot).getVisibility());
        assertEquals(View.VISIBLE, ballRedPoint.getVisibility());

        Intent chat = click(side, R.id.chat_item);
        assertEquals(WebViewActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("https://chat.ggame-sdk.example/room", chat.getStringExtra("uri"));
        assertEquals(View.GONE, side.findViewById(R.id.chat_red_dot).getVisibility());
        // The ball keeps its red point while the notice dot is still on; the red point goes only
        // once both dots are cleared.
        assertEquals(View.VISIBLE, ballRedPoint.getVisibility());

        // The click closed the menu, so the ball is tapped again and the shown side is fetched
        // anew.
        tapBall();
        side = shownSide();
        Intent notice = click(side, R.id.notice_item);
        // The notice item opens outside the app through a view intent, while chat opens in
        // WebViewActivity.
        assertEquals(Intent.ACTION_VIEW, notice.getAction());
        assertEquals("https://www.ggame-sdk.example/notice", notice.getDataString());
        assertEquals(View.GONE, side.findViewById(R.id.notice_red_dot).getVisibility());
        assertEquals(View.GONE, ballRedPoint.getVisibility());
    }

    @Test
    public void apkAndSupportItemsOpenAsTheConfigSays() throws Exception {
        View side = openMenuAfterConfig();
        // The apk item opens its configured link through a view intent.
        assertEquals("https://cdn.ggame-sdk.example/download/game.apk", click(side, R.id.apk_item).getDataString());
        tapBall();
        Intent support = click(shownSide(), R.id.support_item);
        assertEquals(WebViewActivity.class.getName(), support.getComponent().getClassName());
        // The support page carries the game id and the current session's access token as query
        // parameters.
        assertEquals(server.baseUrl() + "/support/?gameId=demo-game&accessToken=" + SessionStorage.getSession(host).accessToken,
                support.getStringExtra("uri"));
    }

    @Test
    public void creditAndAccountItemsOpenTheirPagesForACreditTransaction() throws Exception {
        View side = openMenuAfterConfig();
        String credit = click(side, R.id.credit_item).getStringExtra("uri");
        // The credit page carries the game id, the attribution id, the token and the transaction
        // id the server issued, which is T1 for the first click.
        assertTrue(credit, credit.startsWith(server.baseUrl() + "/purchase/confirm/?gameId=demo-game&attributionId=demo-attribution&accessToken="));
        assertTrue(credit, credit.endsWith("&transactionId=T1"));
        Thread.sleep(1100);
        tapBall();
        String account = click(shownSide(), R.id.account_item).getStringExtra("uri");
        assertTrue(account, account.startsWith(server.baseUrl() + "/purchase/sdkcallback/?gameId=demo-game"));
        assertTrue(account, account.endsWith("&transactionId=T2&showReturnBtn=1"));
        // Each of the two item clicks created its own transaction, so the ids run T1 then T2 and
        // the server counts two calls.
        assertEquals(2, server.count("/api/transactions/z"));
    }

    @Test
    public void aRewardedCreditClosedBeforeTheRewardEndsTheTransaction() throws Exception {
        // The server answers with a rewarded credit, and the ad closes before its reward is
        // granted.
        server.rewardCredits = true;
        RewardedAd.closeBeforeReward = true;
        // With no purchase listener set, the outcome is seen only through the SDK's statics.
        setStatic("purchaseResultListener", null);
        openMenuAfterConfig().findViewById(R.id.credit_item).performClick();
        // The ad is shown and closed, and the next one preloaded, once the transaction is back.
        await(() -> server.count("/api/transactions/z") == 1 && rewardSettled() ? true : null);
    }

    private static boolean rewardSettled() {
        try {
            // Settled means the reward transaction id is back to the empty string that the base
            // setup also uses, and a rewarded ad is set again.
            return "".equals(field("rewardTransactionId").get(null)) && field("rewardedAd").get(null) != null;
        } catch (Exception e) {
            // Reflection errors become assertion errors so that the check can run inside await's
            // supplier.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theConfigSetsTheItemsTheRedDotsAndTheBall() throws Exception {
        // Setting the third flag in the item list to 0 hides the credit item, and a zero chat
        // count removes the chat red dot; the rest of the config stays as it was.
        server.configs = server.configs.replace("[1, 1, 1, 1, 1, 1]", "[1, 1, 0, 1, 1, 1]")
                .replace("\"chatMessage\": 2", "\"chatMessage\": 0");
        View side = openMenuAfterConfig();
        assertEquals(View.GONE, side.findViewById(R.id.credit_item).getVisibility());
        assertEquals(View.VISIBLE, side.findViewById(R.id.account_item).getVisibility());
        assertEquals(View.GONE, side.findViewById(R.id.chat_red_dot).getVisibility());
        assertEquals(View.VISIBLE, side.findViewById(R.id.notice_red_dot).getVisibility());
        // Closing and reopening the menu must keep the item hidden, so the setting is not lost
        // when the menu is shown again.
        tapBall();
        tapBall();
        assertEquals(View.GONE, shownSide().findViewById(R.id.credit_item).getVisibility());

        // With the android flag turned off, the next config poll, 30 seconds on, must hide the
        // ball.
        server.configs = server.configs.replace("\"android\": true", "\"android\": false");
        pass(Duration.ofSeconds(30), "/api/configs", 2);
        // The supplier is inverted here: it returns a value only once the ball is no longer shown.
        await(() -> JGGSDK.isShowFloatBall() ? null : true);
    }
}
