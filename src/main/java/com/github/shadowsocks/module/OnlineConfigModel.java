package com.github.shadowsocks.module;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote config value "setting_init"; a missing key, a value of the wrong type or JSON that
 * does not parse leaves the default.
 */
public class OnlineConfigModel {
    public int purchaseFlow = 0;
    public boolean purchaseIconSwitch = false;
    public boolean otherPayMethodVisible = false;
    public boolean purchaseCancelmorePayMethod = false;
    public String purchaseSavePercent = "70";

    public OnlineConfigModel(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // Each opt call falls back to the field's current value, so the defaults live in the
            // initializers.
            purchaseFlow = object.optInt("purchaseFlow", purchaseFlow);
            purchaseIconSwitch = object.optBoolean("purchaseIconSwitch", purchaseIconSwitch);
            otherPayMethodVisible = object.optBoolean("otherPayMethodVisible", otherPayMethodVisible);
            purchaseCancelmorePayMethod = object.optBoolean("purchaseCancelmorePayMethod", purchaseCancelmorePayMethod);
            purchaseSavePercent = object.optString("purchaseSavePercent", purchaseSavePercent);
        } catch (JSONException e) {
        }
    }
}
