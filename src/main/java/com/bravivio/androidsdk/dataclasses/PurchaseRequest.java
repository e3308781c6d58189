/*
 * Callback URL plus product list, which starts empty instead of null.
 */
package com.bravivio.androidsdk.dataclasses;

import java.util.ArrayList;
import java.util.List;

public class PurchaseRequest {
    public String callbackUrl;
    public List<PaymentItem> products = new ArrayList<>();
}
