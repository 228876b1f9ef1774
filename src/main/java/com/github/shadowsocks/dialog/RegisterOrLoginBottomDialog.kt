/*
 * Shows a bottom sheet after a failed login or registration, letting the user retry or close it.
 * Callers give the shared companion instance its listener through setOnResultListener before
 * calling display. Each button logs an event, calls the listener and dismisses the sheet.
 */
package com.github.shadowsocks.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.github.shadowsocks.statistics.StatEx
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import vpn.free.unblock.secure.flixvpn.proxy.R

class RegisterOrLoginBottomDialog : BottomSheetDialogFragment() {

    companion object {
        /**
         * One fragment is created when the companion loads and is returned by every instance call.
         */
        private var ins = RegisterOrLoginBottomDialog().getHelper()
        val instance: RegisterOrLoginBottomDialog
            get() = ins
    }

    var listener: ResultListener? = null

    private var sHelper: RegisterOrLoginBottomDialog? = null

    interface ResultListener {
        fun onRetry()
        fun onCancel()
    }

    fun setOnResultListener(l: ResultListener): RegisterOrLoginBottomDialog {
        listener = l
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_register_or_login_sheet, container, false)
        view.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            StatEx.onEvent(activity, "CLICK_LOGIN_OR_REGISTER_BTN_CLOSE")
            listener?.onCancel()
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tvRetry).setOnClickListener {
            StatEx.onEvent(activity, "CLICK_LOGIN_OR_REGISTER_BTN_RETRY")
            // Unlike close, retry does not also call onCancel.
            listener?.onRetry()
            dismissAllowingStateLoss()
        }
        return view
    }

    private fun getHelper(): RegisterOrLoginBottomDialog {
        return sHelper ?: RegisterOrLoginBottomDialog()
    }

    fun display(manager: FragmentManager) {
        try {
            StatEx.onEvent(activity, "VIEWS_LOGIN_OR_REGISTER_FAIL_DIALOG")
            // Uses the same tag as the payment-method sheet; exceptions from show are swallowed.
            super.show(manager, "pay_method")
        } catch (e: Exception) {
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is dropped along with the view, so it must be set again before the next
        // display, or the buttons will only dismiss the sheet.
        listener = null
    }
}
