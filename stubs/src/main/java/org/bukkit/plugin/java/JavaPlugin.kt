// Stand-in for the Bukkit API's JavaPlugin: only the members that ServerMain calls. The server
// sets name, server and dataFolder when it loads the plugin's jar.
package org.bukkit.plugin.java

import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import org.bukkit.Server
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.plugin.Plugin

abstract class JavaPlugin : Plugin {
    override lateinit var name: String
    lateinit var server: Server
    lateinit var dataFolder: File

    private val configFile get() = File(dataFolder, "config.yml")
    val config by lazy { FileConfiguration(configFile) }

    open fun onEnable() {}

    open fun onDisable() {}

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>) = false

    /** Writes the jar's config.yml into the data folder, unless one is there. */
    fun saveDefaultConfig() {
        if (configFile.exists()) return
        dataFolder.mkdirs()
        (javaClass.classLoader as URLClassLoader).findResource("config.yml").openStream().use {
            Files.copy(it, configFile.toPath())
        }
    }

    fun saveConfig() = config.save()
}
