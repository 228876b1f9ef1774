/*
 * Stack-trace logging, and a message that falls back to the class name.
 */
package com.github.shadowsocks.utils

import android.util.Log

fun printLog(t: Throwable) = Lg.d("printLog", Log.getStackTraceString(t))

val Throwable.readableMessage: String get() = localizedMessage ?: javaClass.name
