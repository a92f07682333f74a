/*
 * Wraps a BillingProcessor for one monthly subscription product and forwards its four billing
 * events to optional callbacks set through setters. `initialize` must run first: it builds the
 * processor and starts a background poll. A false result from that poll is reported through the
 * same error path as processor errors, as a SubscriptionEndedException with code 0. `subscribe`,
 * `handleActivityResult` and `onDestroy` do nothing until the processor reports it is initialized.
 */
package com.elranix.simplevpn.features.billing;

import android.app.Activity;
import android.arch.core.util.Function;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class BillingUtil implements BillingProcessor.IBillingHandler {
    private static final String LOG = "Billing method";

    private BillingProcessor mBillingProcessor;
    private Activity mTargetActivity;

    /**
     * Each callback may be null, and the matching override then skips it; the setters can replace
     * them at any time.
     */
    private Function<Void, Void> onBillingInitialized;
    private Function<Throwable, Void> onBillingError;
    private Function<TransactionDetails, Void> onProductPurchased;
    private Function<Void, Void> onPurchaseHistoryRestored;

    public BillingUtil(Activity targetActivity) {
        this.mTargetActivity = targetActivity;
    }

    public void initialize() {
        mBillingProcessor = new BillingProcessor(mTargetActivity,
                "YOUR_LICENSE_KEY",
                "YOUR_MERCHANT_ID",
                this);

        Log.i(LOG, "initialize");
        // The poll runs its blocking loop on an io thread and delivers results on the main thread,
        // so the consumer below and the error callback it reaches run there. A true status
        // produces no callback.
        BillingCheckerObserver.getSubscriptionObserver(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean status) throws Exception {
                        if (!status) {
                            BillingUtil.this.onBillingError(0, new SubscriptionEndedException("User has no subscription"));
                        }
                    }
                });
    }

    public boolean loadOwnedPurchases() {
        return mBillingProcessor.loadOwnedPurchasesFromGoogle();
    }

    public void subscribe() {
        // Starts the purchase flow only when the processor is ready, the billing service exists on
        // the device and subscription updates are supported; otherwise the call does nothing and
        // reports nothing.
        if (isInitialized() && BillingProcessor.isIabServiceAvailable(mTargetActivity)) {
            if (mBillingProcessor.isSubscriptionUpdateSupported()) {
                mBillingProcessor.subscribe(mTargetActivity, "monthly_subscriptions");
            }
        }
    }

    public boolean isSubscribed() {
        boolean status;
        // Example: the processor reports subscribed, a fresh load from Google succeeds and
        // autoRenewing is false, so the result is false. If that load fails, the processor's
        // subscribed flag alone decides.
        status = isInitialized() && mBillingProcessor.isSubscribed("monthly_subscriptions");

        if (mBillingProcessor.loadOwnedPurchasesFromGoogle()) {
            status = status && getTransactionDetails().purchaseInfo.purchaseData.autoRenewing;
        }

        Log.i("Billing", "Is subscribed = " + status);
        return status;
    }

    public TransactionDetails getTransactionDetails() {
        return mBillingProcessor.getSubscriptionTransactionDetails("monthly_subscriptions");
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (isInitialized()) {
            mBillingProcessor.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy() {
        if (isInitialized()) {
            mBillingProcessor.release();
        }
    }

    private boolean isInitialized() {
        // The null check covers calls made before initialize has built the processor.
        boolean status = mBillingProcessor != null && mBillingProcessor.isInitialized();
        Log.i("Billing", "Is initialized = " + status);
        return status;
    }

    //====================================================================================
    //          overrides
    //====================================================================================

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        Log.i(LOG, "onProductPurchased");
        if (onProductPurchased != null) this.onProductPurchased.apply(details);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.i(LOG, "onPurchaseHistoryRestored");
        if (onPurchaseHistoryRestored != null) this.onPurchaseHistoryRestored.apply(null);
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        Log.i(LOG, "onBillingError");
        // Both processor errors and the poll's ended-subscription signal arrive here; the callback
        // receives only the Throwable, not the error code.
        if (onBillingError != null) this.onBillingError.apply(error);
    }

    @Override
    public void onBillingInitialized() {
        Log.i(LOG, "onBillingInitialized");
        if (onBillingInitialized != null) this.onBillingInitialized.apply(null);
    }

    //====================================================================================
    //          Setters
    //====================================================================================

    public void setOnBillingInitialized(Function<Void, Void> onBillingInitialized) {
        this.onBillingInitialized = onBillingInitialized;
    }

    public void setOnBillingError(Function<Throwable, Void> onBillingError) {
        this.onBillingError = onBillingError;
    }

    public void setOnProductPurchased(Function<TransactionDetails, Void> onProductPurchased) {
        this.onProductPurchased = onProductPurchased;
    }

    public void setOnPurchaseHistoryRestored(Function<Void, Void> onPurchaseHistoryRestored) {
        this.onPurchaseHistoryRestored = onPurchaseHistoryRestored;
    }
}
