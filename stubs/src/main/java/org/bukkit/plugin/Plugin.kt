// Stand-in for the Bukkit API's plugins: only the members that ServerMain calls.
package org.bukkit.plugin

import org.bukkit.command.CommandExecutor
import org.bukkit.event.Listener

interface Plugin : CommandExecutor {
    val name: String
}

interface PluginManager {
    fun registerEvents(listener: Listener, plugin: Plugin)
}
