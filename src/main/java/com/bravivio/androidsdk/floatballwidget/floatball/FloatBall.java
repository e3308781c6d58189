/*
 * The ball is a window of its own, with FloatBallUtil's layout params sized to the configured
 * square. attachToWindow and detachFromWindow track isAdded, so the window is added and removed
 * only once each; its position comes from the manager's floatballX and floatballY at the moment it
 * is added. onTouchEvent measures the gesture in raw screen coordinates from the down event, and a
 * move beyond the touch slop turns it into a drag. When the finger lifts, the gesture becomes a
 * menu toggle, a hide, or a slide to the edge run by ScrollRunner, which reports each frame back
 * through onMove.
 */
package com.bravivio.androidsdk.floatballwidget.floatball;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravivio.androidsdk.R;
import com.bravivio.androidsdk.floatballwidget.FloatBallManager;
import com.bravivio.androidsdk.floatballwidget.FloatBallUtil;
import com.bravivio.androidsdk.floatballwidget.runner.ICarrier;
import com.bravivio.androidsdk.floatballwidget.runner.ScrollRunner;

/**
 * The floating ball: the logo on the action-button background, with a red point for unread
 * messages. A tap opens the menu, or closes it while it is open. With canDrag the ball follows the
 * finger and then slides to the nearer side edge; with canDelete a ball let go at the bottom edge
 * is hidden.
 */
public class FloatBall extends FrameLayout implements ICarrier {
    private final FloatBallManager floatBallManager;
    private final FloatBallCfg ballCfg;
    private final WindowManager.LayoutParams mLayoutParams;
    private final ImageView mRedPoint;
    private final ScrollRunner mRunner;
    /**
     * Platform slop in pixels; a finger that stays within this distance of the down point still
     * counts as a tap.
     */
    private final int mTouchSlop;
    private WindowManager mWindowManager;
    /**
     * Keeps addView and removeViewImmediate paired; WindowManager refuses to add a view that is
     * already added.
     */
    private boolean isAdded = false;
    /**
     * Decides whether the next tap closes or opens the menu; only attachToWindow sets it.
     */
    private boolean isMenuShowing = false;
    private boolean isMoved;
    private float mDownX;
    private float mDownY;
    private int mStartX;
    private int mStartY;

    public FloatBall(Context context, FloatBallManager floatBallManager, FloatBallCfg ballCfg) {
        super(context);
        this.floatBallManager = floatBallManager;
        this.ballCfg = ballCfg;
        // Passing false makes the window not focusable, so it never takes the Back key; the ball
        // size then replaces WRAP_CONTENT.
        mLayoutParams = FloatBallUtil.getLayoutParams(context, false);
        mLayoutParams.width = ballCfg.mSize;
        mLayoutParams.height = ballCfg.mSize;
        setBackgroundResource(R.drawable.widget_float_action_button_bg);

        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.widget_float_button_logo);
        // The logo takes half the ball and the red point a quarter, by integer division: a 150 px
        // ball gives a 75 px logo and a 37 px point.
        addView(logo, new LayoutParams(ballCfg.mSize / 2, ballCfg.mSize / 2, Gravity.CENTER));

        mRedPoint = new ImageView(context);
        mRedPoint.setImageResource(R.drawable.widget_float_button_reddot);
        mRedPoint.setVisibility(GONE);
        addView(mRedPoint, new LayoutParams(ballCfg.mSize / 4, ballCfg.mSize / 4, Gravity.TOP | Gravity.RIGHT));

        mRunner = new ScrollRunner(this);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void showRedPoint(boolean visibility) {
        mRedPoint.setVisibility(visibility ? VISIBLE : GONE);
    }

    /**
     * Adds the ball's window at the manager's floatballX and floatballY.
     *
     * @param isMenuShowing whether the menu is open, so that a tap closes it
     */
    public void attachToWindow(WindowManager windowManager, boolean isMenuShowing) {
        mWindowManager = windowManager;
        // Stored even when the window is already added, so a call on a showing ball still changes
        // what a tap does.
        this.isMenuShowing = isMenuShowing;
        if (!isAdded) {
            // Position is taken only when the window is added; changing the manager's coordinates
            // while the ball is showing does not move it.
            mLayoutParams.x = floatBallManager.floatballX;
            mLayoutParams.y = floatBallManager.floatballY;
            windowManager.addView(this, mLayoutParams);
            isAdded = true;
        }
    }

    public void detachFromWindow(WindowManager windowManager) {
        if (isAdded) {
            // The view is removed synchronously, so reset can add it again straight away.
            windowManager.removeViewImmediate(this);
            isAdded = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are used because the window itself moves during a drag, which would
        // shift view-relative ones.
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                // The start position is recorded so each move is an offset from the down point and
                // errors do not build up.
                mStartX = mLayoutParams.x;
                mStartY = mLayoutParams.y;
                isMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once isMoved is set, the gesture stays a drag even if the finger comes back.
                // With a 16 px slop, a move of (10, 12) is 15.6 px and still a tap, while (12, 12)
                // is 17 px and starts a drag. Without mCanDrag, every lift counts as a tap.
                if (ballCfg.mCanDrag && (isMoved || Math.hypot(x - mDownX, y - mDownY) > mTouchSlop)) {
                    isMoved = true;
                    // Start plus finger travel: a ball starting at (0, 885) and a finger moving by
                    // (+40, −20) lands at (40, 865).
                    moveTo(mStartX + (int) (x - mDownX), mStartY + (int) (y - mDownY));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!isMoved) {
                    if (isMenuShowing) {
                        floatBallManager.closeMenu();
                    } else {
                        floatBallManager.openMenu();
                    }
                } else if (ballCfg.mCanDelete && y >= floatBallManager.mScreenHeight - ballCfg.mSize) {
                    floatBallManager.hide();
                } else {
                    // Slides to the side edge nearer to the ball's centre.
                    int toX = mLayoutParams.x + ballCfg.mSize / 2 < floatBallManager.mScreenWidth / 2
                            ? 0 : floatBallManager.mScreenWidth - ballCfg.mSize;
                    // The rest position is stored before the slide starts, so a re-add during the
                    // slide already lands at the edge.
                    floatBallManager.floatballX = toX;
                    floatBallManager.floatballY = mLayoutParams.y;
                    // Only x is animated (dy = 0); ScrollRunner calls onMove for each step.
                    mRunner.start(mLayoutParams.x, mLayoutParams.y, toX - mLayoutParams.x, 0);
                }
                break;
        }
        // Every event is consumed, so the whole gesture stays with the ball.
        return true;
    }

    private void moveTo(int x, int y) {
        mLayoutParams.x = x;
        mLayoutParams.y = y;
        // Before the window is added only the params change, and attachToWindow then overwrites x
        // and y from the manager.
        if (isAdded) {
            mWindowManager.updateViewLayout(this, mLayoutParams);
        }
    }

    @Override
    public void onMove(int lastX, int lastY, int currX, int currY) {
        moveTo(currX, currY);
    }

    @Override
    public void onDone() {
    }
}
