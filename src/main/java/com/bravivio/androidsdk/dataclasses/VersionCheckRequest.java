package com.bravivio.androidsdk.dataclasses;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bravivio.androidsdk.BuildConfig;

/**
 * What the server needs to decide whether this SDK and app must be updated.
 */
public class VersionCheckRequest {
    public String sdkVersion = BuildConfig.AARVERSION;
    public String packageName;
    public String appVersion;

    public VersionCheckRequest(Context context) {
        packageName = context.getPackageName();
        try {
            appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = null;
        }
    }
}
