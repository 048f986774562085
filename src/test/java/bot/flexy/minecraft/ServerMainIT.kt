package bot.flexy.minecraft

import java.io.File
import java.util.UUID
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/** ServerMain as the stand-in Bukkit server loads it, against the stand-in FlexyBot API; each job follows the one before. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.MethodName::class)
class ServerMainIT {
    private val folder = hostFolder()
    private val config = File(folder, "plugins/FlexyBot/config.yml")
    private var api = api()
    private var server = server()
    private val steve = uuid("Steve")
    private val alex = uuid("Alex")

    private fun api() = Host(folder, "api.StandInApiKt", System.getProperty("stubs.dir") + "/api.p12")
    private fun server() = Host(folder, "org.bukkit.craftbukkit.v1_20_R3.CraftServer")
    private fun uuid(name: String) = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

    /** Runs a console line and waits for the API to receive [event]. */
    private fun step(line: String, event: String) {
        server.send(line)
        // Only the API side is awaited; what the server prints for the line is not checked.
        api.await(event)
    }

    @AfterAll
    fun close() {
        server.close()
        api.close()
    }

    @Test
    fun `S01 enable writes the config, then tells a missing and a malformed token`() {
        server.await("Token is not set.")
        assertEquals("token: change_me", config.readText().trim())
        // Writing a malformed token straight into the file and restarting checks validation at
        // enable, not only through the command.
        config.writeText("token: 42:a-b\n")
        server.stop()
        server = server()
        server.await("Token is invalid.")
    }

    @Test
    fun `S02 only the console sets a well-formed token, which connects`() {
        server.send("Steve /flexybot token 42:abc")
        server.await("Steve receives: You do not have access to this command.")
        server.send("flexybot token")
        server.await("Usage: /flexybot token <token>")
        server.send("flexybot token 42:abc:d")
        server.await("Token is invalid.")
        // A rejected token leaves the file as it was, still holding the malformed one from S01.
        assertTrue("42:a-b" in config.readText())
        server.send("flexybot token 42:abc")
        server.await("Token set.")
        assertFalse("42:a-b" in config.readText())
        // The token 42:abc yields the project id in the socket path and the Bearer secret in the
        // Authorization header.
        api.await("Project 42: Bearer abc")
    }

    @Test
    fun `S03 the connection answers event 1 and is tried again when lost, also by a send`() {
        server.await("[FlexyBot] Connected.")
        // The plugin answers the API's welcome event 1 with a type 5 event carrying empty data.
        api.await("""{"type":5,"data":{}}""")
        api.send("close")
        api.await("Closed:")
        // An event sent before the retry finds the connection gone, and the retry still comes.
        server.send("chat Steve lost")
        api.await("Project 42: Bearer abc")
        server.await("[FlexyBot] Connected.")
        // Ending the API process makes the retries fail until a new one listens again.
        api.close()
        server.await("[FlexyBot] Failed to connect.")
        api = api()
        server.await("[FlexyBot] Connected.")
    }

    @Test
    fun `S04 event 2 lists online players, then offline ones`() {
        step("join Alex", """{"type":3,"data":{"player":"$alex"}}""")
        step("join Steve", """{"type":3,"data":{"player":"$steve"}}""")
        step("quit Alex", """{"type":4,"data":{"player":"$alex"}}""")
        api.send("""{"type":2,"data":{}}""")
        assertEquals(
            """{"type":2,"data":{"players":[{"id":"$steve","name":"Steve"},{"id":"$alex","name":"Alex"}]}}""",
            api.await(""""type":2""").last()
        )
    }

    @Test
    fun `S05 event 3 messages a player by name or UUID`() {
        api.send("""{"type":3,"data":{"player":"Nobody","content":"lost"}}""")
        api.send("""{"type":3,"data":{"player":"Steve","content":"by name"}}""")
        api.send("""{"type":3,"data":{"player":"$steve","content":"by id"}}""")
        // Awaiting the last message gathers every server line before it, so the by-name message
        // must be among them and nothing for Nobody.
        val read = server.await("Steve receives: by id")
        assertTrue("Steve receives: by name" in read)
        assertFalse(read.any { "lost" in it })
    }

    @Test
    fun `S06 event 4 adds a command and its help topic on the main thread, for players with its permission`() {
        api.send("""{"type":4,"data":{"name":"warp","description":"Warps","permission":"flexy.warp"}}""")
        server.await("Commands synced.")
        server.send("help")
        assertEquals("Help: /warp", server.await("Help:").last())
        server.send("warp")
        // The console sender is refused because it is not a player.
        server.await("Only players can use this command.")
        server.send("Steve /warp home")
        server.await("Steve receives: You do not have permission to use this command.")
        server.send("op Steve")
        step("Steve /warp home", """{"type":6,"data":{"name":"warp","player":"$steve","arguments":["home"]}}""")
    }

    @Test
    fun `S07 event 5 removes the command and its help topic on the main thread`() {
        api.send("""{"type":5,"data":{"name":"warp"}}""")
        server.await("Commands synced.")
        server.send("help")
        assertFalse("/warp" in server.await("Help:").last())
        server.send("Steve /warp home")
        server.await("Steve receives: Unknown command.")
    }

    @Test
    fun `S08 event 6 broadcasts to everyone online`() {
        api.send("""{"type":6,"data":{"content":"Hello all"}}""")
        // The broadcast reaches Steve first and then prints as the console's own line; Alex left
        // in S04 and must not appear in either read.
        val read = server.await("Steve receives: Hello all") + server.await("Hello all")
        assertFalse(read.any { "Alex" in it })
    }

    @Test
    fun `S09 event 7 kicks the player on the main thread`() {
        api.send("""{"type":7,"data":{"player":"Nobody"}}""")
        api.send("""{"type":7,"data":{"player":"Steve","message":"Bye"}}""")
        server.await("Steve was kicked: Bye")
        // The kick takes Steve offline, which the API sees as a quit, event 4; Nobody is skipped.
        api.await("""{"type":4,"data":{"player":"$steve"}}""")
    }

    @Test
    fun `S10 joins, chat and quits reach the API`() {
        step("join Steve", """{"type":3,"data":{"player":"$steve"}}""")
        step("chat Steve hello there", """{"type":1,"data":{"sender":"$steve","content":"hello there"}}""")
        step("quit Steve", """{"type":4,"data":{"player":"$steve"}}""")
    }

    @Test
    fun `S11 disable closes the socket before the server exits, and the saved token connects on enable`() {
        server.send("stop")
        // The close frame itself can be lost to the client's cancelled job, so any close counts.
        api.await("Closed:")
        assertTrue(server.alive)
        assertEquals(0, server.exitCode())
        server = server()
        server.await("[FlexyBot] Connected.")
    }
}
