/*
 * Static facade that turns JGGSDK calls into plain methods with string results. Each asynchronous
 * SDK result or JGGError is serialized to JSON with Gson and passed to an IJGGBridgeCallback.
 * setActivity must run before init and the other calls, since each SDK call except verifyPurchase
 * takes the stored activity. init always selects the production environment and sets the flag that
 * the float-ball show and hide calls check.
 */
package com.velvalix.androidjggbridge;

import android.app.Activity;

import com.google.gson.Gson;
import com.bravivio.androidsdk.Environment;
import com.bravivio.androidsdk.JGGSDK;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.PaymentItem;
import com.bravivio.androidsdk.dataclasses.PurchaseRequest;
import com.bravivio.androidsdk.dataclasses.PurchaseResult;
import com.bravivio.androidsdk.dataclasses.Session;
import com.bravivio.androidsdk.dataclasses.TransactionStatus;
import com.bravivio.androidsdk.networking.results.JGGError;

public final class JGGBridge {
    private JGGBridge() {
    }

    /**
     * Shared by every call; null until setActivity, and each call uses whatever is stored at that
     * moment.
     */
    private static Activity currentActivity;
    private static boolean initialized;

    public static void setActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Ignored until init has run, so window attach and detach events before then do not reach the
     * SDK.
     */
    public static void onAttachedToWindow() {
        if (!initialized){
            return;
        }
        JGGSDK.showFloatBallFromAttach();
    }

    public static void onDetachedFromWindow() {
        if (!initialized){
            return;
        }
        JGGSDK.hideFloatBallFromAttach();
    }

    public static void init(String gameId, String attributionId) {
        JGGSDK.init(gameId, attributionId, Environment.PRODUCTION, currentActivity);
        // Set only after JGGSDK.init returns, so if init throws the flag stays false.
        initialized = true;
    }

    public static void login(final IJGGBridgeCallback callback) {
        JGGSDK.login(new ResultListener<Session>() {
            @Override
            public void callback(Session session) {
                Gson gson = new Gson();
                // The session object's fields become the JSON text sent to onSuccess.
                callback.onSuccess(gson.toJson(session));
            }
        }, new ResultListener<JGGError>() {
            @Override
            public void callback(JGGError error) {
                Gson gson = new Gson();
                // Errors reach the caller as JSON too, through onFailure rather than an exception.
                callback.onFailure(gson.toJson(error));
            }
        }, currentActivity);
    }

    public static void logout() {
        JGGSDK.logout(currentActivity);
    }

    public static void showCustomerSupport() {
        JGGSDK.showCustomerSupport(currentActivity);
    }

    public static void makePurchase(String productId, String productName, int price, String productDesc, String productThumbnailUrl, String callbackUrl, final IJGGBridgeCallback callback) {
        PurchaseRequest purchaseRequest = new PurchaseRequest();
        purchaseRequest.callbackUrl = callbackUrl;
        // The request carries exactly this one PaymentItem, built from the caller's product fields
        // and added to its products list.
        PaymentItem paymentItem = new PaymentItem(productId, productName, price, 1, productDesc, productThumbnailUrl);
        purchaseRequest.products.add(paymentItem);
        JGGSDK.makePurchase(purchaseRequest, new ResultListener<PurchaseResult>() {
            @Override
            public void callback(PurchaseResult purchaseResult) {
                Gson gson = new Gson();
                callback.onSuccess(gson.toJson(purchaseResult));
            }
        }, new ResultListener<JGGError>() {
            @Override
            public void callback(JGGError error) {
                Gson gson = new Gson();
                callback.onFailure(gson.toJson(error));
            }
        }, currentActivity);
    }

    /**
     * Unlike the other calls, no activity is passed to the SDK here.
     */
    public static void verifyPurchase(String transactionId, final IJGGBridgeCallback callback) {
        JGGSDK.verifyPurchase(transactionId, new ResultListener<TransactionStatus>() {
            @Override
            public void callback(TransactionStatus transactionStatus) {
                Gson gson = new Gson();
                callback.onSuccess(gson.toJson(transactionStatus));
            }
        }, new ResultListener<JGGError>() {
            @Override
            public void callback(JGGError error) {
                Gson gson = new Gson();
                callback.onFailure(gson.toJson(error));
            }
        });
    }
}
