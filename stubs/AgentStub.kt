/*
 * Stand-in for the local agent CLI that the SDK talks to (the real one is the maker's own program
 * and needs a model service). It speaks ACP, JSON-RPC 2.0 on WebSocket text frames, and computes
 * every answer from what the client sends: it repeats the prompt's text, names its images and
 * audio, and runs a read tool on linked files, asking the client's permission first.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URI
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class AgentStub {
    private class Session(val cwd: String) {
        val history = mutableListOf<Pair<String, String>>()
        @Volatile var cancelled = false
    }

    private val server = MockWebServer()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val sessionCount = AtomicInteger()

    /** Starts on localhost (port 0 picks a free one) and returns the URL the SDK connects to. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Connection())
        }
        server.start(port)
        return "ws://localhost:${server.port}/acp?peer=iflow"
    }

    fun shutdown() = server.shutdown()

    /** One client's socket: its authentication, capabilities and the requests it has yet to answer. */
    private inner class Connection : WebSocketListener() {
        private lateinit var socket: WebSocket
        @Volatile private var authenticated = false
        @Volatile private var clientReadsFiles = false
        private val nextId = AtomicInteger()
        private val awaiting = ConcurrentHashMap<Int, CompletableFuture<JsonObject>>()

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            webSocket.send("//ready")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JsonParser.parseString(text).asJsonObject
            if (!message.has("method")) {
                awaiting.remove(message["id"].asInt)?.complete(message)
                return
            }
            val id = message["id"]
            val params = message.getAsJsonObject("params") ?: JsonObject()
            when (message["method"].asString) {
                "initialize" -> {
                    clientReadsFiles = params.path("clientCapabilities", "fs", "readTextFile")?.asBoolean == true
                    reply(id, obj("protocolVersion" to 1, "isAuthenticated" to false))
                }
                "authenticate" -> {
                    val methodId = params["methodId"]?.asString
                    if (methodId != "iflow") return error(id, -32602, "Unknown auth method: $methodId")
                    authenticated = true
                    reply(id, JsonObject())
                }
                "session/new" -> {
                    if (!authenticated) return error(id, -32000, "Authentication required")
                    val sessionId = "session-${sessionCount.incrementAndGet()}"
                    sessions[sessionId] = Session(params["cwd"]?.asString ?: "/")
                    reply(id, obj("sessionId" to sessionId))
                }
                "session/prompt" -> {
                    val sessionId = params["sessionId"]?.asString
                    val session = sessions[sessionId] ?: return error(id, -32602, "Unknown session: $sessionId")
                    thread { prompt(id, sessionId!!, session, params.getAsJsonArray("prompt")) }
                }
                "session/cancel" -> {
                    sessions[params["sessionId"]?.asString]?.cancelled = true
                    answer(id, "result", JsonNull.INSTANCE) // a call with no return value
                }
                "session/load" -> {
                    val sessionId = params["sessionId"]?.asString
                    val session = sessions[sessionId] ?: return error(id, -32602, "Unknown session: $sessionId")
                    synchronized(session.history) {
                        for ((user, agent) in session.history) {
                            update(sessionId!!, textUpdate("user_message_chunk", user))
                            update(sessionId, textUpdate("agent_message_chunk", agent))
                        }
                    }
                    reply(id, JsonObject())
                }
                else -> error(id, -32601, "Method not found")
            }
        }

        /** Runs one turn: tools first, then the reply a word at a time, until done or cancelled. */
        private fun prompt(id: JsonElement, sessionId: String, session: Session, blocks: JsonArray) {
            session.cancelled = false
            val said = mutableListOf<String>()
            val words = mutableListOf<String>()
            for (block in blocks.map { it.asJsonObject }) {
                when (val type = block["type"].asString) {
                    "text" -> block["text"].asString.also { said += it; words += it.split(" ") }
                    "image", "audio" -> {
                        val bytes = Base64.getMimeDecoder().decode(block["data"].asString).size
                        words += "[$type ${block["mimeType"].asString} $bytes bytes]"
                    }
                    "resource_link" -> readTool(sessionId, File(URI(block["uri"].asString)).path)
                }
            }
            val streamed = StringBuilder()
            for (word in words.filter { it.isNotEmpty() }) {
                if (session.cancelled) break
                val chunk = if (streamed.isEmpty()) word else " $word"
                streamed.append(chunk)
                update(sessionId, textUpdate("agent_message_chunk", chunk))
                Thread.sleep(30)
            }
            synchronized(session.history) { session.history += said.joinToString(" ") to streamed.toString() }
            reply(id, obj("stopReason" to if (session.cancelled) "cancelled" else "end_turn"))
        }

        /** Asks permission, then counts the file's lines, through the client where it reads files. */
        private fun readTool(sessionId: String, path: String) {
            val toolCallId = "read-${nextId.incrementAndGet()}"
            val title = "Read ${File(path).name}"
            val options = JsonArray().apply {
                listOf("proceed_once", "proceed_always", "reject_once").forEach { add(obj("optionId" to it, "name" to it)) }
            }
            val toolCall = obj("toolCallId" to toolCallId, "title" to title, "type" to "read")
            val answer = call("session/request_permission", obj("sessionId" to sessionId, "toolCall" to toolCall, "options" to options))
            if (answer.path("result", "outcome", "outcome")?.asString != "selected") {
                return update(sessionId, obj("sessionUpdate" to "tool_call_update", "toolCallId" to toolCallId, "title" to title, "status" to "failed"))
            }
            update(sessionId, obj("sessionUpdate" to "tool_call", "toolCallId" to toolCallId, "title" to title, "status" to "pending"))
            val (status, output) = if (clientReadsFiles) {
                val read = call("fs/read_text_file", obj("sessionId" to sessionId, "path" to path))
                read.path("error", "message")?.let { "failed" to it.asString }
                    ?: ("completed" to "${read.path("result", "content")!!.asString.lines().size} lines")
            } else {
                "completed" to "${File(path).readLines().size} lines"
            }
            val content = JsonArray().apply { add(obj("type" to "content", "content" to obj("type" to "text", "text" to output))) }
            update(sessionId, obj("sessionUpdate" to "tool_call_update", "toolCallId" to toolCallId, "status" to status, "content" to content))
        }

        /** Sends a request to the client and waits for its answer, a result or an error. */
        private fun call(method: String, params: JsonObject): JsonObject {
            val id = nextId.incrementAndGet()
            val answer = CompletableFuture<JsonObject>().also { awaiting[id] = it }
            socket.send(obj("jsonrpc" to "2.0", "id" to id, "method" to method, "params" to params).toString())
            return answer.get(10, TimeUnit.SECONDS)
        }

        private fun update(sessionId: String, update: JsonObject) {
            val params = obj("sessionId" to sessionId, "update" to update)
            socket.send(obj("jsonrpc" to "2.0", "method" to "session/update", "params" to params).toString())
        }

        private fun reply(id: JsonElement?, result: JsonObject) = answer(id, "result", result)

        private fun error(id: JsonElement?, code: Int, message: String) =
            answer(id, "error", obj("code" to code, "message" to message))

        private fun answer(id: JsonElement?, kind: String, body: JsonElement) {
            socket.send(JsonObject().apply { addProperty("jsonrpc", "2.0"); add("id", id); add(kind, body) }.toString())
        }
    }

    private fun textUpdate(kind: String, text: String) =
        obj("sessionUpdate" to kind, "content" to obj("type" to "text", "text" to text))

    private fun JsonObject.path(vararg keys: String): JsonElement? =
        keys.fold(this as JsonElement?) { at, key -> (at as? JsonObject)?.get(key) }?.takeUnless { it.isJsonNull }

    private fun obj(vararg entries: Pair<String, Any>) = JsonObject().apply {
        for ((key, value) in entries) when (value) {
            is JsonElement -> add(key, value)
            is Number -> addProperty(key, value)
            is Boolean -> addProperty(key, value)
            else -> addProperty(key, value.toString())
        }
    }
}

/** Starts the stand-in on localhost, port 8090 or the one given, until the process is stopped. */
fun main(args: Array<String>) {
    println("Agent stand-in listening at ${AgentStub().start(args.firstOrNull()?.toInt() ?: 8090)}")
    Thread.currentThread().join()
}
