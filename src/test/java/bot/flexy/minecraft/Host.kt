package bot.flexy.minecraft

import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.fail

/** A folder whose plugins/ holds the built jar, as a host's folder does. */
fun hostFolder(): File = Files.createTempDirectory("host").toFile().also {
    File(System.getProperty("plugin.jar")).copyTo(File(it, "plugins/FlexyBot.jar"))
}

/**
 * A stand-in from stubs/ run as its own process in [folder], with this JVM's hosts file and trust
 * store, and driven through its standard input and output.
 */
class Host(folder: File, main: String, vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(
        listOf(File(System.getProperty("java.home"), "bin/java").path) +
            listOf("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword").map { "-D$it=${System.getProperty(it)}" } +
            listOf("-cp", System.getProperty("stubs.dir") + "/target/stubs-1.0-all.jar", main) + args
    ).directory(folder).redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()

    init {
        thread(isDaemon = true) {
            process.inputStream.bufferedReader().forEachLine {
                println("${main.substringAfterLast('.')}: $it")
                lines.put(it)
            }
        }
    }

    fun send(line: String) = process.outputStream.run {
        write("$line\n".toByteArray())
        flush()
    }

    /** Waits for a line holding [text]; returns the lines read, that one last. */
    fun await(text: String): List<String> {
        val read = mutableListOf<String>()
        while (read.lastOrNull()?.contains(text) != true) {
            read += lines.poll(30, TimeUnit.SECONDS) ?: fail("No \"$text\" after:\n" + read.joinToString("\n"))
        }
        return read
    }

    val alive get() = process.isAlive

    /** Sends `stop`; returns the exit code. */
    fun stop(): Int {
        send("stop")
        return exitCode()
    }

    fun exitCode(): Int = process.waitFor()

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
