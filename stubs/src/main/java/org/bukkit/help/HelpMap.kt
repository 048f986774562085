// Stand-in for the Bukkit API's help: only the members that ServerMain calls.
package org.bukkit.help

import org.bukkit.command.Command

abstract class HelpTopic(val name: String)

class GenericCommandHelpTopic(command: Command) : HelpTopic("/" + command.name)

interface HelpMap {
    val helpTopics: MutableCollection<HelpTopic>
    fun addTopic(topic: HelpTopic)
}
