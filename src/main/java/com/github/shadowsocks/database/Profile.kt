package com.github.shadowsocks.database

/**
 * A shadowsocks server of the backend's list; level >= 2 marks a VIP server, accessible whether
 * this user may connect to it, position its place in the list (the list row's stable id).
 */
data class Profile(
        var id: Long = 0,
        var name: String? = "",
        var host: String = "",
        var remotePort: Int = 8388,
        var password: String = "",
        var method: String = "aes-256-gcm",
        var country: String? = null,
        var level: Int = 0,
        var accessible: Boolean = true,
        var plugin: String? = null,
        var tx: Long = 0,
        var rx: Long = 0,
        var position: Long = 0
) {
    var selected: Boolean = false

    /**
     * Hosts containing a colon are IPv6 literals and get brackets: host "::1", port 8388 gives
     * "[::1]:8388".
     */
    val formattedAddress get() = (if (host.contains(":")) "[%s]:%d" else "%s:%d").format(host, remotePort)
    /**
     * A null or empty name falls back to the address.
     */
    val formattedName get() = if (name.isNullOrEmpty()) formattedAddress else name!!
}
