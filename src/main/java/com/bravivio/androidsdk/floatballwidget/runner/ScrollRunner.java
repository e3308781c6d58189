package com.bravivio.androidsdk.floatballwidget.runner;

import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

/**
 * 滚动模拟器
 *
 */
public class ScrollRunner implements Runnable {
    private Scroller mScroller;
    private ICarrier mCarrier;
    /**
     * A start call with an explicit duration replaces this value for later calls that give none.
     */
    private int mDuration = 250;
    private int lastX;
    private int lastY;

    public ScrollRunner(ICarrier carrier) {
        this.mCarrier = carrier;
        this.mScroller = new Scroller(carrier.getContext(), new LinearInterpolator());
    }

    /**
     * 开始
     *
     * @param dx 在原点加减
     * @param dy 在原点加减
     */
    public void start(int dx, int dy) {
        start(dx, dy, mDuration);
    }

    /**
     * 开始
     *
     * @param dx
     * @param dy
     * @param duration 持续时间
     */
    public void start(int dx, int dy, int duration) {
        // Starting at the origin makes dx and dy the end coordinates.
        start(0, 0, dx, dy, duration);
    }

    /**
     * 开始
     *
     * @param startX 开始的X坐标
     * @param startY
     * @param dx     增量
     * @param dy
     */
    public void start(int startX, int startY, int dx, int dy) {
        start(startX, startY, dx, dy, mDuration);
    }

    /**
     * 开始
     *
     * @param startX   开始的X坐标
     * @param startY
     * @param dx
     * @param dy
     * @param duration
     */
    public void start(int startX, int startY, int dx, int dy, int duration) {
        mDuration = duration;
        mScroller.startScroll(startX, startY, dx, dy, mDuration);
        // Dropping pending runs keeps a single frame chain, so a restart replaces the current
        // slide instead of running two.
        mCarrier.removeCallbacks(this);
        mCarrier.post(this);
        this.lastX = startX;
        this.lastY = startY;
    }

    /**
     * 是否在滚动
     */
    public boolean isRunning() {
        return !mScroller.isFinished();
    }

    @Override
    public void run() {

        // This still returns true on the call that reaches the end, so onMove receives the final
        // position and onDone follows on the next run.
        boolean more = mScroller.computeScrollOffset();

        if (more) {
            int newX = mScroller.getCurrX();
            int newY = mScroller.getCurrY();

            //回调上一次坐标和当前坐标，然后记录当前坐标
            mCarrier.onMove(lastX, lastY, newX, newY);
            mCarrier.post(this);
            lastX = newX;
            lastY = newY;

        } else {
            mCarrier.removeCallbacks(this);
            mCarrier.onDone();
        }
    }
}
