// Stand-in for a Bukkit server, which is not rebuilt here: it loads and enables the plugins in
// plugins/, keeps their commands, events, tasks and help topics, and reads console lines, where a
// few lines play the players. The plugin reads the version from this package's name.
package org.bukkit.craftbukkit.v1_20_R3

import java.io.File
import java.lang.reflect.Method
import java.net.URLClassLoader
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer
import org.bukkit.Server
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
import org.bukkit.help.HelpMap
import org.bukkit.help.HelpTopic
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml

/** Keeps each command under its name and under "prefix:name". */
class SimpleCommandMap : CommandMap {
    private val knownCommands = ConcurrentHashMap<String, Command>()

    override fun register(fallbackPrefix: String, command: Command): Boolean {
        knownCommands["${fallbackPrefix.lowercase()}:${command.name}"] = command
        return knownCommands.putIfAbsent(command.name, command) == null
    }

    override fun getCommand(name: String) = knownCommands[name.lowercase()]

    fun dispatch(sender: CommandSender, line: String): Boolean {
        val words = line.split(" ")
        return getCommand(words[0])?.execute(sender, words[0], words.drop(1).toTypedArray()) != null
    }
}

class CraftServer : Server, PluginManager, BukkitScheduler, HelpMap, ConsoleCommandSender {
    private val commandMap = SimpleCommandMap()
    private val mainThread = Executors.newSingleThreadScheduledExecutor { Thread(it, "Server thread") }
    private val tasks = ConcurrentHashMap<Plugin, MutableList<Future<*>>>()
    private val handlers = CopyOnWriteArrayList<Pair<Listener, Method>>()
    private val plugins = mutableListOf<JavaPlugin>()
    /** Every player seen, by lower-case name. */
    private val players = ConcurrentHashMap<String, StandInPlayer>()

    inner class StandInPlayer(override val name: String) : Player {
        override val uniqueId: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
        var online = false
        override var isOp = false

        override fun hasPermission(name: String) = isOp
        override fun sendMessage(message: String) = println("$name receives: $message")
        // Empty in this stub; Bukkit's Player.updateCommands resends the command list to the
        // client.
        override fun updateCommands() {}

        override fun kickPlayer(message: String?) {
            check(Thread.currentThread().name == "Server thread") { "Asynchronous player kick!" }
            println("$name was kicked: $message")
            quit(this)
        }
    }

    override val pluginManager get() = this
    override val scheduler get() = this
    override val helpMap get() = this
    override val helpTopics = CopyOnWriteArrayList<HelpTopic>()
    override val onlinePlayers get() = players.values.filter { it.online }
    override val offlinePlayers get() = players.values.toTypedArray<OfflinePlayer>()
    override val isOp = true

    /**
     * Only an exact name, in any case, matches here, whereas Bukkit's getPlayer(String) also falls
     * back to an online player whose name starts with the text.
     */
    override fun getPlayer(name: String) = players[name.lowercase()]?.takeIf { it.online }
    override fun getPlayer(id: UUID) = onlinePlayers.find { it.uniqueId == id }

    override fun broadcastMessage(message: String): Int {
        val online = onlinePlayers
        (online + this).forEach { it.sendMessage(message) }
        return online.size
    }

    override fun sendMessage(message: String) = println(message)
    override fun hasPermission(name: String) = true
    override fun addTopic(topic: HelpTopic) {
        helpTopics += topic
    }

    override fun registerEvents(listener: Listener, plugin: Plugin) {
        listener.javaClass.methods.filter { it.isAnnotationPresent(EventHandler::class.java) }.forEach { handlers += listener to it }
    }

    fun callEvent(event: Any) = handlers.filter { it.second.parameterTypes[0].isInstance(event) }.forEach { it.second.invoke(it.first, event) }

    override fun scheduleSyncDelayedTask(plugin: Plugin, task: Runnable, delay: Long): Int {
        val pluginTasks = tasks.getOrPut(plugin) { CopyOnWriteArrayList() }
        pluginTasks += mainThread.schedule(task, delay * 50, TimeUnit.MILLISECONDS)
        // Gives how many tasks this plugin has scheduled so far, whereas Bukkit returns the new
        // task's id.
        return pluginTasks.size
    }

    override fun cancelTasks(plugin: Plugin) {
        tasks.remove(plugin)?.forEach { it.cancel(false) }
    }

    /** Would send each online player the command tree, which like the command map is the main thread's. */
    fun syncCommands() {
        check(Thread.currentThread().name == "Server thread") { "Asynchronous command sync!" }
        println("Commands synced.")
    }

    /** Loads a plugin's jar as Bukkit does, from its plugin.yml. */
    fun load(jar: File) {
        val loader = URLClassLoader(arrayOf(jar.toURI().toURL()), javaClass.classLoader)
        val description = loader.findResource("plugin.yml").openStream().use { Yaml().load<Map<String, Any>>(it) }
        val plugin = loader.loadClass(description["main"] as String).getConstructor().newInstance() as JavaPlugin
        plugin.name = description["name"] as String
        plugin.server = this
        plugin.dataFolder = File(jar.parentFile, plugin.name)
        (description["commands"] as? Map<*, *>)?.keys?.forEach { commandMap.register(plugin.name, PluginCommand(it as String, plugin)) }
        plugins += plugin
    }

    fun player(name: String) = players.getOrPut(name.lowercase()) { StandInPlayer(name) }

    fun quit(player: StandInPlayer) {
        callEvent(PlayerQuitEvent(player))
        player.online = false
    }

    /**
     * Runs a console line: `join NAME`, `quit NAME`, `chat NAME TEXT`, `op NAME` (all permissions),
     * `NAME /COMMAND` (the player runs it), `help`, `stop`, or else a console command.
     */
    fun handle(line: String) {
        val words = line.split(" ", limit = 3)
        val command = if (words.getOrNull(1)?.startsWith("/") == true) line.substringAfter(" /") else null
        val sender: CommandSender = if (command != null) player(words[0]) else this
        when {
            line == "stop" -> plugins.forEach { it.onDisable() }
            line == "help" -> println("Help: " + helpTopics.joinToString(" ") { it.name })
            words[0] == "join" -> player(words[1]).run {
                online = true
                callEvent(PlayerJoinEvent(this))
            }
            words[0] == "quit" -> quit(player(words[1]))
            words[0] == "chat" -> callEvent(AsyncPlayerChatEvent(player(words[1]), words[2]))
            words[0] == "op" -> player(words[1]).isOp = true
            !commandMap.dispatch(sender, command ?: line) -> sender.sendMessage("Unknown command.")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = CraftServer()
            Bukkit.setServer(server)
            File("plugins").listFiles { file -> file.name.endsWith(".jar") }?.forEach(server::load)
            server.mainThread.submit { server.plugins.forEach { it.onEnable() } }.get()
            for (line in generateSequence(::readLine)) {
                server.mainThread.submit { server.handle(line) }.get()
                if (line == "stop") break
            }
            // A server still saves its worlds after it disables its plugins, so it exits a moment later.
            Thread.sleep(1000)
            exitProcess(0)
        }
    }
}
