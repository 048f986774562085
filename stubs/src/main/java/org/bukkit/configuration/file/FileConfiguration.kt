// Stand-in for the Bukkit API's configuration: a flat YAML file, read and written with SnakeYAML.
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.Yaml

class FileConfiguration(private val file: File) {
    private val values: MutableMap<String, Any?> =
        if (file.exists()) file.reader().use { Yaml().load(it) } ?: mutableMapOf() else mutableMapOf()

    fun getString(path: String) = values[path]?.toString()

    fun set(path: String, value: Any?) {
        values[path] = value
    }

    fun save() = file.writeText(Yaml().dump(values))
}
