package com.github.shadowsocks.aidl

/**
 * Totals of one VPN session in bytes, sent by the VPN service once a second while connected.
 */
data class TrafficStats(val txTotal: Long = 0, val rxTotal: Long = 0)
