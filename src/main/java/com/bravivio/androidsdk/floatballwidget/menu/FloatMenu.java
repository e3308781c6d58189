/*
 * FloatMenu is a full-width overlay window that expands an arc menu beside the float ball icon.
 * attachToWindow takes the ball's position from the manager and chooses a side with
 * computeMenuLayout. It then sets gravity and arc with refreshPathMenu, starts expansion through
 * toggle and adds itself to the WindowManager. After mDuration milliseconds it re-adds the ball
 * window. Touch release, cancel or outside events collapse an expanded menu, and the Back key
 * calls the manager's closeMenu. The isAdded flag keeps adds and removes paired, and the item
 * setters pass straight to MenuLayout.
 */
package com.bravivio.androidsdk.floatballwidget.menu;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravivio.androidsdk.R;
import com.bravivio.androidsdk.floatballwidget.FloatBallManager;
import com.bravivio.androidsdk.floatballwidget.FloatBallUtil;
import com.bravivio.androidsdk.floatballwidget.floatball.FloatBallCfg;

public class FloatMenu extends FrameLayout {

    /**
     * Side codes that computeMenuLayout returns and refreshPathMenu reads; computeMenuLayout only
     * ever returns LEFT_CENTER or RIGHT_CENTER.
     */
    public static final int LEFT_CENTER = 1;
    public static final int CENTER = 2;
    public static final int RIGHT_CENTER = 3;

    public static final int MENU_APK = 11;
    public static final int MENU_CHAT = 12;
    public static final int MENU_CREDIT = 13;
    public static final int MENU_ACCOUNT = 14;
    public static final int MENU_SUPPORT = 15;
    public static final int MENU_NOTICE = 16;

    private FloatBallManager floatBallManager;
    private FloatBallCfg ballCfg;

    private WindowManager.LayoutParams mLayoutParams;
    private MenuLayout mMenuLayout;
    private ImageView mIconView;
    /**
     * Side chosen by the last attachToWindow; toggle passes it to switchState.
     */
    private int mPosition;
    /**
     * Screen width taken at construction; used as the window width and to place the window on the
     * right side.
     */
    private int mSize;
    private int mBallSize;

    /**
     * Makes a second attach or detach a no-op, so the view is never added or removed twice.
     */
    private boolean isAdded = false;

    /**
     * Animation length in milliseconds, also the delay before the ball window is re-added.
     */
    private int mDuration = 250;

    /**
     * Passed to the window params and gates the Back key listener; it is true here.
     */
    private boolean mListenBackEvent = true;


    public FloatMenu(Context context, FloatBallManager floatBallManager, FloatBallCfg floatBallCfg) {
        super(context);
        this.floatBallManager = floatBallManager;
        this.ballCfg= floatBallCfg;
        mSize = floatBallManager.mScreenWidth;
        init(context);
    }

    /**
     * Initialization
     *
     * @param context
     */
    private void initLayoutParams(Context context) {
        mLayoutParams = FloatBallUtil.getLayoutParams(context, mListenBackEvent);
    }

    public void removeViewTreeObserver(ViewTreeObserver.OnGlobalLayoutListener listener) {
        // The listener removal method was renamed in API 16, so older devices use the old name.
        if (Build.VERSION.SDK_INT < 16) {
            getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is never consumed; this view only reacts to the end of a gesture.
        boolean consumeEvent = false;
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (mMenuLayout.isExpanded()) {
                    toggle(mDuration);
                }
                break;

        }
        return consumeEvent;
    }


