// Stand-in for the Bukkit API's events: only what ServerMain uses.
package org.bukkit.event

interface Listener

/** Marks a listener's method that the plugin manager calls with each event of its parameter's type. */
@Target(AnnotationTarget.FUNCTION)
annotation class EventHandler
