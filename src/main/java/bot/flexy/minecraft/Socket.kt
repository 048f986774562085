/*
 * Keeps one authenticated WebSocket connection to the project's socket endpoint running in a
 * background coroutine. Each text frame is decoded as JSON with a numeric type and a data map,
 * then handed to the listener. Sending waits until an event of type 1 has published the session.
 * Any failure waits five seconds and calls reconnect, which clears the session and job before
 * launching a new connect. All state sits in the companion object and is shared by every caller.
 */
package bot.flexy.minecraft

import com.google.gson.Gson

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSocketException
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.wss
import io.ktor.client.request.bearerAuth
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import java.io.IOException
import java.net.SocketException
import java.net.http.WebSocketHandshakeException
import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.ClosedReceiveChannelException

class Socket {
    interface Listener {
        suspend fun handleEvent(type: Long, data: Map<*, *>)
    }

    companion object {
        /**
         * Called on the IO coroutine for every parsed event, including type 1; events that arrive
         * while it is null are dropped.
         */
        var listener: Listener? = null

        private val client = HttpClient(Java) {
            install(WebSockets) {
                // The client pings every 15 seconds, which is 15000 ms.
                pingInterval = 15.seconds.inWholeMilliseconds
            }
        }

        /**
         * Set only after a type 1 event and cleared by disconnect; sendEvent polls it.
         */
        var session: DefaultClientWebSocketSession? = null
        private var connectionJob: Job? = null
        lateinit var token: Token

        /**
         * Counts failed attempts apart from policy closes. It resets on type 1 and wraps to zero
         * at 10, so the failure message prints on the 3rd failure of each run of ten, for example
         * the 3rd and 13th.
         */
        private var failures = 0

        suspend fun connect(token: Token) {
            this.token = token
            // Cancels any previous job before launching, so two receive loops never run together.
            disconnect()
            connectionJob = CoroutineScope(Dispatchers.IO).launch {
                try {
                    client.wss("wss://api.${Environment.current.getDomain()}/projects/${token.projectId}/connections/socket", {
                        bearerAuth(token.value)
                    }) {
                        while (true) {
                            // Throws ClosedReceiveChannelException once the server closes, which
                            // sends control to the catch and the retry.
                            val frame = incoming.receive()
                            if (frame !is Frame.Text) continue

                            val text = frame.readText()
                            val content = Gson().fromJson(text, Map::class.java)
                            // Gson reads untyped JSON numbers as Double, so 1.0 becomes 1 here.
                            val type = (content["type"] as? Number)?.toLong()
                                ?: throw Exception("Received an event with no/invalid type. Content: $text")
                            val data = (content["data"] as? Map<*, *>)
                                ?: throw Exception("Received an event with no data. Content: $text")

                            // Event type 1 marks the connection as established
                            if (type == 1L) {
                                session = this
                                failures = 0
                                prefixPrint("Connected.")
                            }
                            listener?.handleEvent(type, data)
                        }
                    }
                } catch (ex: Exception) {
                    if (
                        ex !is CancellationException &&
                        ex !is ClosedReceiveChannelException &&
                        ex !is WebSocketException &&
                        ex !is SocketException &&
                        ex !is WebSocketHandshakeException
                    ) ex.printStackTrace()

                    // If the connection failed before a type 1 event, session is null and so is
                    // reason, and the attempt counts as a failure.
                    val reason = session?.closeReason?.await()
                    // A policy-violation close does not add to the failure count, but it still
                    // reconnects after the delay. Neither does a cancelled job, which ends at the delay.
                    if (reason?.knownReason == CloseReason.Codes.VIOLATED_POLICY) {
                        prefixPrint("Failed to connect: ${reason.message}")
                    } else if (isActive) {
                        failures++
                        if (failures == 3) {
                            prefixPrint("Failed to connect.")
                            ex.printStackTrace()
                        }
                        if (failures >= 10) failures = 0
                    }
                    delay(5.seconds.inWholeMilliseconds)
                    // Cancels this job through disconnect, then launches the next attempt as a new
                    // job in a fresh scope.
                    reconnect()
                }
            }
        }

        suspend fun sendEvent(type: Long, data: Map<String, Any>) {
            try {
                withTimeout(20.seconds.inWholeMilliseconds) {
                    // Polls every 200 ms; if no session appears within 20 seconds, the timeout
                    // below reports it and the event is dropped.
                    while (session == null) delay(200)
                    try {
                        // Uses the same type and data envelope as incoming frames.
                        session!!.send(Frame.Text(Gson().toJson(mapOf("type" to type, "data" to data))))
                    } catch (ex: Exception) {
                        if (ex !is CancellationException && ex !is IOException) ex.printStackTrace()
                        // Not disconnect alone, which would also cancel a pending retry.
                        reconnect()
                    }
                }
            } catch (_: TimeoutCancellationException) {
                prefixPrint("Failed to send event (timeout).")
            }
        }

        suspend fun disconnect() {
            session?.apply {
                try {
                    // This isActive is the session's own, so a close frame goes out only while the
                    // session is still running.
                    if (isActive) send(Frame.Close(CloseReason(CloseReason.Codes.NORMAL, "Disconnecting.")))
                    incoming.cancel()
                    outgoing.close()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                session = null
            }
            // Also stops the receive loop, even when called from inside it.
            connectionJob?.cancel()
        }

        suspend fun reconnect() {
            disconnect()
            // Reuses the token from the last connect; because it is lateinit, calling this before
            // any connect throws.
            connect(token)
        }
    }
}
