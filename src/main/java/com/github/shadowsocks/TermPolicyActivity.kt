/*
 * Shows the terms and privacy policy screen at route "/app/term_policy", which the splash opens
 * while no agreement is stored. Accept stores the agreement and moves to the free-trial route.
 * Exit stores refusal and closes, so the next splash shows this screen again. The policy text
 * opens its URL in an outside viewer, and Accept and Exit each log a stat event.
 */
package com.github.shadowsocks

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import com.alibaba.android.arouter.facade.annotation.Route
import com.github.shadowsocks.statistics.StatEx
import com.github.shadowsocks.utils.Router
import com.github.shadowsocks.utils.UserInfoUtil
import com.google.android.material.appbar.MaterialToolbar

import vpn.free.unblock.secure.flixvpn.proxy.R

@Route(path = "/app/term_policy")
class TermPolicyActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_term_policy)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val toolbarTitle = findViewById<AppCompatTextView>(R.id.toolbarTitle)
        toolbarTitle.text = resources.getString(R.string.txt_service_privacy_policy_title)

        findViewById<TextView>(R.id.tvTermAndPolicy).setOnClickListener(this)
        findViewById<TextView>(R.id.tvAccept).setOnClickListener(this)
        findViewById<TextView>(R.id.tvExit).setOnClickListener(this)

        StatEx.logPageCreated(this, "VIEWS_TERM_SERVICE_PAGE")
    }


    /**
     * One listener serves every clickable view, and this branches on its id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgClose -> {
                finish()
            }
            R.id.tvTermAndPolicy -> {
                val uri = Uri.parse(getString(R.string.txt_term_service_policy_url))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // Any exception from startActivity, such as having no app that can view the link,
                // is swallowed, so the tap then does nothing.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                }
            }
            R.id.tvAccept -> {
                // The agreement is saved before navigating, so the next splash routes to the main
                // screen.
                UserInfoUtil.setAgreePolicy(this, true)
                StatEx.onEvent(this, "CLICK_TERM_SERVICE_ACCEPT")
                tryFreeTrail()
            }
            R.id.tvExit -> {
                UserInfoUtil.setAgreePolicy(this, false)
                StatEx.onEvent(this, "CLICK_TERM_SERVICE_EXIT")
                finish()
            }
        }
    }

    /**
     * Finishes after opening the free-trial route, so Back does not return to this screen.
     */
    private fun tryFreeTrail() {
        Router.open(this, "/app/free_trail")
        finish()
    }
}
