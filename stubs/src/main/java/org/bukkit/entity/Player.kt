// Stand-in for the Bukkit API's player: only the members that ServerMain calls.
package org.bukkit.entity

import org.bukkit.OfflinePlayer
import org.bukkit.command.CommandSender

interface Player : OfflinePlayer, CommandSender {
    fun kickPlayer(message: String?)
    fun updateCommands()
}
