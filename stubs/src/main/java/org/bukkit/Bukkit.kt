// Stand-in for the Bukkit API, which no registry here serves: only the members that ServerMain
// calls. The server behind it is the stand-in org.bukkit.craftbukkit.v1_20_R3.CraftServer.
package org.bukkit

import java.util.UUID
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.help.HelpMap
import org.bukkit.plugin.PluginManager
import org.bukkit.scheduler.BukkitScheduler

interface OfflinePlayer {
    val uniqueId: UUID
    val name: String?
}

interface Server {
    val pluginManager: PluginManager
    val scheduler: BukkitScheduler
    val helpMap: HelpMap
    val onlinePlayers: Collection<Player>
    val offlinePlayers: Array<OfflinePlayer>
    fun getPlayer(name: String): Player?
    fun getPlayer(id: UUID): Player?
    fun broadcastMessage(message: String): Int
}

/** The running server, as plugins reach it. */
object Bukkit {
    private lateinit var server: Server

    fun setServer(server: Server) {
        this.server = server
    }

    fun getServer() = server
    fun getPlayer(name: String) = server.getPlayer(name)
    fun getPlayer(id: UUID) = server.getPlayer(id)
    fun getOnlinePlayers() = server.onlinePlayers
    fun getOfflinePlayers() = server.offlinePlayers
    fun broadcastMessage(message: String) = server.broadcastMessage(message)
    fun getScheduler() = server.scheduler
    fun getHelpMap() = server.helpMap
}
