/*
 * Single-button tip dialog drawn on a transparent window. It is created with instance() and shown
 * with display. Its right button calls the listener's onCancel, if a listener is set, and then
 * dismisses the dialog, allowing state loss.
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

import vpn.free.unblock.secure.flixvpn.proxy.R

class PolicyTipsDialog : DialogFragment() {

    companion object {
        fun instance() = PolicyTipsDialog()
    }

    private var actionListener: IDialogAction? = null

    interface IDialogAction {
        fun onCancel()
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        // Inflated with attachToRoot false, so the fragment attaches the view to the dialog
        // itself.
        val root = inflater.inflate(R.layout.dialog_policy_tip, group, false)
        root.findViewById<TextView>(R.id.tvRight).setOnClickListener {
            actionListener?.onCancel()
            dismissAllowingStateLoss()
        }
        return root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window: Window? = dialog.window
        // The transparent window background lets the inflated layout's own shape and edges form
        // the visible dialog.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    fun display(manager: FragmentManager) {
        try {
            // Exceptions from show are swallowed, and the dialog then just does not appear.
            super.show(manager, "policy_dialog")
        } catch (e: Exception) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
