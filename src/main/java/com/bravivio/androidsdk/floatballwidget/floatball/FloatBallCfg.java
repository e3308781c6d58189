package com.bravivio.androidsdk.floatballwidget.floatball;

public class FloatBallCfg {
    public int mSize;
    public boolean mCanDrag;
    public boolean mCanDelete;
    public Gravity mGravity;
    /**
     * The chat item's visibility until a config or a stored flag says otherwise.
     */
    public boolean mIsShowChat;

    public FloatBallCfg(int size, boolean canDrag, boolean canDelete, Gravity gravity) {
        mSize = size;
        mCanDrag = canDrag;
        mCanDelete = canDelete;
        mGravity = gravity;
    }

    public enum Gravity {
        LEFT_CENTER
    }
}
