/*
 * Builds the About screen reached by the "/fragment/about" route by inflating a fixed layout and
 * wiring its text views to actions. Once the view exists, onViewCreated sets the title and version
 * text, opens the terms URL in a viewer, and routes the name, feedback and VIP views through
 * Router. The rate item opens a star dialog, and rate uses its right-button result to choose
 * between a tip toast, the Play Store and the feedback page. Listeners that need a host activity
 * are attached only when the fragment has one at view creation.
 */
package com.github.shadowsocks

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.alibaba.android.arouter.facade.annotation.Route
import com.github.shadowsocks.dialog.RateFiveStartDialog
import com.github.shadowsocks.statistics.StatEx
import com.github.shadowsocks.utils.Router

import vpn.free.unblock.secure.flixvpn.proxy.R

@Route(path = "/fragment/about")
class AboutFragment : ToolbarFragment() {
    companion object {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbarTitle(R.string.about)
        val version = requireView().findViewById<TextView>(R.id.version)
        version.text = "1.6.0.1"
        requireView().findViewById<TextView>(R.id.termServicePolicy).setOnClickListener {
            val uri =
                Uri.parse(getString(R.string.txt_term_service_policy_url))
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                activity?.startActivity(intent)
            } catch (e: Exception) {
            }
        }
        // The host is read once here, so the listeners below keep a non-null reference instead of
        // reading activity again when they are clicked.
        val activity = activity
        if (activity != null) {
            // Long press on the app name opens the debug page when allowed
            requireView().findViewById<TextView>(R.id.tvName).setOnLongClickListener {
                if (StatEx.ignore(activity)) {
                    Router.open(activity, "/app/debug")
                }
                true
            }
            requireView().findViewById<TextView>(R.id.tvFeedback).setOnClickListener {
                Router.open(activity, "/app/feedback")

            }
            requireView().findViewById<TextView>(R.id.tvVip).setOnClickListener {
                Router.openPayPage(activity, "AboutFragment", 10500)
            }
            // When the host is MainActivity, its free-trial button is hidden while this screen is
            // built.
            if (activity is MainActivity) {
                activity.showFreeTrailButton(false)
            }
        }

        requireView().findViewById<TextView>(R.id.tvRateUs).setOnClickListener {
            val title = getString(R.string.txt_rate_title_menu)
            rate(title)
        }
    }

    private fun rate(title: String) {
        val dialog = RateFiveStartDialog.newInstance(
            title, getString(R.string.txt_rate_desc),
            getString(R.string.txt_cancel),
            getString(R.string.txt_rate)
        )
        dialog.setStatusListener(object : RateFiveStartDialog.ActionListener {
            override fun onLeft(rate: Float) {}
            override fun onRight(rate: Float) {
                StatEx.logRating(rate.toInt(), title)
                // Only the right button acts: a rating of zero shows a tip and leaves the dialog
                // open, and 4 or more opens the Play Store. Anything in between, such as 3.5
                // (logged as 3), shows a tip and opens feedback, and both rated paths dismiss the
                // dialog.
                if (rate <= 0) {
                    Toast.makeText(activity!!, R.string.txt_rate_tips_when_no_rate, Toast.LENGTH_SHORT).show()
                } else {
                    if (rate >= 4) {
                        RateFiveStartDialog.openPlayStore(activity!!)
                    } else {
                        Toast.makeText(activity!!, R.string.txt_rate_tips, Toast.LENGTH_SHORT).show()
                        Router.open(activity!!, "/app/feedback")
                    }
                    dialog.dismissAllowingStateLoss()
                }
            }
        })
        // The dialog's host and the framework fragment manager both come from the current
        // activity, which must be attached when rate is called.
        dialog.superShow(activity!!, activity!!.fragmentManager)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
