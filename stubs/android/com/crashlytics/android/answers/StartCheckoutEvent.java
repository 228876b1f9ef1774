/*
 * Stand-in for com.crashlytics.android.answers.StartCheckoutEvent (Fabric Answers is not served here):
 * builder-style event whose put methods record attributes for Answers' log line.
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class StartCheckoutEvent extends AnswersEvent<StartCheckoutEvent> {

    public StartCheckoutEvent() {
        super("startCheckout");
    }

    public StartCheckoutEvent putTotalPrice(BigDecimal value) {
        return put("totalPrice", value);
    }

    public StartCheckoutEvent putCurrency(Currency value) {
        return put("currency", value);
    }

    public StartCheckoutEvent putItemCount(int value) {
        return put("itemCount", value);
    }
}
