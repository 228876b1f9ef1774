/*
 * Shows a non-cancelable dialog with a transparent background and a description while uploading.
 * Unlike the bottom sheets, instance builds a new dialog on each call. display(desc, manager) sets
 * the text before initView builds the view.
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
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.github.shadowsocks.utils.Lg

import vpn.free.unblock.secure.flixvpn.proxy.R

class UploadPayDialog : BaseFragmentDialog() {

    companion object {
        fun instance(): UploadPayDialog {
            return UploadPayDialog()
        }
    }

    /**
     * Read only when the view is built, so it must be set before show.
     */
    private var desc: String? = null

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_upload_pay, container, false)
        val tvDesc = view?.findViewById<TextView>(R.id.tvDesc)
        tvDesc?.setText(desc)

        // Consume taps on the root so they do nothing while uploading
        view.findViewById<FrameLayout>(R.id.flRoot).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
            }
        })
        return view
    }

    fun display(manager: FragmentManager) {
        try {
            // Leaves desc as it was, so on a new dialog the text stays unset; exceptions are
            // swallowed without logging.
            show(manager, "loading_dialog")
        } catch (e: Exception) {
        }
    }

    fun display(desc: String?, manager: FragmentManager) {
        try {
            this.desc = desc
            super.show(manager, "loading_dialog")
        } catch (e: Exception) {
            Lg.d(e.message.toString())
        }
    }

    override fun initDialog(dialog: Dialog, window: Window) {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        // Together with the outside-touch flag, this blocks back and outside taps, so only code
        // can dismiss the dialog.
        isCancelable = false
    }

}
