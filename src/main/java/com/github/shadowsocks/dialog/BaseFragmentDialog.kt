/*
 * Abstract base for full-screen dialog fragments with a transparent window. onCreate applies a
 * no-title dim theme. onCreateDialog clears the window background, makes the status and navigation
 * bars translucent and passes the window to initDialog. onStart stretches the window to fill the
 * screen, and onCreateView returns whatever the subclass's initView builds. Subclasses provide
 * only initDialog for window changes and initView for content.
 */
package com.github.shadowsocks.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.fragment.app.DialogFragment

import vpn.free.unblock.secure.flixvpn.proxy.R

/**
 * 基础的Dialog，使用style方式创建
 */
abstract class BaseFragmentDialog : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before onCreateDialog, because DialogFragment reads the style and theme
        // when it builds its Dialog.
        setStyle(STYLE_NO_TITLE, R.style.WKDialogWithDimTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window: Window? = dialog.window
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The background is transparent, so the layout returned by initView draws the whole visible
        // dialog.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        // initDialog runs only when a window exists, after the base flags are set, so subclasses
        // can override those flags.
        window?.let { initDialog(dialog, it) }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, once the dialog is showing, so the window spans the full width
        // and height.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The transparent background is set again here, since dialog may be null or not yet
        // configured at this point.
        dialog?.let { it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }
        return initView(inflater, container, savedInstanceState)
    }

    abstract fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    abstract fun initDialog(dialog: Dialog, window: Window)

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
