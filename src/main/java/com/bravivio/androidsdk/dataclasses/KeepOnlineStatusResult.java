/*
 * Status returned by the online-status call, printable through debugString.
 */
package com.bravivio.androidsdk.dataclasses;

public class KeepOnlineStatusResult extends DebugData {
    public String status;
}
