/*
 * A Bukkit plugin that links the server to a remote connection held by Socket. It reads a token
 * from config (or takes one from the console command), passes it to Socket.connect, and registers
 * itself as Socket.listener so incoming numbered events reach handleEvent. Joins, quits, chat and
 * uses of remotely registered commands go out as numbered events through Socket.sendEvent, each
 * launched on the shared IO coroutineScope. Commands are added to and removed from the server's
 * command map by reflection, then resent to clients through syncCommands. onDisable cancels the
 * scope, disconnects and clears the listener.
 */
package bot.flexy.minecraft

import java.lang.reflect.Field
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandMap
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.help.GenericCommandHelpTopic
import org.bukkit.plugin.java.JavaPlugin

class ServerMain : JavaPlugin(), Listener, Socket.Listener {
    companion object {
        /**
         * Tries the identifier as a player name first, then as a UUID; UUID.fromString throws
         * IllegalArgumentException for a non-UUID string, which is swallowed, so an offline name
         * like "Steve" yields null.
         */
        fun player(identifier: String): Player? {
            var player = Bukkit.getPlayer(identifier)
            if (player == null) {
                try {
                    player = Bukkit.getPlayer(UUID.fromString(identifier))
                } catch (_: IllegalArgumentException) {
                }
            }
            return player
        }
    }

    /**
     * Every outgoing send is launched here so Bukkit event threads do not wait on the network; the
     * scope is cancelled in onDisable.
     */
    val coroutineScope = CoroutineScope(Dispatchers.IO)

    override fun onEnable() {
        super.onEnable()
        saveDefaultConfig()
        // Set before any connect call so events arriving on a new connection already have a
        // receiver.
        Socket.listener = this

        val tokenString = config.getString("token")
        // The "change_me" value is treated the same as a missing token, and no connection is
        // attempted.
        if (tokenString == null || tokenString == "change_me") {
            prefixPrint("---------------------------------------")
            prefixPrint("Token is not set. You can retrieve it on FlexyBot panel and then use the following command via console: flexybot token <token>")
            prefixPrint("---------------------------------------")
        } else {
            val token = decodeToken(tokenString)
            if (token == null) {
                prefixPrint("---------------------------------------")
                prefixPrint("Token is invalid. You can retrieve it on FlexyBot panel and then use the following command via console: flexybot token <token>")
                prefixPrint("---------------------------------------")
            } else {
                coroutineScope.launch {
                    Socket.connect(token)
                }
            }
        }
        // Registered whatever the token state, so join, quit and chat handlers launch sends even
        // when no connection was started.
        server.pluginManager.registerEvents(this, this)
    }

    override fun onDisable() {
        super.onDisable()
        // The scope is cancelled first so no new sends start, then runBlocking holds the disabling
        // thread until Socket.disconnect returns.
        coroutineScope.cancel()
        runBlocking {
            Socket.disconnect()
        }
        // Cancel all tasks just in case
        @Suppress("DEPRECATION")
        server.scheduler.cancelTasks(this)
        Socket.listener = null
    }

