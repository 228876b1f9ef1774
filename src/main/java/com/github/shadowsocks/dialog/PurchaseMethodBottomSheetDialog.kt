/*
 * Shows a bottom sheet of payment methods and reports the user's choice through MethodListener.
 * Callers take the shared companion instance, chain setOnMethodListener and init, then call
 * display. The description and listener stay on that one fragment and carry over to later
 * displays. Each row logs an analytics event, calls onMethod with a code and then onCancel, and
 * dismisses the sheet. onStart turns off outside taps and back, so the sheet closes only through
 * the close icon or a row.
 */
package com.github.shadowsocks.dialog

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.github.shadowsocks.statistics.StatEx
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import vpn.free.unblock.secure.flixvpn.proxy.R

class PurchaseMethodBottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * Text for the bottom description; null or empty is replaced by a string resource when the
     * view is created.
     */
    private var desc: String? = null

    companion object {
        /**
         * Created once when the companion is loaded, so every caller of instance gets the same
         * fragment.
         */
        private var ins = PurchaseMethodBottomSheetDialog().getHelper()
        val instance: PurchaseMethodBottomSheetDialog
            get() = ins
    }

    var listener: MethodListener? = null

    private var sHelper: PurchaseMethodBottomSheetDialog? = null

    interface MethodListener {
        fun onMethod(index: Int)
        fun onCancel()
    }

    fun setOnMethodListener(l: MethodListener): PurchaseMethodBottomSheetDialog {
        listener = l
        return this
    }

    fun init(desc: String?):PurchaseMethodBottomSheetDialog {
        this.desc = desc
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_purchase_method_bottom_sheet, container, false)
        // The fallback is written back into desc, so later views of the shared instance reuse it
        // until init is called again.
        if (TextUtils.isEmpty(desc)){
            desc = getString(R.string.txt_pay_method_desc)
        }
        view.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            StatEx.onEvent(activity, "CLICK_MORE_PAYMENTS_CLOSE")
            listener?.onCancel()
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tvBottomDesc).setText(desc)

        view.findViewById<LinearLayout>(R.id.llGoogle).setOnClickListener {
            StatEx.onEvent(activity, "CLICK_GOOGLE_MORE_PAYMENTS_METHODS")
            // Google sends 0 while every other row sends 3, and each row follows onMethod with
            // onCancel.
            listener?.onMethod(0)
            listener?.onCancel()
            dismissAllowingStateLoss()
        }
        view.findViewById<LinearLayout>(R.id.llPayPal).setOnClickListener {
            StatEx.onEvent(activity, "CLICK_PAYPAL_MORE_PAYMENTS_METHODS")
            listener?.onMethod(3)
            listener?.onCancel()
            dismissAllowingStateLoss()
        }
        view.findViewById<LinearLayout>(R.id.llVisa).setOnClickListener {
            StatEx.onEvent(activity, "CLICK_VISA_MORE_PAYMENTS_METHODS")
            listener?.onMethod(3)
            listener?.onCancel()
            dismissAllowingStateLoss()
        }
        view.findViewById<LinearLayout>(R.id.llMaster).setOnClickListener {
            StatEx.onEvent(activity, "CLICK_MASTER_MORE_PAYMENTS_METHODS")
            listener?.onMethod(3)
            listener?.onCancel()
            dismissAllowingStateLoss()
        }
        view.findViewById<LinearLayout>(R.id.llBtc).setOnClickListener {
            StatEx.onEvent(activity, "CLICK_BITCOIN_MORE_PAYMENTS_METHODS")
            listener?.onMethod(3)
            listener?.onCancel()
            dismissAllowingStateLoss()
        }
        view.findViewById<LinearLayout>(R.id.llLocalMethods).setOnClickListener {
            StatEx.onEvent(activity, "CLICK_LOCAL_PAYMENTS_MORE_PAYMENTS_METHODS")
            listener?.onMethod(3)
            listener?.onCancel()
            dismissAllowingStateLoss()
        }
        return view
    }

    private fun getHelper(): PurchaseMethodBottomSheetDialog {
        return sHelper ?: PurchaseMethodBottomSheetDialog()
    }

    /**
     * Any exception from show is swallowed, so a failed show leaves no trace; the view event is
     * logged before showing, so it is counted even then.
     */
    fun display(manager: FragmentManager) {
        try {
            StatEx.onEvent(activity, "VIEWS_MORE_PAYMENTS_AFTER_CANCELLED_GOOGLE_PLAY")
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
    }

}
