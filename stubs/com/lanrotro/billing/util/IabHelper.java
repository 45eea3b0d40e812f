// Stand-in for the in-app billing helper (com.lanrotro.billing.util.IabHelper). There is no store here and it
// answers unpaid: setup succeeds, the inventory owns nothing, a purchase flow ends cancelled with no Purchase,
// and consuming fails (nothing is owned).
// paidPurchaseForTests is the only way to "pay": it stays null in the app and ONLY TEST CODE MAY SET IT. When a
// test sets it, a purchase flow counts that Purchase as bought and sends its item type, data and signature to
// the chat server for checking (Connection_service.unblockAccount); the server's answer comes back as
// PacketDecoder.INTENT_UNBLOCK_ACCOUNT, and only then does SearchActivity hand it to the purchase listener.
package com.lanrotro.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanrotro.trichat.TriChat;

public class IabHelper {

    /** Tests only: the purchase a purchase flow counts as bought. Null (unpaid) in the app. */
    public static Purchase paidPurchaseForTests = null;

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public boolean mAsyncInProgress = false;
    private final Context mContext;
    private boolean mDisposed = false;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        flagEndAsync();
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory());
    }

    // No purchase screen exists: its result (cancelled, or OK when a test paid) arrives on the next main-loop turn.
    public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        Log.d("DEBUG", "IabHelper launchPurchaseFlow " + sku + " payload " + extraData);
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        final int resultCode = paidPurchaseForTests != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                handleActivityResult(requestCode, resultCode, null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mDisposed || requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        Purchase purchase = paidPurchaseForTests;
        if (resultCode != Activity.RESULT_OK || purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            Log.d("DEBUG", "IabHelper: purchase sent to the server for checking");
            ((TriChat) mContext).myService.unblockAccount(purchase.mItemType, purchase.mOriginalJson, purchase.mSignature);
        }
        return true;
    }

    // Only an owned purchase (the one a test paid) can be consumed.
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        boolean owned = paidPurchaseForTests != null && paidPurchaseForTests.mOriginalJson.equals(purchase.mOriginalJson);
        if (owned) {
            paidPurchaseForTests = null;
        }
        flagEndAsync();
        listener.onConsumeFinished(purchase, owned
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
    }

    public void disposeWhenFinished() {
        mDisposed = true;
        mPurchaseListener = null;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation is in progress.");
        }
        mAsyncInProgress = true;
    }

    private void flagEndAsync() {
        mAsyncInProgress = false;
    }
}