    /**
     * Dispatches on the numeric event type; unknown types do nothing. Hard casts such as
     * data["player"] as String throw if the key is missing or not a string. Types 3 and 6 run on
     * the calling thread, while 4, 5 and 7 are handed to the main thread with zero delay.
     */
    override suspend fun handleEvent(type: Long, data: Map<*, *>) {
        when (type) {
            // Pong
            1L -> {
                // The pong is sent as event 5 in its own coroutine, so handleEvent returns without
                // waiting for it.
                coroutineScope.launch {
                    Socket.sendEvent(5L, mapOf())
                }
            }
            // Request players
            2L -> {
                val list: MutableList<Map<String, String?>> = mutableListOf()
                val onlinePlayers = Bukkit.getOnlinePlayers()
                val offlinePlayers = Bukkit.getOfflinePlayers()
                // Offline records can include players who are online now; this set of UUID strings
                // skips them, so online A with offline records A and B gives the list [A, B].
                val onlineIDs = HashSet(onlinePlayers.map { it.uniqueId.toString() })
                for (player in onlinePlayers) {
                    list.add(
                        mapOf(
                            "id" to player.uniqueId.toString(),
                            "name" to player.name
                        )
                    )
                }
                for (player in offlinePlayers) {
                    if (onlineIDs.contains(player.uniqueId.toString())) continue
                    list.add(
                        mapOf(
                            "id" to player.uniqueId.toString(),
                            "name" to player.name
                        )
                    )
                }
                // Called directly, so handleEvent suspends until the player list is sent.
                Socket.sendEvent(2L, mapOf("players" to list))
            }
            // Send message to player
            3L -> {
                player(data["player"] as String)?.sendMessage(data["content"] as String)
            }
            // Register command
            4L -> {
                val name = data["name"] as String
                // The safe cast gives null for a missing or non-string value, whereas name must be
                // a string.
                val description = data["description"] as? String?
                val usage = data["usage"] as? String?
                val permission = data["permission"] as? String?
                // The command map belongs to the server's main thread, as kicks do below.
                Bukkit.getScheduler().scheduleSyncDelayedTask(this, {
                    registerCommand(name, description, usage, permission)
                }, 0L)
            }
            // Unregister command
            5L -> {
                val name = data["name"] as String
                Bukkit.getScheduler().scheduleSyncDelayedTask(this, { unregisterCommand(name) }, 0L)
            }
            // Broadcast message
            6L -> {
                Bukkit.broadcastMessage(data["content"] as String)
            }
            // Kick player
            7L -> {
                @Suppress("DEPRECATION")
                Bukkit.getScheduler().scheduleSyncDelayedTask(this, {
                    // A null kick message is passed through as is.
                    player(data["player"] as String)?.kickPlayer(data["message"] as? String)
                }, 0L)
            }
        }
    }

    @EventHandler
    @Suppress("unused")
    fun onPlayerQuit(e: PlayerQuitEvent) {
        // Quit is reported as event 4, carrying only the player's UUID.
        coroutineScope.launch {
            Socket.sendEvent(4L, mapOf("player" to e.player.uniqueId.toString()))
        }
    }

    @EventHandler
    @Suppress("unused")
    fun onPlayerJoin(e: PlayerJoinEvent) {
        coroutineScope.launch {
            // Join is reported as event 3.
            Socket.sendEvent(3L, mapOf("player" to e.player.uniqueId.toString()))
        }
    }

