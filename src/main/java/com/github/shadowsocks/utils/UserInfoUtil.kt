/*
 * Stores the user name, login flag, token and policy agreement under fixed keys through
 * Preferences. A null context makes every setter a no-op and every getter return an empty string
 * or false. readableFileSize separately formats byte counts for display.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.text.TextUtils

import java.text.DecimalFormat

object UserInfoUtil {

    private val KEY_USER_NAME = "FLIX_KEY_USER_NAME"
    private val KEY_USER_IS_LOGIN = "USER_NAME_PASSWD_LOGINED"

    private val KEY_TOKEN = "FLIX_KEY_TOKEN"
    private val AGREE_FLIX_TERM_POLICY = "AGREE_FLIX_TERM_POLICY"

    fun setUserName(context: Context?, userName: String?) {
        context?.let {
            // A null or empty name is ignored, so this setter can never clear a stored name.
            if (TextUtils.isEmpty(userName)) return
             Preferences.setParam(context, KEY_USER_NAME, userName!!)
        }
    }

    fun getUserName(context: Context?): String {
        context?.let {
            // The cast assumes the key holds a String, and the default is returned when it was
            // never set.
            return Preferences.getParam(context, KEY_USER_NAME, "") as String
        } ?: run {
            return ""
        }
    }

    fun setUserLogin(context: Context?, isLogin: Boolean) {
        context?.let {
            Preferences.setParam(context, KEY_USER_IS_LOGIN, isLogin)
        }
    }

    fun getUserLogin(context: Context?): Boolean {
        context?.let {
            return Preferences.getParam(context, KEY_USER_IS_LOGIN, false) as Boolean
        } ?: run {
            return false
        }
    }

    fun setToken(context: Context?, token: String?) {
        context?.let {
            // As with the user name, an empty token is skipped rather than written.
            if (TextUtils.isEmpty(token)) return
            Preferences.setParam(context, KEY_TOKEN, token!!)
        }
    }

    fun getToken(context: Context?): String {
        context?.let {
            return Preferences.getParam(context, KEY_TOKEN, "") as String
        } ?: run {
            return ""
        }
    }

    fun setAgreePolicy(context: Context?, agree: Boolean) {
        context?.let {
            Preferences.setParam(context, AGREE_FLIX_TERM_POLICY, agree)
        }
    }

    fun getAgreePolicy(context: Context?): Boolean {
        context?.let {
            return Preferences.getParam(context, AGREE_FLIX_TERM_POLICY, false) as Boolean
        } ?: run {
            return false
        }
    }

    fun readableFileSize(size: Long): String {
        // Zero and negative sizes return "0B", which has no space before the unit, because log10
        // below is undefined for them.
        if(size <= 0) return "0B"
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        // This gives the power of 1024 below size. For example, 1536 gives log10(1536)/log10(1024)
        // ≈ 1.06, which truncates to 1, so the result is 1536/1024 = 1.5 and prints "1.5 kB". A
        // size of 500 gives 0 and prints "500 B".
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
    }
}