    public void attachToWindow(final WindowManager windowManager) {
        if (!isAdded) {
            mLayoutParams.x = floatBallManager.floatballX;
            mLayoutParams.y = floatBallManager.floatballY - mSize / 2;
            // Overwrites x and y in mLayoutParams with the side-specific position and returns the
            // side.
            mPosition = computeMenuLayout(mLayoutParams);

            refreshPathMenu(mPosition);
            // Runs before addView while the width is still 0, so toggle defers switchState until
            // the first layout pass.
            toggle(mDuration);
            windowManager.addView(this, mLayoutParams);
            // new Handler() binds to the calling thread's Looper, so attachToWindow must run on a
            // Looper thread such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Removing and re-adding the ball after the animation adds its window after
                    // the menu window.
                    floatBallManager.getFloatBall().detachFromWindow(windowManager);
                    floatBallManager.getFloatBall().attachToWindow(windowManager, true);

                }
            }, mDuration);

            isAdded = true;
        }
    }

    public void detachFromWindow(WindowManager windowManager) {
        if (isAdded) {
            // A zero duration switches an expanded menu at once; a collapsed menu hits toggle's
            // guard and nothing happens.
            toggle(0);
            mMenuLayout.setVisibility(GONE);
            // An Activity context removes the window synchronously; any other context uses the
            // ordinary removeView.
            if (getContext() instanceof Activity) {
                windowManager.removeViewImmediate(this);
            } else {
                windowManager.removeView(this);
            }
            isAdded = false;
        }
    }


    private void addMenuLayout(Context context) {
        mMenuLayout = new MenuLayout(context,floatBallManager,ballCfg);
        // Added with plain ViewGroup params, which FrameLayout converts to its own type, so the
        // casts in refreshPathMenu hold.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mMenuLayout, params);
        // Stays invisible until toggle makes it visible.
        mMenuLayout.setVisibility(INVISIBLE);
    }

    private void addControlLayout(Context context) {
        mIconView = new ImageView(context);
        mIconView.setImageDrawable(getResources().getDrawable(R.drawable.widget_float_button_logo));
        // Square icon of mBallSize, so init must read the ball size before this runs.
        LayoutParams params = new LayoutParams(mBallSize, mBallSize);
        addView(mIconView, params);
    }


    private void init(Context context) {
        // Must come first, because the height and width below are written into the params it
        // creates.
        initLayoutParams(context);
        mBallSize = floatBallManager.getBallSize();
        mLayoutParams.height = ballCfg.mSize;
        mLayoutParams.width = mSize;
        addMenuLayout(context);
        addControlLayout(context);
        if (mListenBackEvent) {
            // Back key down is consumed and handed to the manager; key up and other keys pass
            // through.
            setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN &&
                            keyCode == KeyEvent.KEYCODE_BACK) {
                        floatBallManager.closeMenu();
                        return true;
                    }
                    return false;
                }
            });
            // Without touch-mode focus the view would not receive key events, so the listener
            // would never fire.
            setFocusableInTouchMode(true);
        }
    }

    public void setChatItemVisibility(boolean visibility) {
        mMenuLayout.setChatItemVisibility(visibility);
    }

    public void setChatItemRedDot(boolean visibility) {
        mMenuLayout.setChatItemRedDot(visibility);
    }

    public void setSupportItemVisibility(boolean visibility) {
        mMenuLayout.setSupportItemVisibility(visibility);
    }

    public void setAccountItemVisibility(boolean visibility) {
        mMenuLayout.setAccountItemVisibility(visibility);
    }

    public void setCreditItemVisibility(boolean visibility) {
        mMenuLayout.setCreditItemVisibility(visibility);
    }

    public void setAPKItemVisibility(boolean visibility) {
        mMenuLayout.setAPKItemVisibility(visibility);
    }

    public void setNoticeItemVisibility(boolean visibility) {
        mMenuLayout.setNoticeItemVisibility(visibility);
    }

    /**
     * Set the red dot when have notices
     * @param visibility
     */

    public void setNoticeItemRedDot(boolean visibility) {
        mMenuLayout.setNoticeItemRedDot(visibility);
    }

    public void closeMenu() {
        // Collapses with animation only when expanded, so calling it on a closed menu does
        // nothing.
        if (mMenuLayout.isExpanded()) {
            toggle(mDuration);
        }
    }

    public void remove() {
        // Resets the manager and marks the menu collapsed with no animation and no window change.
        floatBallManager.reset();
        mMenuLayout.setExpand(false);
    }


    private void toggle(final int durationMillis) {
        // A zero-duration call on a collapsed menu is dropped, so detachFromWindow cannot open it.
        if (!mMenuLayout.isExpanded() && durationMillis <= 0) {
            return;
        }
        mMenuLayout.setVisibility(VISIBLE);
        if (getWidth() == 0) {

            // Not laid out yet, so the switch waits for the first global layout and the listener
            // then removes itself to fire only once.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    mMenuLayout.switchState(mPosition, durationMillis);
                    removeViewTreeObserver(this);
                }
            });
        } else {
            mMenuLayout.switchState(mPosition, durationMillis);
        }
    }

    public void refreshPathMenu(int position) {
        LayoutParams childParams = (LayoutParams) mMenuLayout.getLayoutParams();
        LayoutParams params = (LayoutParams) mIconView.getLayoutParams();
        // Icon and menu get the same gravity. Side arcs span 180 degrees (270 to 450, or 90 to
        // 270), and CENTER spans 360. Any other value keeps the old gravity and arc.
        switch (position) {
            case LEFT_CENTER:
                params.gravity = Gravity.LEFT | Gravity.CENTER;
                childParams.gravity = Gravity.LEFT | Gravity.CENTER;
                mMenuLayout.setArc(270 , 450 , position);
                break;
            case CENTER:
                params.gravity = Gravity.CENTER;
                childParams.gravity = Gravity.CENTER;
                mMenuLayout.setArc(0, 360 , position);
                break;
            case RIGHT_CENTER:
                params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                childParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                mMenuLayout.setArc(90 , 270 ,position);
                break;
        }
        mIconView.setLayoutParams(params);
        mMenuLayout.setLayoutParams(childParams);

    }

    /**
     * Example: screenWidth 1080 gives thresholds 360 and 720. With mBallSize 100, floatballY 600
     * and ballCfg.mSize 300, ballCenterY is 650. ballLeft 300 gives LEFT_CENTER with x 0 and y
     * 500. ballLeft 800 gives RIGHT_CENTER with x = 1080 - mSize. ballLeft 500 gives RIGHT_CENTER
     * with x 500 and y 650.
     */
    public int computeMenuLayout(WindowManager.LayoutParams layoutParams) {
        int x, y, position;
        int halfBallSize = mBallSize / 2;
        int screenWidth = floatBallManager.mScreenWidth;
        int ballCenterY = floatBallManager.floatballY + halfBallSize;
        int ballLeft = floatBallManager.floatballX;

        if (ballLeft <= screenWidth/3) {
            x = 0 ;
            y = ballCenterY - ballCfg.mSize / 2;
            position = LEFT_CENTER;

        } else if (ballLeft >= screenWidth*2/3) {
            x = screenWidth - mSize ;

            y = ballCenterY - ballCfg.mSize / 2;
            position = RIGHT_CENTER;
        }  else {
            x = ballLeft;
            y = ballCenterY;
            position = RIGHT_CENTER;
        }


        layoutParams.x = x;
        layoutParams.y = y;

        return position;
    }



}
