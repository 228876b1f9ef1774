/*
 * Bottom sheet purchase prompt that shows a SKU price, a close icon and a confirm button. The
 * companion keeps one shared instance, made when the companion loads. Callers get that instance,
 * set a listener and SkuDetails through chained calls, then display it. onCreateView reads
 * skuDetail when the view is built, so init must come before display. Back presses and outside
 * taps cannot cancel the sheet, so the two buttons are the only exits.
 */
package com.github.shadowsocks.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.android.billingclient.api.SkuDetails
import com.github.shadowsocks.R.id
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import vpn.free.unblock.secure.flixvpn.proxy.R

/**
 * 购物底部sheetDialog
 */
class PurchaseBottomSheetDialog : BottomSheetDialogFragment() {

    companion object {
        /**
         * Built once when the companion loads, and each getInstance call returns this same object,
         * keeping whatever listener and SKU were last set on it.
         */
        private var ins = PurchaseBottomSheetDialog().getSHelper()
        fun getInstance(): PurchaseBottomSheetDialog {
            return ins
        }
    }

    private var sHelper: PurchaseBottomSheetDialog? = null
    private var skuDetail: SkuDetails? = null
    private var listener: ActionListener? = null
    interface ActionListener {
        fun onConfirm()
        fun onCancel()
    }

    private fun getSHelper(): PurchaseBottomSheetDialog {
        return sHelper ?: PurchaseBottomSheetDialog()
    }

    fun setOnActionListener(l: ActionListener): PurchaseBottomSheetDialog {
        listener = l
        return this
    }

    fun init(skuDetail: SkuDetails?): PurchaseBottomSheetDialog {
        this.skuDetail = skuDetail
        return this
    }

    fun display(manager: FragmentManager) {
        try {
            super.show(manager, "pay_detail")
        } catch (e: Exception) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        val root = inflater.inflate(R.layout.dialog_purchase_bottom_sheet, group, false)
        root.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            listener?.onCancel()
            dismissAllowingStateLoss()
        }
        skuDetail?.let { bean ->
            root.findViewById<TextView>(R.id.tvAmount).apply {
                // Without a SkuDetails, the amount text keeps whatever the layout defines.
                text = bean.price
            }
        }
        root.findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            listener?.onConfirm()
            // Confirm calls onConfirm and then onCancel, in that order, before dismissing.
            listener?.onCancel()
            dismissAllowingStateLoss()
        }
        return root
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart, after the dialog exists, so that back presses and outside taps do not
        // close the sheet.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
