/*
 * Maps drawable names such as button states, icons, backgrounds and check-box images to fixed int
 * values held in public static final int fields. Names appear in case-sensitive alphabetical order
 * and the values rise with them, from 2131230824 to 2131231108, leaving gaps between groups such
 * as bgr_successful_dialog at 2131230831 and btn_back_actionbar at 2131230832 versus btn_help at
 * 2131230839. The whole range lies above every R$dimen value and below every R$id value, so a
 * drawable constant never collides with one from the other classes. Because the fields are
 * constant expressions, readers get the value copied in at compile time and pick up changes only
 * when rebuilt.
 */
package com.tordaria.pwunifiedsdk;

/**
 * Abstract and made only of static fields, so nothing here depends on an instance.
 */
public abstract class R$drawable {
    public static final int bg_feedback_email = 2131230824;
    public static final int bg_layout_root = 2131230825;
    public static final int bg_product_info = 2131230826;
    public static final int bg_product_info_land = 2131230827;
    public static final int bg_product_info_oval = 2131230828;
    public static final int bg_product_info_oval_land = 2131230829;
    public static final int bgr_successful_dialog = 2131230831;
    /**
     * The btn_ entries share a name prefix but not a run of numbers: btn_cancel_pressed is
     * 2131230834 and btn_help jumps to 2131230839.
     */
    public static final int btn_back_actionbar = 2131230832;
    public static final int btn_cancel = 2131230833;
    public static final int btn_cancel_pressed = 2131230834;
    public static final int btn_help = 2131230839;
    public static final int btn_price_point = 2131230840;
    public static final int btn_price_point_normal = 2131230841;
    public static final int btn_price_point_pressed = 2131230842;
    /**
     * The four check_box entries take the consecutive values 2131230850 to 2131230853, and the
     * order among them comes from the names, so check_box precedes check_box_checked.
     */
    public static final int check_box = 2131230850;
    public static final int check_box_checked = 2131230851;
    public static final int check_box_normal = 2131230852;
    public static final int check_box_tick = 2131230853;
    public static final int creditdebit = 2131230876;
    public static final int ic_action_github = 2131230903;
    /**
     * Three arrow-back variants sit on consecutive values 2131230912, 2131230913 and 2131230914,
     * ordered by their name suffixes.
     */
    public static final int ic_arrow_back = 2131230912;
    public static final int ic_arrow_back_black_18dp = 2131230913;
    public static final int ic_arrow_back_black_24dp = 2131230914;
    public static final int ic_attachment = 2131230916;
    public static final int ic_bug_report = 2131230918;
    public static final int ic_cc_down = 2131230919;
    public static final int ic_creditcard = 2131230922;
    public static final int ic_delete_card = 2131230923;
    public static final int ic_failed = 2131230925;
    public static final int ic_form_error = 2131230927;
    public static final int ic_help = 2131230929;
    public static final int ic_mobiamo_help = 2131230947;
    public static final int ic_new_card = 2131230955;
    public static final int ic_scan_card = 2131230963;
    public static final int ic_stars_left = 2131230984;
    public static final int ic_stars_right = 2131230985;
    public static final int ic_succeed = 2131230986;
    public static final int icon_next = 2131231018;
    public static final int icon_previous = 2131231026;
    public static final int local = 2131231056;
    public static final int logo_pw_24dp = 2131231057;
    public static final int mint = 2131231058;
    public static final int mobiamo = 2131231059;
    public static final int mobiamo_logo = 2131231060;
    /**
     * The notification_ drawables run unbroken from 2131231073 to 2131231084, ending with
     * notify_panel_notification_icon_bg, which sorts after them because "notify" follows
     * "notification" letter by letter.
     */
    public static final int notification_action_background = 2131231073;
    public static final int notification_bg = 2131231074;
    public static final int notification_bg_low = 2131231075;
    public static final int notification_bg_low_normal = 2131231076;
    public static final int notification_bg_low_pressed = 2131231077;
    public static final int notification_bg_normal = 2131231078;
    public static final int notification_bg_normal_pressed = 2131231079;
    public static final int notification_icon_background = 2131231080;
    public static final int notification_template_icon_bg = 2131231081;
    public static final int notification_template_icon_low_bg = 2131231082;
    public static final int notification_tile_bg = 2131231083;
    public static final int notify_panel_notification_icon_bg = 2131231084;
    public static final int others = 2131231085;
    /**
     * The saas_ drawables fill 2131231092 through 2131231108 with no gaps, grouped by the second
     * word of each name: bg, btn_buy, btn_confirm, btn_ps and btn_submit.
     */
    public static final int saas_bg_expiration_date_dialog = 2131231092;
    public static final int saas_bg_input_form = 2131231093;
    public static final int saas_bg_input_form_error = 2131231094;
    public static final int saas_bg_input_form_normal = 2131231095;
    public static final int saas_bg_input_form_pressed = 2131231096;
    public static final int saas_bg_input_form_warning = 2131231097;
    public static final int saas_btn_buy = 2131231098;
    public static final int saas_btn_buy_normal = 2131231099;
    /**
     * saas_btn_buy_pressed_ ends in an underscore, and a reference has to spell it exactly that
     * way; it holds 2131231100, just before saas_btn_confirm at 2131231101.
     */
    public static final int saas_btn_buy_pressed_ = 2131231100;
    public static final int saas_btn_confirm = 2131231101;
    public static final int saas_btn_confirm_disabled = 2131231102;
    public static final int saas_btn_confirm_normal = 2131231103;
    public static final int saas_btn_confirm_pressed = 2131231104;
    public static final int saas_btn_ps = 2131231105;
    public static final int saas_btn_ps_normal = 2131231106;
    public static final int saas_btn_ps_pressed = 2131231107;
    /**
     * saas_btn_submit carries the largest value in this class, 2131231108, and has no separate
     * pressed or normal entry as the other saas_btn_ groups do.
     */
    public static final int saas_btn_submit = 2131231108;
}
