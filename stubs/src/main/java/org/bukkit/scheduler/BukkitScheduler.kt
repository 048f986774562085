// Stand-in for the Bukkit API's scheduler: only the members that ServerMain calls.
package org.bukkit.scheduler

import org.bukkit.plugin.Plugin

interface BukkitScheduler {
    /** Runs the task on the server's main thread after the delay, in ticks of 50 ms. */
    fun scheduleSyncDelayedTask(plugin: Plugin, task: Runnable, delay: Long): Int
    fun cancelTasks(plugin: Plugin)
}
