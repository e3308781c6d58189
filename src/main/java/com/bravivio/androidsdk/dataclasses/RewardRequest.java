/*
 * Transaction ID and token pair sent to confirm a reward.
 */
package com.bravivio.androidsdk.dataclasses;

public class RewardRequest {
    public String transactionId;
    public String token;
}
