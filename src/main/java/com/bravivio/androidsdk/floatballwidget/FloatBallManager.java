/*
 * Process-wide singleton that holds the ball and menu windows for one host activity. init must run
 * before anything else: it reads the screen size, places the ball by gravity, builds the ball and
 * the menu, and clears both flags. shouldShow records whether the ball is wanted, and isShowing
 * whether its window is actually added; keeping them apart lets the host's window attach and
 * detach the ball without losing a show() request. Clicks on menu items close the menu first and
 * then reach the registered listener.
 */
package com.bravivio.androidsdk.floatballwidget;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.bravivio.androidsdk.floatballwidget.floatball.FloatBall;
import com.bravivio.androidsdk.floatballwidget.floatball.FloatBallCfg;
import com.bravivio.androidsdk.floatballwidget.menu.FloatMenu;

/**
 * Owns the float ball and its menu over the host activity: where the ball stands, whether it
 * shows, and where a menu item's click goes.
 */
public class FloatBallManager {
    /**
     * Created lazily under the class lock; calling init again rebinds the same instance to a new
     * activity.
     */
    private static FloatBallManager instance;

    public int mScreenWidth;
    public int mScreenHeight;
    /**
     * These give where the ball's window is added. FloatBall writes them when a drag ends, so
     * re-adding the ball puts it back at the edge it slid to.
     */
    public int floatballX;
    public int floatballY;

    private WindowManager mWindowManager;
    private FloatBallCfg mBallCfg;
    private FloatBall floatBall;
    private FloatMenu floatMenu;
    private OnFloatBallItemClickListener mItemClickListener;
    /** Whether the ball's window is added. */
    private boolean isShowing = false;
    /** Whether the ball should show while the host's window is attached. */
    private boolean shouldShow = false;

    public interface OnFloatBallItemClickListener {
        void onClick(View v, int id);
    }

    public static synchronized FloatBallManager getInstance() {
        if (instance == null) {
            instance = new FloatBallManager();
        }
        return instance;
    }

    public void init(Activity activity, FloatBallCfg ballCfg) {
        mWindowManager = activity.getWindowManager();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        mBallCfg = ballCfg;
        // LEFT_CENTER puts the ball on the left edge, vertically centred: a 1920 px screen with a
        // 150 px ball gives y = (1920 − 150) / 2 = 885.
        switch (ballCfg.mGravity) {
            case LEFT_CENTER:
                floatballX = 0;
                floatballY = (mScreenHeight - ballCfg.mSize) / 2;
                break;
        }
        // Ball and menu both get this manager, so their taps and closes call back here.
        floatBall = new FloatBall(activity, this, ballCfg);
        floatMenu = new FloatMenu(activity, this, ballCfg);
        // Both flags restart false, so a freshly built ball stays off screen until show().
        isShowing = false;
        shouldShow = false;
    }

    public void show() {
        shouldShow = true;
        attach();
    }

    public void hide() {
        shouldShow = false;
        detach();
    }

    /**
     * Reports whether the window is added, not whether it is wanted: while the host's window is
     * detached this is false even after show().
     */
    public boolean isShow() {
        return isShowing;
    }

    /**
     * Called when the host's window is attached. The ball is re-added only if show() was the last
     * request.
     */
    public void showFromAttach() {
        if (shouldShow) {
            attach();
        }
    }

    /**
     * @param keepShowing whether the ball shows again once the host's window is back
     */
    public void hideFromAttach(boolean keepShowing) {
        // With keepShowing true the request survives, so the next showFromAttach brings the ball
        // back; with false the ball stays away until show().
        if (!keepShowing) {
            shouldShow = false;
        }
        detach();
    }

    private void attach() {
        // The guard makes repeated show() calls add the window once. The ball is added with the
        // menu closed, so the first tap opens it.
        if (!isShowing) {
            floatBall.attachToWindow(mWindowManager, false);
            isShowing = true;
        }
    }

    private void detach() {
        if (isShowing) {
            // The menu is removed along with the ball, so hiding never leaves an open menu on
            // screen without its ball.
            floatMenu.detachFromWindow(mWindowManager);
            floatBall.detachFromWindow(mWindowManager);
            isShowing = false;
        }
    }

    public void showRedPoint(boolean visibility) {
        floatBall.showRedPoint(visibility);
    }

    /**
     * These item setters forward to the menu and need init to have run, since the menu is built
     * there.
     */
    public void setChatItemVisibility(boolean visibility) {
        floatMenu.setChatItemVisibility(visibility);
    }

    public void setChatItemRedDot(boolean visibility) {
        floatMenu.setChatItemRedDot(visibility);
    }

    public void setSupportItemVisibility(boolean visibility) {
        floatMenu.setSupportItemVisibility(visibility);
    }

    public void setAccountItemVisibility(boolean visibility) {
        floatMenu.setAccountItemVisibility(visibility);
    }

    public void setCreditItemVisibility(boolean visibility) {
        floatMenu.setCreditItemVisibility(visibility);
    }

    public void setAPKItemVisibility(boolean visibility) {
        floatMenu.setAPKItemVisibility(visibility);
    }

    public void setNoticeItemVisibility(boolean visibility) {
        floatMenu.setNoticeItemVisibility(visibility);
    }

    public void setNoticeItemRedDot(boolean visibility) {
        floatMenu.setNoticeItemRedDot(visibility);
    }

    public void setOnFloatBallClickListener(OnFloatBallItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void onFloatItemClick(View v, int id) {
        // The menu closes before the listener runs, whatever the listener then does; with no
        // listener a click only closes the menu.
        closeMenu();
        if (mItemClickListener != null) {
            mItemClickListener.onClick(v, id);
        }
    }

    public FloatBall getFloatBall() {
        return floatBall;
    }

    public int getBallSize() {
        return mBallCfg.mSize;
    }

    public void openMenu() {
        floatMenu.attachToWindow(mWindowManager);
    }

    public void closeMenu() {
        // This only asks the menu to close; per reset's comment, the menu calls reset once it has
        // closed.
        floatMenu.closeMenu();
    }

    /**
     * Called by the menu once it has closed: its window goes, and the ball's tap opens it again.
     */
    public void reset() {
        // Removing the ball and adding it again resets its tap to "open menu" and puts it at
        // floatballX/Y. A hidden ball is not re-added.
        floatMenu.detachFromWindow(mWindowManager);
        if (isShowing) {
            floatBall.detachFromWindow(mWindowManager);
            floatBall.attachToWindow(mWindowManager, false);
        }
    }
}
