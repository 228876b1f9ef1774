/*
 * Holds four int constants named for slide and push animations, whose values rise in the same
 * order as the names.
 */
package com.tordaria.pwunifiedsdk;

public abstract class R$anim {
    public static final int push_left_out = 2130772000;
    public static final int push_right_out = 2130772001;
    public static final int slide_in_left = 2130772005;
    public static final int slide_in_right = 2130772006;
}
