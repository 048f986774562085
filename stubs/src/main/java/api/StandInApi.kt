// Stand-in for the FlexyBot API, a remote server: its WebSocket over TLS,
// wss://api.flexy.bot/projects/<projectId>/connections/socket, on 127.0.0.1:443 with the
// self-signed certificate in the key store that the first argument names (stubs/api.p12).
package api

import io.ktor.server.application.install
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

/**
 * Prints each connection's project and Authorization header, welcomes it with event 1 and prints
 * the events it sends; sends each line of standard input (one JSON event) to the connected plugins,
 * and closes their connections on the line `close`.
 */
fun main(args: Array<String>) {
    val password = "changeit".toCharArray()
    val keyStore = KeyStore.getInstance(File(args.getOrElse(0) { "stubs/api.p12" }), password)
    val sessions = CopyOnWriteArrayList<DefaultWebSocketSession>()
    embeddedServer(Netty, applicationEngineEnvironment {
        sslConnector(keyStore, "api", { password }, { password }) {
            host = "127.0.0.1"
            port = 443
        }
        module {
            install(WebSockets)
            routing {
                webSocket("/projects/{projectId}/connections/socket") {
                    println("Project ${call.parameters["projectId"]}: ${call.request.headers["Authorization"]}")
                    sessions += this
                    send(Frame.Text("""{"type":1,"data":{}}"""))
                    try {
                        for (frame in incoming) if (frame is Frame.Text) println(frame.readText())
                    } finally {
                        sessions -= this
                        println("Closed: ${closeReason.await()}")
                    }
                }
            }
        }
    }).start()
    for (line in generateSequence(::readLine)) runBlocking {
        sessions.forEach { if (line == "close") it.close() else it.send(Frame.Text(line)) }
    }
}
