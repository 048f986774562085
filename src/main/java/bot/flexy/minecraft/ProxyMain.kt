/*
 * Bootstraps the FlexyBot plugin on a BungeeCord proxy. On enable it makes sure a data folder and
 * config.yml exist, copying the bundled default when needed, and then loads the file into the
 * shared configuration field. It warns on the console when no usable token is set. It also
 * registers a console-only "flexybot token <token>" command that writes into that same
 * configuration and saves it back to config.yml. The companion helpers resolve players and build
 * chat components, login events are held until an async task releases them, and disabling cancels
 * this plugin's tasks.
 */
package bot.flexy.minecraft

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.UUID
import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.event.LoginEvent
import net.md_5.bungee.api.event.PlayerDisconnectEvent
import net.md_5.bungee.api.plugin.Command
import net.md_5.bungee.api.plugin.Listener
import net.md_5.bungee.api.plugin.Plugin
import net.md_5.bungee.config.Configuration
import net.md_5.bungee.config.ConfigurationProvider
import net.md_5.bungee.config.YamlConfiguration
import net.md_5.bungee.event.EventHandler
import net.md_5.bungee.event.EventPriority

/**
 * Main class for [BungeeCord](https://github.com/SpigotMC/BungeeCord) (or [Waterfall](https://github.com/PaperMC/Waterfall)) FlexyBot plugin.
 *
 * Available bootstrap methods:
 *  - [Plugin.onEnable]
 *  - [Plugin.onDisable]
 */
class ProxyMain : Plugin(), Listener {

    /**
     * Plugin's configuration.
     */
    lateinit var configuration: Configuration

    companion object {

        /**
         * Gets [ProxiedPlayer] object of the player matching [identifier].
         *
         * @param identifier Player's uuid or name.
         * @return [ProxiedPlayer] for uuid or name, if corresponding player is available.
         */
        fun player(identifier: String): ProxiedPlayer? {
            // The name lookup runs first, and the UUID lookup runs only when no player has that
            // name.
            val player = ProxyServer.getInstance().getPlayer(identifier)
            return if (player == null) {
                try {
                    // A plain name such as "Steve" makes UUID.fromString throw
                    // IllegalArgumentException, which is caught below so the method returns null
                    // instead.
                    ProxyServer.getInstance().getPlayer(UUID.fromString(identifier))
                } catch (e: IllegalArgumentException) {
                    null
                }
            } else player
        }

        /**
         * Builds text component, so that it will show messages correctly.
         * @param string String to build the text component from.
         * @return [BaseComponent] of processed [string].
         */
        fun prepareTextComponent(string: String): Array<BaseComponent> {
            // Legacy colour codes in the string become styled components, and callers spread the
            // array into sendMessage.
            return TextComponent.fromLegacyText(string)
        }

    }

    override fun onEnable() {
        super.onEnable()
        if (!dataFolder.exists()) {
            dataFolder.mkdir()
        }
        val configFile = File(dataFolder, "config.yml")
        if (!configFile.exists()) {
            try {
                // The default is copied only when config.yml is absent, so an edited file is never
                // overwritten; a failed copy is printed and enabling continues.
                getResourceAsStream("config.yml").use {
                    Files.copy(it, configFile.toPath())
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        configuration = ConfigurationProvider.getProvider(YamlConfiguration::class.java).load(File(dataFolder, "config.yml"))

        // A missing key, a non-string value, or the placeholder "change_me" all count as unset,
        // and the plugin still finishes enabling.
        if ((configuration.get("token") as? String) == null || configuration["token"] as? String == "change_me") {
            prefixPrint("---------------------------------------")
            prefixPrint("Token is not set. You can retrieve it on FlexyBot panel and then use the following command via console: flexybot token <token>")
            prefixPrint("---------------------------------------")
        }

        proxy.pluginManager.registerListener(this, this)
        proxy.pluginManager.registerCommand(this, object: Command("flexybot") {
            override fun execute(sender: CommandSender, args: Array<out String>) {
                if (sender == proxy.console) {
                    // Exactly two arguments are required, so "flexybot token 12:abc" gives args
                    // ["token", "12:abc"], and the token is stored as typed.
                    if (args.size == 2 && args[0] == "token" && args[1].isNotEmpty()) {
                        configuration.set("token", args[1])
                        // Saving right after set keeps the file in step with the in-memory
                        // configuration, so the token survives a restart.
                        ConfigurationProvider.getProvider(YamlConfiguration::class.java).save(configuration, File(dataFolder, "config.yml"))
                        sender.sendMessage(*prepareTextComponent("Token set."))
                    } else {
                        sender.sendMessage(*prepareTextComponent("Usage: /flexybot token <token>"))
                    }
                } else {
                    sender.sendMessage(*prepareTextComponent("You do not have access to this command."))
                }
            }
        })
    }

    override fun onDisable() {
        super.onDisable()
        // Cancels every task this plugin scheduled, including pending login tasks.
        proxy.scheduler.cancel(this)
    }

    // region Events

    @EventHandler
    fun onPlayerQuit(e: PlayerDisconnectEvent) {
    }

    /**
     * Priority LOW runs this handler before handlers at the default priority NORMAL.
     */
    @EventHandler(priority = EventPriority.LOW)
    fun onPlayerLogin(e: LoginEvent) {
        // registerIntent holds the login open until completeIntent runs in the async task, and
        // each registered intent needs a matching completion or the login never finishes.
        e.registerIntent(this)
        proxy.scheduler.runAsync(this) {
            e.completeIntent(this)
        }
    }

    // endregion

}
