package com.github.shadowsocks.plugin

/**
 * A profile's plugin setting in the form "id;options"; selected is the plugin id, "" when none.
 */
class PluginConfiguration(plugin: String) {
    /**
     * "p;opt=1" gives "p"; without ';' the whole trimmed string is the id.
     */
    val selected: String = plugin.substringBefore(';').trim()
}