    @EventHandler
    @Suppress("unused")
    fun onMessage(e: AsyncPlayerChatEvent) {
        coroutineScope.launch {
            // Chat is reported as event 1; this handler can run off the main thread, and it only
            // reads the event.
            Socket.sendEvent(1L, mapOf("sender" to e.player.uniqueId.toString(), "content" to e.message))
        }
    }

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        if (label == "flexybot") {
            // Only the console, and only when it reports op status, may set the token; every other
            // sender is refused.
            if (sender !is ConsoleCommandSender || !sender.isOp) {
                sender.sendMessage(
                    "You do not have access to this command."
                )
                return true
            }

            // Exactly two arguments, "token" followed by a non-empty value, are accepted.
            if (args.size != 2 || args[0] != "token" || args[1].isEmpty()) {
                sender.sendMessage("Usage: /flexybot token <token>")
                return true
            }

            // The token is decoded before saving, so a value that fails to decode is never written
            // to config.
            val token = decodeToken(args[1])
            if (token == null) {
                sender.sendMessage("Token is invalid.")
                return true
            }

            config.set("token", args[1])
            saveConfig()
            sender.sendMessage(
                "Token set."
            )

            coroutineScope.launch {
                Socket.connect(token)
            }
            return true
        }
        // Any other label falls back to JavaPlugin's default handling.
        return super.onCommand(sender, command, label, args)
    }

    fun registerCommand(name: String, description: String?, usage: String?, permission: String?) {
        try {
            // Get server's CommandMap
            val serverClass = Bukkit.getServer()::class.java
            // getDeclaredField looks only at the runtime server class itself, not its
            // superclasses; any reflection failure in this method ends in the catch below.
            val commandMapField = serverClass.getDeclaredField("commandMap")
            commandMapField.isAccessible = true
            val commandMap = commandMapField.get(Bukkit.getServer()) as CommandMap

            // Create new PluginCommand
            val pluginCommandClass = PluginCommand::class.java
            val constructor =
                pluginCommandClass.getDeclaredConstructor(String::class.java, org.bukkit.plugin.Plugin::class.java)
            constructor.isAccessible = true
            // The PluginCommand constructor is not public, hence setAccessible, and this plugin
            // becomes the command's owner.
            val pluginCommand = constructor.newInstance(name, this)

            // Set command properties
            pluginCommand.description = description ?: ""
            pluginCommand.usage = usage ?: "/$name"
            pluginCommand.aliases = listOf(name)
            if (permission != null) pluginCommand.permission = permission

            // The executor checks the permission again at use time, then reports event 6 with the
            // command name, the player's UUID and the raw argument array; it returns true so
            // Bukkit never prints usage text.
            pluginCommand.setExecutor { sender, _, _, args ->
                if (sender !is Player) {
                    sender.sendMessage(
                        "Only players can use this command."
                    )
                    return@setExecutor true
                }
                if (permission != null && !sender.hasPermission(permission)) {
                    sender.sendMessage(
                        "You do not have permission to use this command."
                    )
                    return@setExecutor true
                }
                coroutineScope.launch {
                    Socket.sendEvent(
                        6L,
                        mapOf("name" to name, "player" to sender.uniqueId.toString(), "arguments" to args)
                    )
                }
                true
            }

            // Register command with CommandMap
            commandMap.register(this.name, pluginCommand)

            // Add command to help map
            val helpTopic = GenericCommandHelpTopic(pluginCommand)
            // The help topic lets the command appear in the server's help listing.
            Bukkit.getHelpMap().addTopic(helpTopic)

            // Sync commands to players
            syncCommands()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the main thread via the scheduler; unlike registerCommand, reflection errors on
     * commandMap are not caught here.
     */
    fun unregisterCommand(name: String) {
        // Get server's CommandMap
        val serverClass = Bukkit.getServer()::class.java
        val commandMapField = serverClass.getDeclaredField("commandMap")
        commandMapField.isAccessible = true
        val commandMap = commandMapField.get(Bukkit.getServer()) as CommandMap

        // Get the command from the CommandMap
        val command: Command? = commandMap.getCommand(name)

        // An unknown name changes nothing and triggers no sync.
        if (command != null) {
            // Unregister the command from the CommandMap
            command.unregister(commandMap)

            // Each knownCommands entry whose value is this command object is removed, which covers
            // both the plain name and the prefixed "plugin:name" key that register adds.
            try {
                // Access the knownCommands field directly with declared field
                val knownCommandsField: Field? = getDeclaredFieldRecursively(
                    commandMap.javaClass,
                    "knownCommands"
                )
                // The field is searched up the class chain because the runtime command map class
                // may inherit it.
                if (knownCommandsField != null) {
                    val knownCommands: MutableMap<*, *> = knownCommandsField[commandMap] as MutableMap<*, *>
                    val iter = knownCommands.entries.iterator()
                    while (iter.hasNext()) {
                        val entry = iter.next()
                        if (entry.value == command) {
                            iter.remove()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Remove command from help map
            val helpMap = Bukkit.getHelpMap()
            val helpTopics = helpMap.helpTopics
            // Help topic names carry a leading slash, so "/$name" matches the topic added at
            // registration.
            helpTopics.removeIf { topic -> topic is GenericCommandHelpTopic && topic.name == "/$name" }

            // Sync commands to players
            syncCommands()
        }
    }

    private fun syncCommands() {
        // Resolve the versioned CraftServer class and let it resend its command tree
        val serverClass = server.javaClass
        // Takes the fourth dot-separated segment of the server's package, the one after
        // org.bukkit.craftbukkit; a package with fewer segments throws here.
        val version = serverClass.`package`.name.split('.')[3]
        val craftServerClass = Class.forName("org.bukkit.craftbukkit.$version.CraftServer")
        val syncCommandsMethod = craftServerClass.getMethod("syncCommands")
        syncCommandsMethod.invoke(server)

        // Sync commands to players
        for (player in Bukkit.getOnlinePlayers()) {
            // Resends each online player's command list so tab completion reflects the change.
            player.updateCommands()
        }
    }

    /**
     * Walks from the given class up through its superclasses, returning the first field with that
     * name made accessible, or null once the chain runs out.
     */
    private fun getDeclaredFieldRecursively(
        clazz: Class<*>,
        fieldName: String
    ): Field? {
        var currentClass: Class<*>? = clazz
        while (currentClass != null) {
            try {
                val field = currentClass.getDeclaredField(fieldName)
                field.isAccessible = true
                return field
            } catch (e: NoSuchFieldException) {
                currentClass = currentClass.superclass
            }
        }
        return null
    }
}
