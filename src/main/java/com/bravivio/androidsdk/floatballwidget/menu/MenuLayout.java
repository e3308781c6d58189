/*
 * A full-screen menu container holding two inflated copies of the same item panel, one for each
 * screen edge. It shows exactly one of them, chosen by the quarter that `mFromDegrees` falls in,
 * and slides it horizontally. `switchState` flips the expanded flag and starts a `ScrollRunner`, a
 * linear `Scroller` that reposts itself. On each frame the runner calls `onMove`, which lays the
 * panel out at the current X, and `onDone` ends the slide. Item clicks are forwarded to
 * `FloatBallManager` with a `FloatMenu` code. Chat visibility and both red-dot flags are saved
 * through `SPUtils`, so they survive a restart.
 */
package com.bravivio.androidsdk.floatballwidget.menu;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravivio.androidsdk.R;
import com.bravivio.androidsdk.floatballwidget.FloatBallManager;
import com.bravivio.androidsdk.floatballwidget.floatball.FloatBallCfg;
import com.bravivio.androidsdk.floatballwidget.runner.ICarrier;
import com.bravivio.androidsdk.floatballwidget.runner.ScrollRunner;
import com.bravivio.androidsdk.floatballwidget.utils.SPUtils;

/**
 * 浮球菜单容器
 *
 */
public class MenuLayout extends ViewGroup implements ICarrier {
    /**
     * Flipped by `switchState` before the slide starts, so during the animation it already holds
     * the target state; `onDone` reads it to decide whether to remove the parent menu.
     */
    private boolean mExpanded = false; // 展开
    /**
     * While true, both `requestLayout` and `onLayout` do nothing, so only the runner's `onMove`
     * callbacks position the panel.
     */
    private boolean isMoving = false;  //是否正在移动
    private int position = FloatMenu.LEFT_CENTER;// 采用什么方位
    private int centerX = 0; // 圆心
    private int centerY = 0;

    /**
     * Its only role in placement is through `isLeft`; `mToDegrees` is used just in `setArc`'s
     * unchanged-arc check.
     */
    private float mFromDegrees; // 开始角度
    private float mToDegrees; // 结束角度
    /**
     * Measured width of the left panel, taken in `switchState`; it sets how far the slide travels.
     */
    private int mSlideDistance;
    private ScrollRunner mRunner; // 滚动模拟器 伪动画

    //左右两侧的菜单视图
    private View floatLeftView;
    private View floatRightView;

    private FloatBallManager mFloatBallManager;

    // 屏幕宽
    private int screenWidth;
    // 屏幕高
    private int screenHeight;

    private FloatBallCfg floatBallCfg;

    public MenuLayout(Context context, FloatBallManager floatBallManager, FloatBallCfg floatBallCfg) {
        this(context, floatBallManager, floatBallCfg, null);
    }

