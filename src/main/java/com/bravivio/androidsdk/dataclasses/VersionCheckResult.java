/*
 * Whether an update is required, and its URL; loggable through debugString.
 */
package com.bravivio.androidsdk.dataclasses;

public class VersionCheckResult extends DebugData {
    public boolean requireUpdate;
    public String updateUrl;
}
