package com.github.shadowsocks.bg

object BaseService {
    /**
     * States of the VPN service; canStop marks the states a user may stop from.
     */
    enum class State(val canStop: Boolean = false) {
        /**
         * Idle holds before any state has come from the service; Stopping cannot be stopped again.
         */
        Idle,
        Connecting(true),
        Connected(true),
        Stopping,
        Stopped,
    }
}
