/*
 * Holds a fetch-scheduling entry point whose body does nothing.
 */
package com.github.shadowsocks.bg

object RemoteConfig {
    fun scheduleFetch() {
    }

}
