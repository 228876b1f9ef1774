/*
 * Detects the back key while the soft keyboard is showing. onKeyPreIme sees the key before the
 * input method does, clears this view's focus, then hands the current text to the single
 * registered listener.
 */
package com.github.shadowsocks.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

/**
 * EditText extension to help detect default software keyboard back events
 */
class BackEventDetectEditText: EditText {
    /**
     * Holds at most one listener, stays null until set, and each call to the setter replaces the
     * previous one.
     */
    private var mOnImeBack: EditTextImeBackListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Reacting only on ACTION_UP fires the callback once per press instead of on both key down
        // and key up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            // User has pressed back on the soft keyboard
            this@BackEventDetectEditText.clearFocus()
            if (mOnImeBack != null)
                mOnImeBack!!.onImeBack(this@BackEventDetectEditText, this.text.toString())
        }

        return super.dispatchKeyEvent(event)
    }

    fun setOnEditTextImeBackListener(listener: EditTextImeBackListener) {
        mOnImeBack = listener
    }

    interface EditTextImeBackListener {
        /**
         * User has pressed Back key.
         */
        fun onImeBack(ctrl: BackEventDetectEditText, text: String)
    }
}