    public MenuLayout(Context context, FloatBallManager floatBallManager, FloatBallCfg floatBallCfg, AttributeSet attrs) {
        super(context, attrs);
        this.mFloatBallManager = floatBallManager;
        this.floatBallCfg = floatBallCfg;
        // Copied once at construction; `onLayout` instead reads `mScreenWidth` from the manager
        // each time.
        screenWidth = floatBallManager.mScreenWidth;
        screenHeight = floatBallManager.mScreenHeight;
        mRunner = new ScrollRunner(this);
        // 打开 让系统控制 child 的顺序
        setChildrenDrawingOrderEnabled(true);

        // Inflated with `attachToRoot` set to false and then added explicitly with wrap-content
        // params, so each panel becomes a direct child measured at its natural size.
        floatLeftView = LayoutInflater.from(context).inflate(R.layout.view_float_left, this, false);
        addView(floatLeftView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        floatRightView = LayoutInflater.from(context).inflate(R.layout.view_float_right, this, false);
        addView(floatRightView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setItemClickAction();
    }

    private void setItemClickAction() {
        //扇形点击事件
        floatLeftView.findViewById(R.id.apk_item).setOnClickListener(v -> {
            mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_APK);
        });
        floatRightView.findViewById(R.id.apk_item).setOnClickListener(v -> {
            mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_APK);
        });
        floatLeftView.findViewById(R.id.chat_item).setOnClickListener(v -> {
            mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_CHAT);
        });
        floatRightView.findViewById(R.id.chat_item).setOnClickListener(v -> {
            mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_CHAT);
        });
        // If chat visibility was never saved, it falls back to the config flag; the stored value
        // is cast to `Boolean`.
        int isShowValue = (Boolean) SPUtils.get(getContext(), SP_IS_SHOW_CHAT, floatBallCfg.mIsShowChat) ? View.VISIBLE : View.GONE;
        floatLeftView.findViewById(R.id.chat_item).setVisibility(isShowValue);
        floatRightView.findViewById(R.id.chat_item).setVisibility(isShowValue);
        // The chat red dot also defaults to `mIsShowChat`, and `setChatItemRedDot` writes the
        // result back to preferences during construction.
        setChatItemRedDot((Boolean) SPUtils.get(getContext(), SP_IS_SHOW_CHAT_RED, floatBallCfg.mIsShowChat));

        floatLeftView.findViewById(R.id.credit_item).setOnClickListener(v -> {
            mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_CREDIT);
        });
        floatRightView.findViewById(R.id.credit_item).setOnClickListener(v -> {
            mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_CREDIT);
        });
        floatLeftView.findViewById(R.id.account_item).setOnClickListener(v -> {
            mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_ACCOUNT);
        });
        floatRightView.findViewById(R.id.account_item).setOnClickListener(v -> {
            mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_ACCOUNT);
        });
        floatLeftView.findViewById(R.id.support_item).setOnClickListener(v -> {
            mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_SUPPORT);
        });
        floatRightView.findViewById(R.id.support_item).setOnClickListener(v -> {
            mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_SUPPORT);
        });
        setNoticeItemRedDot((Boolean) SPUtils.get(getContext(), SP_IS_SHOW_NOTICE_RED, false));
        floatLeftView.findViewById(R.id.notice_item).setOnClickListener(v -> {
            mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_NOTICE);
        });
        floatRightView.findViewById(R.id.notice_item).setOnClickListener(v -> {
            mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_NOTICE);
        });
    }

    /**
     * Only the three listed positions change the centre; any other value leaves the previous
     * `centerX` and `centerY` in place.
     */
    public void computeCenterXY(int position) {
        switch (position) {
            // 左侧居中
            case FloatMenu.LEFT_CENTER:
                centerX = 0;
                centerY = screenHeight / 2;
                break;

            // 右侧居中
            case FloatMenu.RIGHT_CENTER:
                centerX = screenWidth;
                centerY = screenHeight / 2;
                break;

            // 中间
            case FloatMenu.CENTER:
                centerX = screenWidth / 2;
                centerY = screenHeight / 2;
                break;
        }
    }

    private static final String SP_IS_SHOW_CHAT = "isShowChat";
    public static final String SP_IS_SHOW_CHAT_RED = "isShowChatRed";
    public static final String SP_IS_SHOW_NOTICE_RED = "isShowNoticeRed";

    /**
     * 计算某个child的位置
     *
     * @param offsetX 水平偏移
     */
    private Rect computeChildFrame(int x, int y, int offsetX) {
        Rect rect = new Rect();

        // On the left side the right-hand panel is shown, and its right edge sits at `offsetX`.
        // With a width of 300, offset 0 gives -300 to 0, fully off-screen, while offset 300 gives
        // 0 to 300, fully visible. Vertically the panel is centred on `y`: with height 400 and `y`
        // 960, the panel runs from 760 to 1160.
        if (isLeft()) {
            floatRightView.setVisibility(VISIBLE);
            floatLeftView.setVisibility(GONE);

            int width = floatRightView.getMeasuredWidth();
            int height = floatRightView.getMeasuredHeight() / 2;
            rect.left = offsetX - width;
            rect.top = y - height;
            rect.right = offsetX;
            rect.bottom = y + height;
        } else {
            floatRightView.setVisibility(GONE);
            floatLeftView.setVisibility(VISIBLE);
            int width = floatLeftView.getMeasuredWidth();
            int height = floatLeftView.getMeasuredHeight() / 2;
            // On the right side, offset 0 places the panel flush against the right edge. With
            // width 300 and an offset of 300, the left edge becomes `screenWidth`, so the panel is
            // entirely off-screen.
            rect.left = screenWidth - width + offsetX;
            rect.top = y - height;
            rect.right = screenWidth + offsetX;
            rect.bottom = y + height;
        }

        return rect;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();

        //不限制
        int childMSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(childMSpec, childMSpec);
        }

        //占据整个屏幕
        setMeasuredDimension(screenWidth, screenHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Returning here keeps a layout pass from snapping the panel back to a rest position in
        // the middle of a slide.
        if (isMoving) {
            return;
        }

        computeCenterXY(position);

        // At rest, a collapsed left panel uses offset 0 and is hidden past the left edge. A
        // collapsed right panel uses `screenWidth` and is pushed a full screen width beyond the
        // right edge. When expanded, the offset is the panel width on the left and 0 on the right,
        // which fully reveals the panel in both cases.
        int offsetX = isLeft() ? 0 : mFloatBallManager.mScreenWidth;

        if (isExpanded()) {
            int offset = isLeft() ? floatLeftView.getMeasuredWidth() : 0;
            layoutItem(offset);
        } else {
            layoutItem(offsetX);
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // On the right side the children are traversed in reverse, so the drawing order and
        // `layoutItem` both mirror the left case.
        if (!isLeft()) {
            return childCount - i - 1;
        } else {
            return i;
        }
    }

    private boolean isLeft() {
        // Integer division puts the start angle into quarters: 0–89 gives 0 and 270–359 gives 3,
        // which both count as left. For example, 90 gives 1 and 180 gives 2, which count as right.
        int quarter = (int) (mFromDegrees / 90);

        return quarter == 0 || quarter == 3;
    }

    private void layoutItem(int offsetX) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            int order = getChildDrawingOrder(count, i);// 获得绘制顺序
            // The frame depends only on the side and the offset, never on the child, so every
            // child gets the same rectangle; the call also sets which panel is `VISIBLE` and which
            // is `GONE`.
            Rect rect = computeChildFrame(centerX, centerY, offsetX);
            View child = getChildAt(order);
            child.layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    @Override
    public void requestLayout() {
        // The visibility changes in `computeChildFrame` would otherwise request a new layout on
        // every animation frame.
        if (!isMoving) {
            super.requestLayout();
        }
    }

    /**
     * 改变状态
     *
     * @param position 方位
     * @param time     动画时间
     */
    public void switchState(int position, int time) {
        this.position = position;
        mExpanded = !mExpanded;

        isMoving = true;
        int fromX = 0;
        int toX = 0;

        // A spec of 0 is `UNSPECIFIED` with size 0, so the panel reports its natural width even
        // before it has ever been laid out.
        floatLeftView.measure(0, 0);
        mSlideDistance = floatLeftView.getMeasuredWidth();

        // The runner receives a start and a delta. On the left, expanding runs from 0 by
        // +distance, up to the distance, and collapsing runs from the distance by −distance, back
        // to 0. These values match the rest offsets that `onLayout` uses.
        if (isLeft()) {
            fromX = !mExpanded ? mSlideDistance : 0;
            toX = mExpanded ? mSlideDistance : -mSlideDistance;
            // 收起的时候 坐标值从 mSlideDistance 到 0
            // 展开的时候 坐标值从 0 到 mSlideDistance
            mRunner.start(fromX, 0, toX, 0, time);
        } else {
            // On the right, expanding runs from the distance by −distance, to 0 and flush with the
            // edge, while collapsing runs from 0 by +distance, sliding off to the right.
            fromX = mExpanded ? mSlideDistance : 0;
            toX = mExpanded ? -mSlideDistance : mSlideDistance;
            // 收起的时候 坐标值从 0 到 mSlideDistance
            // 展开的时候 坐标值从 mSlideDistance 到 0

            mRunner.start(fromX, 0, toX, 0, time);
        }
    }

    @Override
    public void onMove(int lastX, int lastY, int currX, int currY) {
        // Only the X value is used; it becomes the panel offset for this frame.
        layoutItem(currX);
    }

    @Override
    public void onDone() {
        isMoving = false;
        // After a collapse finishes, the parent must be a `FloatMenu`, because it is cast and told
        // to remove itself.
        if (!mExpanded) {
            ((FloatMenu) getParent()).remove();
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setArc(float from, float to, int position) {
        this.position = position;

        // `position` is stored even when the arc is unchanged, but the centre is recomputed and a
        // layout requested only when either angle differs.
        if (mFromDegrees == from && mToDegrees == to)
            return;

        mFromDegrees = from;
        mToDegrees = to;

        computeCenterXY(position);
        requestLayout();
    }

    public void setChatItemVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        floatLeftView.findViewById(R.id.chat_item).setVisibility(visibility);
        floatRightView.findViewById(R.id.chat_item).setVisibility(visibility);
        // Saving the flag here means the constructor restores this state the next time the menu is
        // built.
        SPUtils.put(getContext(), SP_IS_SHOW_CHAT, isVisible);
    }

    public void setChatItemRedDot(boolean isRedVisible) {
        int visibility = isRedVisible ? View.VISIBLE : View.GONE;
        floatLeftView.findViewById(R.id.chat_red_dot).setVisibility(visibility);
        floatRightView.findViewById(R.id.chat_red_dot).setVisibility(visibility);
        SPUtils.put(getContext(), SP_IS_SHOW_CHAT_RED, isRedVisible);
    }

    /**
     * Unlike chat, this visibility is not saved and resets with each new instance.
     */
    public void setSupportItemVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        floatLeftView.findViewById(R.id.support_item).setVisibility(visibility);
        floatRightView.findViewById(R.id.support_item).setVisibility(visibility);
    }

    public void setAccountItemVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        floatLeftView.findViewById(R.id.account_item).setVisibility(visibility);
        floatRightView.findViewById(R.id.account_item).setVisibility(visibility);
    }

    public void setCreditItemVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        floatLeftView.findViewById(R.id.credit_item).setVisibility(visibility);
        floatRightView.findViewById(R.id.credit_item).setVisibility(visibility);
    }

    public void setAPKItemVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        floatLeftView.findViewById(R.id.apk_item).setVisibility(visibility);
        floatRightView.findViewById(R.id.apk_item).setVisibility(visibility);
    }

    public void setNoticeItemVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        floatLeftView.findViewById(R.id.notice_item).setVisibility(visibility);
        floatRightView.findViewById(R.id.notice_item).setVisibility(visibility);
    }

    public void setNoticeItemRedDot(boolean isRedVisible) {
        int visibility = isRedVisible ? View.VISIBLE : View.GONE;
        floatLeftView.findViewById(R.id.notice_red_dot).setVisibility(visibility);
        floatRightView.findViewById(R.id.notice_red_dot).setVisibility(visibility);
        SPUtils.put(getContext(), SP_IS_SHOW_NOTICE_RED, isRedVisible);
    }

    public void setExpand(boolean expand) {
        // This only sets the flag, with no animation or layout request; the change shows on the
        // next layout pass.
        mExpanded = expand;
    }
}
