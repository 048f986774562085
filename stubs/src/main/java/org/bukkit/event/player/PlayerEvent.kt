// Stand-in for the Bukkit API's player events: only what ServerMain uses.
package org.bukkit.event.player

import org.bukkit.entity.Player

open class PlayerEvent(val player: Player)

class PlayerJoinEvent(player: Player) : PlayerEvent(player)

class PlayerQuitEvent(player: Player) : PlayerEvent(player)

class AsyncPlayerChatEvent(player: Player, val message: String) : PlayerEvent(player)
