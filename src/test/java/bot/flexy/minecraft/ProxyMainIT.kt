package bot.flexy.minecraft

import java.io.File
import java.util.UUID
import net.md_5.bungee.api.ProxyServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import proxy.StandInProxy

/** ProxyMain as the stand-in BungeeCord proxy loads it; each job follows the one before. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.MethodName::class)
class ProxyMainIT {
    private val folder = hostFolder()
    private val config = File(folder, "plugins/FlexyBot/config.yml")
    /**
     * A var, because P2 stops this process and starts a new one on the same folder.
     */
    private var proxy = proxy()

    private fun proxy() = Host(folder, "proxy.StandInProxyKt")

    @AfterAll
    fun close() = proxy.close()

    @Test
    fun `P1 enable copies the config and tells a missing token`() {
        proxy.await("Token is not set.")
        assertEquals("token: change_me", config.readText().trim())
    }

    @Test
    fun `P2 only the console sets the token, which stays after a restart`() {
        proxy.send("Steve /flexybot token 42:abc")
        proxy.await("Steve receives: You do not have access to this command.")
        proxy.send("flexybot token")
        proxy.await("Usage: /flexybot token <token>")
        proxy.send("flexybot token 42:abc")
        proxy.await("Token set.")
        proxy.stop()
        proxy = proxy()
        // await returns every line up to the enable line, so this proves that no missing-token
        // warning came before it.
        assertFalse(proxy.await("Enabled plugin FlexyBot").any { "Token is not set" in it })
        assertEquals("token: 42:abc", config.readText().trim())
    }

    @Test
    fun `P3 a login is held by the plugin, then let through`() {
        proxy.send("login Steve")
        proxy.await("Steve got in.")
    }

    @Test
    fun `P4 player finds a connected player by name or UUID, and stop disables the plugin`() {
        val standIn = StandInProxy()
        ProxyServer.setInstance(standIn)
        val steve = standIn.player("Steve")
        // player only builds a player; putting it in players is what makes it connected, which the
        // lookups below need.
        standIn.players["Steve"] = steve
        assertSame(steve, ProxyMain.player("Steve"))
        assertSame(steve, ProxyMain.player(steve.uniqueId.toString()))
        assertNull(ProxyMain.player("Alex"))
        assertNull(ProxyMain.player(UUID.randomUUID().toString()))
        assertEquals(0, proxy.stop())
    }
}
