/*
 * Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers is not served here).
 * Records each logged event as a log line (tag "Answers": method, event name, attributes); no network.
 */
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    /** Like the real kit lookup: null until Fabric.with has set the kits up. */
    public static Answers getInstance() {
        return Fabric.isInitialized() ? INSTANCE : null;
    }

    private void log(String method, AnswersEvent<?> event) {
        Log.d("Answers", method + " " + event);
    }

    public void logCustom(CustomEvent event) {
        log("logCustom", event);
    }

    public void logLogin(LoginEvent event) {
        log("logLogin", event);
    }

    public void logSignUp(SignUpEvent event) {
        log("logSignUp", event);
    }

    public void logRating(RatingEvent event) {
        log("logRating", event);
    }

    public void logPurchase(PurchaseEvent event) {
        log("logPurchase", event);
    }

    public void logStartCheckout(StartCheckoutEvent event) {
        log("logStartCheckout", event);
    }

    public void logAddToCart(AddToCartEvent event) {
        log("logAddToCart", event);
    }

    public void logShare(ShareEvent event) {
        log("logShare", event);
    }
}
