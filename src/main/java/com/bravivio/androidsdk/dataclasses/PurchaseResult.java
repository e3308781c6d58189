/*
 * Purchase outcome as callbacks report it: success flag, transaction, status, message.
 */
package com.bravivio.androidsdk.dataclasses;

public class PurchaseResult {
    public boolean success;
    public String transactionId;
    public String status;
    public String message;
}
