package com.tordaria.pwunifiedsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Paymentwall unified SDK's payment screen (the SDK is not available here).
 * There is no payment service to charge the product given in the extras, so the screen answers
 * unpaid (RESULT_CANCELED). Only a test's own call (setting answerPaid) makes it answer paid:
 * RESULT_OK with a new order id for the requested product.
 */
public class PaymentSelectionActivity extends Activity {
    public static final String EXTRA_PRODUCT_ID = "product_id";
    public static final String EXTRA_ORDER_ID = "order_id";

    public static boolean answerPaid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String productId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
        if (answerPaid && productId != null) {
            Intent data = new Intent()
                    .putExtra(EXTRA_PRODUCT_ID, productId)
                    .putExtra(EXTRA_ORDER_ID, "PW." + UUID.randomUUID());
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
