// Stand-in for the Bukkit API's commands: only the members that ServerMain calls.
package org.bukkit.command

import org.bukkit.plugin.Plugin

interface CommandSender {
    val isOp: Boolean
    fun sendMessage(message: String)
    fun hasPermission(name: String): Boolean
}

interface ConsoleCommandSender : CommandSender

fun interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

abstract class Command(val name: String) {
    var description = ""
    var usage = ""
    var aliases = listOf<String>()
    var permission: String? = null

    abstract fun execute(sender: CommandSender, label: String, args: Array<out String>): Boolean

    /** Leaves the map's entries in place. */
    fun unregister(commandMap: CommandMap) = true
}

/** A plugin's command; it runs its executor, at first the plugin itself. */
class PluginCommand internal constructor(name: String, plugin: Plugin) : Command(name) {
    private var executor: CommandExecutor = plugin

    fun setExecutor(executor: CommandExecutor) {
        this.executor = executor
    }

    override fun execute(sender: CommandSender, label: String, args: Array<out String>) =
        executor.onCommand(sender, this, label, args)
}

interface CommandMap {
    fun register(fallbackPrefix: String, command: Command): Boolean
    fun getCommand(name: String): Command?
}
