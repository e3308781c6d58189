/*
 * Transaction ID and status of a newly created transaction, loggable.
 */
package com.bravivio.androidsdk.dataclasses;

public class CreateTransactionResult extends DebugData {
    public String transactionId;
    public String status;
}
