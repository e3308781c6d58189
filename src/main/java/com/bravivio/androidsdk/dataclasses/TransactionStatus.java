/*
 * A transaction ID with its status, as verification reports it.
 */
package com.bravivio.androidsdk.dataclasses;

public class TransactionStatus {
    public String transactionId;
    public String status;
}
