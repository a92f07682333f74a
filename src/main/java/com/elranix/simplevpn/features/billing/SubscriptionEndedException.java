/*
 * A Throwable subtype that signals the billing poll found no active subscription; its constructors
 * only pass their arguments on to Throwable. It extends Throwable directly, so a catch block for
 * Exception does not catch it.
 */
package com.elranix.simplevpn.features.billing;

public class SubscriptionEndedException extends Throwable {
    public SubscriptionEndedException() {
        super();
    }

    public SubscriptionEndedException(String message) {
        super(message);
    }

    public SubscriptionEndedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SubscriptionEndedException(Throwable cause) {
        super(cause);
    }

    public SubscriptionEndedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
