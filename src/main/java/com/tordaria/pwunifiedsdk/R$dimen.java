/*
 * Maps dimension names to fixed int values, as public static final int constants read without an
 * instance. Values rise with the names in alphabetical order, from 2131165262 to 2131165477, and
 * all sit above every R$color value and below every R$drawable value, so none repeats across the
 * six classes. As compile-time constants they are copied into reading classes, which see a changed
 * value only after recompiling.
 */
package com.tordaria.pwunifiedsdk;

/**
 * Abstract with only static constants, so callers read values through the class name.
 */
public abstract class R$dimen {
    /**
     * action_bar_height holds the lowest value in this class, 2131165262, followed by a jump of
     * nine to the compat_ group at 2131165271.
     */
    public static final int action_bar_height = 2131165262;
    public static final int compat_button_inset_horizontal_material = 2131165271;
    public static final int compat_button_inset_vertical_material = 2131165272;
    public static final int compat_button_padding_horizontal_material = 2131165273;
    public static final int compat_button_padding_vertical_material = 2131165274;
    public static final int compat_control_corner_material = 2131165275;
    /**
     * The notification_ entries form one unbroken run from 2131165452 to 2131165466, one value per
     * name.
     */
    public static final int notification_action_icon_size = 2131165452;
    public static final int notification_action_text_size = 2131165453;
    public static final int notification_big_circle_margin = 2131165454;
    public static final int notification_content_margin_start = 2131165455;
    public static final int notification_large_icon_height = 2131165456;
    public static final int notification_large_icon_width = 2131165457;
    public static final int notification_main_column_padding_top = 2131165458;
    public static final int notification_media_narrow_margin = 2131165459;
    public static final int notification_right_icon_size = 2131165460;
    public static final int notification_right_side_padding_top = 2131165461;
    public static final int notification_small_icon_background_padding = 2131165462;
    public static final int notification_small_icon_size_as_large = 2131165463;
    public static final int notification_subtext_size = 2131165464;
    public static final int notification_top_pad = 2131165465;
    public static final int notification_top_pad_large_text = 2131165466;
    /**
     * The five pwl_ values are consecutive, 2131165473 through 2131165477, after a gap of seven
     * from notification_top_pad_large_text at 2131165466.
     */
    public static final int pwl_toolbar_height = 2131165473;
    public static final int pwl_wheel_bar_width = 2131165474;
    public static final int pwl_wheel_height = 2131165475;
    public static final int pwl_wheel_radius = 2131165476;
    public static final int pwl_wheel_width = 2131165477;
}
