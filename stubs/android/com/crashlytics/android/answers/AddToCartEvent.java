/*
 * Stand-in for com.crashlytics.android.answers.AddToCartEvent (Fabric Answers is not served here):
 * builder-style event whose put methods record attributes for Answers' log line.
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {

    public AddToCartEvent() {
        super("addToCart");
    }

    public AddToCartEvent putItemPrice(BigDecimal value) {
        return put("itemPrice", value);
    }

    public AddToCartEvent putCurrency(Currency value) {
        return put("currency", value);
    }

    public AddToCartEvent putItemName(String value) {
        return put("itemName", value);
    }

    public AddToCartEvent putItemType(String value) {
        return put("itemType", value);
    }

    public AddToCartEvent putItemId(String value) {
        return put("itemId", value);
    }
}
