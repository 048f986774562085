// Stand-in for a BungeeCord proxy, which is not rebuilt here: a ProxyServer around the real API's
// PluginManager that loads and enables the plugins in plugins/ and reads console lines, where a few
// lines play the players. Everything else a proxy does throws UnsupportedOperationException.
package proxy

import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.SocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import kotlin.system.exitProcess
import net.md_5.bungee.api.Callback
import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.ProxyConfig
import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.ReconnectHandler
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.config.ConfigurationAdapter
import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.event.LoginEvent
import net.md_5.bungee.api.plugin.Plugin
import net.md_5.bungee.api.plugin.PluginManager
import net.md_5.bungee.api.scheduler.ScheduledTask
import net.md_5.bungee.api.scheduler.TaskScheduler

private fun no(): Nothing = throw UnsupportedOperationException()

/** An object of the interface whose calls [answer] answers; it equals only itself. */
fun <T> standIn(type: Class<T>, answer: (Method, Array<Any?>) -> Any?): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
        when (method.name) {
            "equals" -> self === args[0]
            "hashCode" -> System.identityHashCode(self)
            else -> answer(method, args ?: arrayOf())
        }
    })

/** A player, or the console when [id] is null, that prints the plain text of what it is sent. */
fun <T : CommandSender> sender(type: Class<T>, name: String, id: UUID?) = standIn(type) { method, args ->
    when (method.name) {
        "getName", "toString" -> name
        "getUniqueId" -> id
        "hasPermission" -> id == null
        "sendMessage" -> {
            val text = when (val message = args.last()) {
                is Array<*> -> message.joinToString("") { (it as BaseComponent).toPlainText() }
                is BaseComponent -> message.toPlainText()
                else -> message.toString()
            }
            println(if (id == null) text else "$name receives: $text")
        }
        else -> no()
    }
}

/** Runs async tasks on a thread pool and keeps them by plugin. */
class Scheduler : TaskScheduler {
    private val pool = Executors.newCachedThreadPool()
    private val tasks = ConcurrentHashMap<Plugin, MutableList<Future<*>>>()

    override fun runAsync(owner: Plugin, task: Runnable): ScheduledTask {
        tasks.getOrPut(owner) { CopyOnWriteArrayList() } += pool.submit(task)
        // The task returned here throws on every call, whereas BungeeCord's task reports its id,
        // owner and runnable and can be cancelled.
        return standIn(ScheduledTask::class.java) { _, _ -> no() }
    }

    override fun cancel(owner: Plugin) = tasks.remove(owner)?.count { it.cancel(true) } ?: 0
    override fun cancel(id: Int) = no()
    override fun cancel(task: ScheduledTask) = no()
    override fun schedule(owner: Plugin, task: Runnable, delay: Long, unit: TimeUnit) = no()
    override fun schedule(owner: Plugin, task: Runnable, delay: Long, period: Long, unit: TimeUnit) = no()
    override fun unsafe() = no()
}

class StandInProxy : ProxyServer() {
    private val logger = Logger.getLogger("Proxy")
    private val plugins = PluginManager(this)
    private val scheduler = Scheduler()
    private val console = sender(CommandSender::class.java, "CONSOLE", null)
    /** Connected players, by name. */
    val players = ConcurrentHashMap<String, ProxiedPlayer>()

    override fun getName() = "StandInProxy"
    override fun getLogger() = logger
    override fun getPluginManager() = plugins
    override fun getScheduler() = scheduler
    override fun getConsole() = console
    override fun getPluginsFolder() = File("plugins")
    override fun getPlayers() = players.values
    /**
     * Names match only in their exact case here; BungeeCord's own proxy looks players up without
     * regard to case.
     */
    override fun getPlayer(name: String) = players[name]
    override fun getPlayer(id: UUID) = players.values.find { it.uniqueId == id }
    override fun getDisabledCommands() = listOf<String>()
    /** Logs no commands. */
    override fun getConfig() = standIn(ProxyConfig::class.java) { _, _ -> false }

    override fun getVersion() = no()
    override fun getTranslation(name: String, vararg args: Any) = no()
    override fun getServers() = no()
    override fun getServerInfo(name: String) = no()
    override fun getConfigurationAdapter() = no()
    override fun setConfigurationAdapter(adapter: ConfigurationAdapter) = no()
    override fun getReconnectHandler() = no()
    override fun setReconnectHandler(handler: ReconnectHandler) = no()
    override fun stop() = no()
    override fun stop(reason: String) = no()
    override fun registerChannel(channel: String) = no()
    override fun unregisterChannel(channel: String) = no()
    override fun getChannels() = no()
    override fun getGameVersion() = no()
    override fun getProtocolVersion() = no()
    override fun constructServerInfo(name: String, address: java.net.InetSocketAddress, motd: String, restricted: Boolean) = no()
    override fun constructServerInfo(name: String, address: SocketAddress, motd: String, restricted: Boolean) = no()
    override fun getOnlineCount() = no()
    override fun broadcast(message: String) = no()
    override fun broadcast(vararg message: BaseComponent) = no()
    override fun broadcast(message: BaseComponent) = no()
    override fun matchPlayer(name: String) = no()
    override fun createTitle() = no()
    override fun unsafe() = no()

    fun player(name: String) = players[name] ?: sender(ProxiedPlayer::class.java, name, UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()))

    /** A player logs in, and is kept once every plugin has let the login through. */
    fun login(name: String) {
        val player = player(name)
        plugins.callEvent(LoginEvent(null, Callback { _, _ ->
            players[name] = player
            println("$name got in.")
        }))
    }
}

/** Reads console lines: `login NAME`, `NAME /COMMAND` (the player runs it), `stop`, or else a console command. */
fun main() {
    val proxy = StandInProxy()
    ProxyServer.setInstance(proxy)
    proxy.pluginManager.detectPlugins(proxy.pluginsFolder)
    proxy.pluginManager.loadPlugins()
    proxy.pluginManager.enablePlugins()
    for (line in generateSequence(::readLine)) {
        val words = line.split(" ", limit = 2)
        val command = words.getOrNull(1)?.takeIf { it.startsWith("/") }?.substring(1)
        val sender = if (command != null) proxy.player(words[0]) else proxy.console
        when {
            line == "stop" -> break
            words[0] == "login" -> proxy.login(words[1])
            !proxy.pluginManager.dispatchCommand(sender, command ?: line) -> sender.sendMessage("Unknown command.")
        }
    }
    proxy.pluginManager.plugins.forEach { it.onDisable() }
    exitProcess(0)
}
