package com.bravivio.androidsdk.floatballwidget.runner;

import android.content.Context;

/**
 * What ScrollRunner moves: it posts its frames to the carrier and reports each position.
 */
public interface ICarrier {
    Context getContext();

    boolean post(Runnable action);

    boolean removeCallbacks(Runnable action);

    void onMove(int lastX, int lastY, int currX, int currY);

    void onDone();
}
