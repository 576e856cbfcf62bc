package com.pelrodor.sdk.protocol

import com.google.gson.JsonObject
import com.pelrodor.sdk.exceptions.AuthenticationException
import com.pelrodor.sdk.exceptions.ProtocolException
import com.pelrodor.sdk.models.PermissionMode
import com.pelrodor.sdk.transport.WebSocketTransport
import com.pelrodor.sdk.utils.JsonUtils
import com.pelrodor.sdk.utils.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * ACP protocol implementation
 *
 * Handles the low-level protocol details of communicating with iFlow CLI.
 * Manages initialization, authentication, session management, and message processing.
 */
class ACPProtocol(
    private val transport: WebSocketTransport,
    private val permissionMode: PermissionMode = PermissionMode.AUTO,
) {

    companion object {
        const val PROTOCOL_VERSION = 1
    }

    private val logger = Logger("ACPProtocol")

    private var isInitialized = false
    private var isAuthenticated = false

    // Request ID generation and tracking
    private val requestId = AtomicInteger(0)
    private val pendingRequests = ConcurrentHashMap<Int, PendingRequest>()
    private val requestMutex = Mutex()

    // Message channel for incoming messages
    private val messageChannelImpl = Channel<JsonObject>(Int.MAX_VALUE)
    val messageChannel: ReceiveChannel<JsonObject> get() = messageChannelImpl

    private data class PendingRequest(
        val id: Int,
        val onSuccess: (JsonObject) -> Unit,
        val onError: (String, Int?) -> Unit,
    )

    /**
     * Initialize protocol with capabilities
     *
     * @param clientCapabilities Client capabilities to send
     * @param mcpServers MCP servers configuration (optional)
     * @param hooks Hooks configuration (optional)
     * @param commands Commands configuration (optional)
     * @param agents Agents configuration (optional)
     * @return Server capabilities
     */
    suspend fun initialize(
        clientCapabilities: Map<String, Any>,
        mcpServers: List<Map<String, Any>>? = null,
        hooks: Map<String, List<Map<String, Any>>>? = null,
        commands: List<Map<String, String>>? = null,
        agents: List<Map<String, Any>>? = null,
    ): Map<String, Any> {
        /**
         * A repeated call does not contact the server. It returns only the version and the current
         * authentication flag, not the server capabilities.
         */
        if (isInitialized) {
            logger.warn("Protocol already initialized")
            return mapOf("protocolVersion" to PROTOCOL_VERSION, "isAuthenticated" to isAuthenticated)
        }

        try {
            val transportChannel = transport.connect()
            startMessageHandler(transportChannel)

            // Wait for //ready signal
            logger.info("Waiting for //ready signal...")
            waitForReadySignal()

            // Send initialize request
            val initRequest = mutableMapOf<String, Any>(
                "protocolVersion" to PROTOCOL_VERSION,
            )
            initRequest["clientCapabilities"] = clientCapabilities
            mcpServers?.let { initRequest["mcpServers"] = it }
            hooks?.let { initRequest["hooks"] = it }
            commands?.let { initRequest["commands"] = it }
            agents?.let { initRequest["agents"] = it }

            val response = sendRequest("initialize", initRequest)

            // Set before the response is converted, so a failure in toMap still leaves the
            // protocol marked initialized.
            isInitialized = true
            // Authentication counts only when the field is the JSON boolean true. A missing field,
            // a string "true" or a number all leave it false.
            isAuthenticated = response["isAuthenticated"]?.let {
                it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean
            } ?: false

            logger.info("Protocol initialized successfully")
            return JsonUtils.toMap(response)
        } catch (e: Exception) {
            // Every failure, including a ProtocolException from sendRequest, is rewrapped with
            // this prefix.
            throw ProtocolException("Failed to initialize protocol: ${e.message}", e)
        }
    }

    /**
     * Authenticate with the server
     *
     * @param methodId Authentication method ID
     * @param methodInfo Additional authentication method information
     */
    suspend fun authenticate(methodId: String, methodInfo: Map<String, Any>? = null) {
        if (!isInitialized) {
            throw ProtocolException("Protocol not initialized")
        }

        try {
            val authRequest = mutableMapOf<String, Any>("methodId" to methodId)
            methodInfo?.let { authRequest["methodInfo"] = it }

            sendRequest("authenticate", authRequest)
            // Reached only if the server answered with a result. On any failure the flag keeps its
            // previous value.
            isAuthenticated = true
            logger.info("Authentication successful")
        } catch (e: Exception) {
            throw AuthenticationException("Authentication failed: ${e.message}", e)
        }
    }

    /**
     * Create a new session
     *
     * @param cwd Working directory for filesystem operations
     * @param mcpServers MCP servers configuration (optional)
     * @param hooks Hooks configuration (optional)
     * @param commands Commands configuration (optional)
     * @param agents Agents configuration (optional)
     * @param settings Session settings (optional)
     * @return Session ID
     */
    suspend fun createSession(
        cwd: String? = null,
        mcpServers: List<Map<String, Any>>? = null,
        hooks: Map<String, List<Map<String, Any>>>? = null,
        commands: List<Map<String, String>>? = null,
        agents: List<Map<String, Any>>? = null,
        settings: Map<String, Any>? = null,
    ): String {
        // Both checks are needed because isAuthenticated can be set by the initialize response
        // without calling authenticate().
        if (!isInitialized || !isAuthenticated) {
            throw ProtocolException("Not authenticated. Call authenticate() first.")
        }

        try {
            val sessionRequest = mutableMapOf<String, Any>()
            cwd?.let { sessionRequest["cwd"] = it }
            mcpServers?.let { sessionRequest["mcpServers"] = it }
            hooks?.let { sessionRequest["hooks"] = it }
            commands?.let { sessionRequest["commands"] = it }
            agents?.let { sessionRequest["agents"] = it }
            settings?.let { sessionRequest["settings"] = it }

            val response = sendRequest("session/new", sessionRequest)
            // A missing sessionId throws here and is rewrapped by the catch below, so the message
            // reads "Failed to create session: No session ID in create response".
            val sessionId = response["sessionId"]?.asString
                ?: throw ProtocolException("No session ID in create response")

            logger.info("Created session: $sessionId")
            return sessionId
        } catch (e: Exception) {
            throw ProtocolException("Failed to create session: ${e.message}", e)
        }
    }

    /**
     * Send a prompt to a session
     *
     * @param sessionId The session ID
     * @param prompt The prompt content (list of content blocks)
     */
    suspend fun sendPrompt(sessionId: String, prompt: List<Map<String, Any>>) {
        if (!isInitialized || !isAuthenticated) {
            throw ProtocolException("Not authenticated")
        }

        try {
            // ACP format for prompt
            val promptRequest = mapOf(
                "sessionId" to sessionId,
                "prompt" to prompt,
            )

            val result = sendRequest("session/prompt", promptRequest)
            // The turn's end goes on in the shape that MessageProcessor.processResponse reads.
            messageChannelImpl.trySend(JsonObject().apply { addProperty("type", "response"); add("result", result) })
            logger.info("Sent prompt to session $sessionId with ${prompt.size} content blocks")
        } catch (e: Exception) {
            throw ProtocolException("Failed to send prompt: ${e.message}", e)
        }
    }

    /**
     * Cancel a running session
     *
     * @param sessionId The session ID to cancel
     */
    suspend fun cancelSession(sessionId: String) {
        if (!isInitialized || !isAuthenticated) {
            throw ProtocolException("Not authenticated")
        }

        try {
            sendRequest("session/cancel", mapOf("sessionId" to sessionId))
            logger.info("Cancelled session $sessionId")
        } catch (e: Exception) {
            throw ProtocolException("Failed to cancel session: ${e.message}", e)
        }
    }

    /**
     * Send a request and wait for response
     */
    private suspend fun sendRequest(method: String, params: Map<String, Any>): JsonObject {
        return suspendCoroutine { continuation ->
            val id = requestId.incrementAndGet()

            val request = mapOf(
                "jsonrpc" to "2.0",
                "id" to id,
                "method" to method,
                "params" to params,
            )

            // The pending entry is registered before the request is written, so a reply that
            // arrives before send() returns still finds its continuation. Nothing here times out:
            // the caller stays suspended until the handler loop sees a result or error with this
            // id, or the connection ends.
            pendingRequests[id] = PendingRequest(
                id = id,
                onSuccess = { response -> continuation.resume(response) },
                onError = { message, code ->
                    continuation.resumeWithException(
                        ProtocolException("Request failed: $message (code: $code)"),
                    )
                },
            )

            try {
                val json = JsonUtils.toJson(request)
                transport.send(json)
                logger.debug("Sent request: $method (id: $id)")
            } catch (e: Exception) {
                // On a write failure the entry is removed so no later reply can resume this
                // continuation a second time.
                pendingRequests.remove(id)
                continuation.resumeWithException(e)
            }
        }
    }

    /**
     * Wait for the //ready signal from iFlow CLI
     */
    private suspend fun waitForReadySignal() {
        // Only a short fixed pause before the initialize request is sent
        delay(100)
    }

    /**
     * Start message handler loop
     */
    private fun startMessageHandler(transportChannel: ReceiveChannel<String>) {
        // The loop is not tied to this object's lifetime. It ends only when the transport channel
        // closes or fails, and then fails every request still waiting for its reply. A bad message
        // is logged and skipped without stopping the loop.
        GlobalScope.launch {
            try {
                for (rawMessage in transportChannel) {
                    try {
                        // Lines starting with "//" are transport control lines rather than JSON
                        // and are never routed to requests or consumers.
                        if (!rawMessage.startsWith("//")) {
                            val jsonMessage = JsonUtils.parseJsonObject(rawMessage)
                            handleMessage(jsonMessage)
                        } else {
                            logger.debug("Received control message: $rawMessage")
                            handleControlMessage(rawMessage)
                        }
                    } catch (e: Exception) {
                        logger.error("Failed to process message: ${e.message}", e)
                    }
                }
            } catch (e: Exception) {
                logger.error("Message handler error: ${e.message}", e)
            }
            pendingRequests.keys.forEach { id -> pendingRequests.remove(id)?.onError("Connection closed", null) }
        }
    }

    /**
     * Handle control messages (start with "//")
     */
    private fun handleControlMessage(message: String) {
        logger.debug("Handling control message: $message")
    }

    /**
     * Handle incoming messages and route to pending requests or message channel
     */
    private fun handleMessage(message: JsonObject) {
        // Check if it's a client method from iFlow
        if (message.has("method") &&
            !message.has("result") &&
            !message.has("error")
        ) {
            handleClientMethod(message)
            return
        }

        // Check if it's a response to our request
        if (message.has("id") && message.has("result")) {
            val id = message["id"].asInt
            // A null or non-object result, as calls with no return value give, becomes an empty
            // object.
            val result = message["result"].let { if (it.isJsonObject) it.asJsonObject else JsonObject() }

            val request = pendingRequests.remove(id)
            if (request != null) {
                request.onSuccess(result)
                return
            }
        }

        // Check if it's an error response
        if (message.has("id") && message.has("error")) {
            val id = message["id"].asInt
            val error = message.getAsJsonObject("error")
            val errorMessage = error["message"]?.asString ?: "Unknown error"
            val errorCode = error["code"]?.asInt

            val request = pendingRequests.remove(id)
            if (request != null) {
                request.onError(errorMessage, errorCode)
                return
            }
        }

        // Otherwise, send to message channel for processing
        messageChannelImpl.trySend(message)
    }

    /**
     * Handle client methods from iFlow (filesystem ops, permission requests, etc.)
     */
    private fun handleClientMethod(message: JsonObject) {
        val method = message["method"]?.asString ?: return
        val params = message.getAsJsonObject("params") ?: JsonObject()
        // Notifications carry no id. For them this is null, and the responses below send nothing.
        val id = if (message.has("id")) message["id"].asInt else null

        when (method) {
            "session/update" -> {
                val processedMessage = processSessionUpdate(message, params)
                messageChannelImpl.trySend(processedMessage)
                return
            }

            "session/request_permission" -> {
                handlePermissionRequest(params, id)
                return
            }

            "pushToolCall" -> {
                // Tool ids share the request id counter. For example, if the last request id was
                // 6, this tool becomes "tool_7" and the next request gets id 8.
                val toolId = "tool_${requestId.incrementAndGet()}"
                val response = JsonObject().apply {
                    addProperty("id", toolId)
                }
                // The acknowledgement carrying the tool id is sent before the tool_call message is
                // queued for consumers.
                sendResponse(id, response)

                val toolMessage = processToolCallPush(params, toolId)
                messageChannelImpl.trySend(toolMessage)
                return
            }

            "updateToolCall" -> {
                sendResponse(id, null)

                val toolMessage = processToolCallUpdate(params)
                messageChannelImpl.trySend(toolMessage)
                return
            }

            "notifyTaskFinish" -> {
                sendResponse(id, null)

                val taskMessage = processTaskFinish(params)
                messageChannelImpl.trySend(taskMessage)
                return
            }

            // Filesystem operations are not supported
            "fs/read_text_file",
            "fs/write_text_file",
            -> {
                // -32603 is the JSON-RPC 2.0 internal error code. Both filesystem calls are always
                // refused.
                sendErrorResponse(id, -32603, "File system access not supported in this implementation")
                return
            }
        }

        // Unknown method
        logger.warn("Unknown method: $method")
        // -32601 is the JSON-RPC 2.0 "Method not found" code.
        sendErrorResponse(id, -32601, "Method not found")
    }

    /**
     * Process session update messages
     */
    private fun processSessionUpdate(message: JsonObject, params: JsonObject): JsonObject {
        val update = params.getAsJsonObject("update") ?: JsonObject()
        val sessionId = params["sessionId"]?.asString
        val updateType = update["sessionUpdate"]?.asString

        return JsonObject().apply {
            addProperty("type", "session_update")
            // A missing sessionId or update type is stored as JSON null, not omitted.
            addProperty("sessionId", sessionId)
            addProperty("update_type", updateType)
            add("update", update)

            // Check for agentId
            if (update.has("agentId")) {
                // agentId is copied to the top level so consumers can filter without opening
                // "update".
                addProperty("agentId", update["agentId"].asString)
            }
        }
    }

    /**
     * Handle permission request
     */
    private fun handlePermissionRequest(params: JsonObject, id: Int?) {
        val toolCall = params.getAsJsonObject("toolCall") ?: JsonObject()
        val options = params.getAsJsonArray("options")

        // AUTO approves every request and MANUAL always answers "cancelled". SELECTIVE approves
        // only tools of type read, fetch or list. A missing type becomes "" and is rejected.
        val autoApprove = when (permissionMode) {
            PermissionMode.AUTO -> true

            // Reject all permissions
            PermissionMode.MANUAL -> false

            PermissionMode.SELECTIVE -> {
                // Simple selective logic
                val toolType = toolCall["type"]?.asString ?: ""
                toolType in listOf("read", "fetch", "list")
            }
        }

        val response = if (autoApprove) {
            // Approve with the first allow option (proceed_once or proceed_always)
            val selectedOption = if (options != null && options.size() > 0) {
                // Takes the first option whose optionId is proceed_once or proceed_always. For
                // options [reject_once, proceed_always] this picks proceed_always. With no match,
                // or an empty or missing list, it picks proceed_once.
                options.firstOrNull { option ->
                    val optionId = option.asJsonObject["optionId"]?.asString
                    optionId == "proceed_once" || optionId == "proceed_always"
                }?.asJsonObject?.get("optionId")?.asString ?: "proceed_once"
            } else {
                "proceed_once"
            }

            JsonObject().apply {
                add(
                    "outcome",
                    JsonObject().apply {
                        addProperty("outcome", "selected")
                        addProperty("optionId", selectedOption)
                    },
                )
            }
        } else {
            JsonObject().apply {
                add(
                    "outcome",
                    JsonObject().apply {
                        addProperty("outcome", "cancelled")
                    },
                )
            }
        }

        // A permission request without an id gets no reply, because sendResponse drops it.
        sendResponse(id, response)
        val title = toolCall["title"]?.asString ?: "unknown"
        logger.info("Permission request for tool '$title' - Response: ${response.getAsJsonObject("outcome")["outcome"].asString}")
    }

    /**
     * Process tool call push
     */
    private fun processToolCallPush(params: JsonObject, toolId: String): JsonObject {
        return JsonObject().apply {
            addProperty("type", "tool_call")
            addProperty("id", toolId)
            add("params", params)
        }
    }

    /**
     * Process tool call update
     */
    private fun processToolCallUpdate(params: JsonObject): JsonObject {
        return JsonObject().apply {
            addProperty("type", "tool_update")
            add("params", params)
        }
    }

    /**
     * Process task finish notification
     */
    private fun processTaskFinish(params: JsonObject): JsonObject {
        return JsonObject().apply {
            addProperty("type", "task_finish")
            add("params", params)
        }
    }

    /**
     * Send response to iFlow
     */
    private fun sendResponse(requestId: Int?, result: JsonObject?) {
        // A notification (null id) must not be answered, so nothing is sent.
        if (requestId == null) return

        val response = JsonObject().apply {
            addProperty("jsonrpc", "2.0")
            addProperty("id", requestId)
            // A null result is sent as an empty object so the reply always carries a result field.
            add("result", result ?: JsonObject())
        }

        // Send failures are only logged. The iFlow side gets no reply in that case.
        try {
            transport.send(JsonUtils.toJson(response))
        } catch (e: Exception) {
            logger.error("Failed to send response: ${e.message}", e)
        }
    }

    /**
     * Send error response to iFlow
     */
    private fun sendErrorResponse(requestId: Int?, code: Int, message: String) {
        if (requestId == null) return

        val response = JsonObject().apply {
            addProperty("jsonrpc", "2.0")
            addProperty("id", requestId)
            add(
                "error",
                JsonObject().apply {
                    addProperty("code", code)
                    addProperty("message", message)
                },
            )
        }

        try {
            transport.send(JsonUtils.toJson(response))
        } catch (e: Exception) {
            logger.error("Failed to send error response: ${e.message}", e)
        }
    }

    /**
     * Load an existing session by session ID.
     *
     * If the current iFlow version does not support session/load (error code -32601),
     * this method throws a [ProtocolException] with a descriptive message suggesting
     * an alternative approach.
     *
     * @param sessionId The session ID to load
     * @param cwd Working directory
     * @param mcpServers MCP servers configuration (optional)
     * @throws ProtocolException if session/load is not supported or the call fails
     */
    suspend fun loadSession(sessionId: String, cwd: String, mcpServers: List<Map<String, Any>>? = null) {
        if (!isInitialized) {
            throw ProtocolException("Protocol not initialized. Call initialize() first.")
        }

        if (!isAuthenticated) {
            throw ProtocolException("Not authenticated. Call authenticate() first.")
        }

        try {
            val loadRequest = mutableMapOf<String, Any>(
                "sessionId" to sessionId,
                "cwd" to cwd,
                "mcpServers" to (mcpServers ?: emptyList<Map<String, Any>>()),
            )

            sendRequest("session/load", loadRequest)
            logger.info("Session loaded successfully: $sessionId")
        } catch (e: ProtocolException) {
            // Check if this is a "Method not found" error (-32601)
            val msg = e.message ?: ""
            // sendRequest formats errors as "Request failed: <message> (code: <code>)", so the
            // JSON-RPC "Method not found" code is detected by its text in the message.
            if (msg.contains("-32601")) {
                throw ProtocolException(
                    "session/load is not supported by the current iFlow version." +
                        " Use createSession() to create a new session instead.",
                )
            }
            throw ProtocolException("session/load failed: ${e.message}")
        } catch (e: Exception) {
            throw ProtocolException(
                "Connection closed while waiting for session/load response", e,
            )
        }
    }
}
