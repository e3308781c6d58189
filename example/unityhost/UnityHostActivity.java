package unityhost;

import android.app.Activity;
import android.os.Bundle;

import com.velvalix.androidjggbridge.JGGBridge;

/**
 * Stands in for the Unity player activity: the part of the host that calls the bridge.
 */
public class UnityHostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JGGBridge.setActivity(this);
        JGGBridge.init("demo-game", "demo-attribution");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        JGGBridge.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        JGGBridge.onDetachedFromWindow();
    }
}
