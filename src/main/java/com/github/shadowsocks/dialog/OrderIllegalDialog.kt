/*
 * Two-button confirmation dialog that logs a stat event when its view is created and on each
 * button press. A caller builds it with instance(), can attach an IDialogAction through
 * setOnActionListener, and then calls display with a FragmentManager. The right button forwards to
 * onConfirm and the left to onCancel. Each button then dismisses the dialog, allowing state loss.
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
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.github.shadowsocks.R.id
import com.github.shadowsocks.statistics.StatEx

import vpn.free.unblock.secure.flixvpn.proxy.R

class OrderIllegalDialog : DialogFragment() {

    companion object {
        fun instance() = OrderIllegalDialog()
    }

    /**
     * This is null until setOnActionListener is called, and buttons still log and dismiss without
     * a listener. It is a plain field, so it is not restored if the system recreates the fragment.
     */
    private var actionListener: IDialogAction? = null

    interface IDialogAction {
        fun onConfirm()
        fun onCancel()
    }

    /**
     * Returns this so the call can be chained between instance() and display.
     */
    fun setOnActionListener(l: IDialogAction): OrderIllegalDialog {
        actionListener = l
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        val root = inflater.inflate(R.layout.dialog_order_illegal, group, false)
        StatEx.onEvent(activity, "VIEWS_ORDER_ILLEGAL_DIALOG_CREATE")
        root.findViewById<TextView>(R.id.tvRight).setOnClickListener {
            StatEx.onEvent(activity, "CLICK_ORDER_ILLEGAL_BTN_CONFIRM")
            actionListener?.onConfirm()
            // The listener runs before dismissal, and dismissAllowingStateLoss avoids an exception
            // if the host's state has already been saved.
            dismissAllowingStateLoss()
        }
        root.findViewById<TextView>(R.id.tvLeft).setOnClickListener {
            StatEx.onEvent(activity, "CLICK_ORDER_ILLEGAL_BTN_CANCEL")
            actionListener?.onCancel()
            dismissAllowingStateLoss()
        }
        return root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window: Window? = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    fun display(manager: FragmentManager) {
        try {
            // Any exception from show is swallowed, such as one thrown after state is saved, and
            // the dialog then simply does not appear.
            super.show(manager, "order_illegal_dialog")
        } catch (e: Exception) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
