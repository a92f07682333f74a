/*
 * Polls billing state until the subscriber cancels, on whichever thread subscribes. It retries
 * loading owned purchases every second until a load succeeds, emits whether the user is
 * subscribed, then pauses ten seconds and repeats. Values the consumer has not taken yet are
 * buffered.
 */
package com.elranix.simplevpn.features.billing;

import android.util.Log;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

public class BillingCheckerObserver {
    private static final String LOG = "BillingCheckerObserver";

    public static Flowable<Boolean> getSubscriptionObserver(final BillingUtil billingUtil) {
        return Flowable.create(new FlowableOnSubscribe<Boolean>() {


            @Override
            public void subscribe(FlowableEmitter<Boolean> emitter) throws Exception {
                while (!emitter.isCancelled()) {
                    boolean status = billingUtil.loadOwnedPurchases();

                    while (!status) {
                        // `wait` needs this object's monitor, which here is the anonymous
                        // subscriber object; without `synchronized` it throws
                        // IllegalMonitorStateException. Example: two failed loads delay the
                        // emission by about two seconds.
                        synchronized (this) {
                            status = billingUtil.loadOwnedPurchases();
                            if (!status) wait(1000);
                            else break;
                        }
                    }

                    Log.i(LOG, "loaded purchase list = " + status);

                    emitter.onNext(billingUtil.isSubscribed());
                    synchronized (this) {
                        wait(10000);
                    }
                }

            }
        }, BackpressureStrategy.BUFFER);
    }
}
