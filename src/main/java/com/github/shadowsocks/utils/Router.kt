/*
 * Wraps ARouter navigation behind named helpers. ARouter must be set up once through init before
 * any other call. Each helper builds a route path, attaches extras and an optional transition,
 * then navigates, starting the page for a result when given a positive request code. Any exception
 * thrown while building or navigating is caught and dropped, so a bad route simply does nothing.
 */
package com.github.shadowsocks.utils

import android.app.Activity
import android.app.Application
import android.content.Context

import com.alibaba.android.arouter.launcher.ARouter

import java.util.Random

import vpn.free.unblock.secure.flixvpn.proxy.R

object Router {
    fun init(app: Application) {
        ARouter.init(app)
    }

    fun open(activity: Context, pagePath: String) {
        open(activity, pagePath, false)
    }

    /**
     * ARouter's green channel skips its interceptors for this one navigation.
     */
    fun open(activity: Context, pagePath: String, withGreenChannel: Boolean) {
        try {
            val arouter = ARouter.getInstance().build(pagePath)
            if (withGreenChannel) {
                arouter.greenChannel()
            }
            arouter.navigation(activity)
        } catch (e: Exception) {}
    }

    /**
     * The default requestCode of -1, and also 0, both fall through to a plain navigation with no
     * result expected.
     */
    fun openPayPage(activity: Activity, fromPage: String?, requestCode: Int = -1) {
        try {
            val arouter = ARouter.getInstance().build("/ver/pay")
            arouter.withString("from_page", fromPage)
            if (requestCode > 0) {
                arouter.navigation(activity, requestCode) // 启动带返回值的页面
            } else {
                arouter.navigation(activity)
            }
        } catch (e: Exception) {}
    }

    fun openLoginPage(activity: Activity, uiLogin: Int, requestCode: Int = -1) {
        try {
            val arouter = ARouter.getInstance().build("/app/login")
            arouter.withInt("ui_login", uiLogin)
            if (requestCode > 0) {
                arouter.navigation(activity, requestCode) // 启动带返回值的页面
            } else {
                arouter.navigation(activity)
            }
        } catch (e: Exception) {}
    }

    fun openUsageInfoPage(activity: Activity, rxTotal: String, txTotal: String, requestCode: Int = -1) {
        try {
            val arouter = ARouter.getInstance().build("/app/connected")
            arouter.withString("arg_rx_total", rxTotal)
            arouter.withString("arg_tx_total", txTotal)

            // The transition must be set on the postcard before navigation, because the animations
            // are applied when the page starts.
            arouter.withTransition(R.anim.slide_in_up, R.anim.slide_out_bottom);
            if (requestCode > 0) {
                arouter.navigation(activity, requestCode) // 启动带返回值的页面
            } else {
                arouter.navigation(activity)
            }
        } catch (e: Exception) {}
    }

    /**
     * Unlike the other helpers, this one takes no default requestCode, but a value of 0 or less
     * still gives a plain navigation.
     */
    fun openDisconnectPage(activity: Activity, requestCode: Int) {
        try {
            val arouter = ARouter.getInstance().build("/app/disconnect")
            arouter.withTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            if (requestCode > 0) {
                arouter.navigation(activity, requestCode) // 启动带返回值的页面
            } else {
                arouter.navigation(activity)
            }
        } catch (e: Exception) {}
    }

    fun openConnectPage(activity: Activity, requestCode: Int) {
        try {
            val arouter = ARouter.getInstance().build("/app/connect")
            // nextInt(3) yields 0, 1 or 2, and the result is passed unchanged as the connect type
            // extra.
            val randomNum = Random().nextInt(3)
            Lg.d("Random Connect Num : $randomNum")
            arouter.withInt("arg_connect_type", randomNum)

            arouter.withTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            if (requestCode > 0) {
                arouter.navigation(activity, requestCode) // 启动带返回值的页面
            } else {
                arouter.navigation(activity)
            }
        } catch (e: Exception) {}
    }
}
