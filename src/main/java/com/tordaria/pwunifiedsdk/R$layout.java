/*
 * Maps layout names to fixed int values, one public static final int each, read without an
 * instance. The names are in alphabetical order and the values rise with them from 2131558465 to
 * 2131558574, every one above all values in the other five classes, so none repeats across them.
 * Being constant expressions, the values are copied into reading classes at compile time and
 * change for them only when they are rebuilt.
 */
package com.tordaria.pwunifiedsdk;

/**
 * Abstract with only static constants, so callers reach each value through the class name.
 */
public abstract class R$layout {
    /**
     * dialog_expiration_date has the lowest value here, 2131558465, nineteen below
     * layout_bank_address at 2131558484.
     */
    public static final int dialog_expiration_date = 2131558465;
    /**
     * The layout_ entries do not form one run: layout_input_cvv at 2131558487 skips to
     * layout_mobiamo_help at 2131558490, and layout_pwlocal_activity at 2131558499 skips to
     * layout_store_card_confirm at 2131558501.
     */
    public static final int layout_bank_address = 2131558484;
    public static final int layout_input_cvv = 2131558487;
    public static final int layout_mobiamo_help = 2131558490;
    public static final int layout_payment_confirmation = 2131558491;
    public static final int layout_payment_fail = 2131558492;
    public static final int layout_payment_not_support = 2131558493;
    public static final int layout_price = 2131558494;
    public static final int layout_price_new = 2131558495;
    public static final int layout_pwlocal_activity = 2131558499;
    public static final int layout_store_card_confirm = 2131558501;
    /**
     * The notification_ layouts are consecutive from 2131558526 to 2131558540, with one value for
     * each of the fifteen names.
     */
    public static final int notification_action = 2131558526;
    public static final int notification_action_tombstone = 2131558527;
    public static final int notification_media_action = 2131558528;
    public static final int notification_media_cancel_action = 2131558529;
    public static final int notification_template_big_media = 2131558530;
    public static final int notification_template_big_media_custom = 2131558531;
    public static final int notification_template_big_media_narrow = 2131558532;
    public static final int notification_template_big_media_narrow_custom = 2131558533;
    public static final int notification_template_custom_big = 2131558534;
    public static final int notification_template_icon_group = 2131558535;
    public static final int notification_template_lines_media = 2131558536;
    public static final int notification_template_media = 2131558537;
    public static final int notification_template_media_custom = 2131558538;
    public static final int notification_template_part_chronometer = 2131558539;
    public static final int notification_template_part_time = 2131558540;
    /**
     * The four row_ layouts take the consecutive values 2131558559 to 2131558562, directly before
     * the saas_ group.
     */
    public static final int row_expire_month = 2131558559;
    public static final int row_expire_year = 2131558560;
    public static final int row_pricepoint = 2131558561;
    public static final int row_spn_dropdown = 2131558562;
    /**
     * The saas_ layouts run unbroken from 2131558563 to 2131558574, and the paired product-info
     * entries differ only by the _land suffix, so the plain one gets the lower value.
     */
    public static final int saas_activity_payment_selection = 2131558563;
    public static final int saas_dialog_feedback = 2131558564;
    public static final int saas_ext_ps_layout = 2131558565;
    public static final int saas_frag_brick = 2131558566;
    public static final int saas_frag_dialog = 2131558567;
    public static final int saas_frag_local_ps = 2131558568;
    public static final int saas_frag_main_ps = 2131558569;
    public static final int saas_frag_mint = 2131558570;
    public static final int saas_layout_copyright = 2131558571;
    public static final int saas_layout_product_info = 2131558572;
    public static final int saas_layout_product_info_land = 2131558573;
    /**
     * saas_stored_card_layout carries the largest value in this class and in all six classes,
     * 2131558574.
     */
    public static final int saas_stored_card_layout = 2131558574;
}
