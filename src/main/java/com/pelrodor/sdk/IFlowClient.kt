/*
 * Wraps a WebSocket ACP connection to iFlow in a client that the caller connects, prompts and
 * reads from. connect builds the transport, protocol and message processor, runs initialize,
 * authenticates only when the server reports it is not yet authenticated, creates a session, and
 * then starts a background coroutine that turns raw protocol messages into Message objects. That
 * coroutine fills an unbounded channel, drained by receiveMessages or getMessageChannel, and
 * records tool call messages by id for approveToolCall and rejectToolCall. sendMessage and
 * interrupt need a finished connect, and disconnect or close tear everything down through cleanup.
 */
package com.pelrodor.sdk

import android.util.Base64
import com.pelrodor.sdk.exceptions.ConnectionException
import com.pelrodor.sdk.exceptions.ProtocolException
import com.pelrodor.sdk.exceptions.ValidationException
import com.pelrodor.sdk.models.ErrorMessage
import com.pelrodor.sdk.models.Message
import com.pelrodor.sdk.models.ToolCallConfirmationOutcome
import com.pelrodor.sdk.models.ToolCallMessage
import com.pelrodor.sdk.protocol.ACPProtocol
import com.pelrodor.sdk.protocol.MessageProcessor
import com.pelrodor.sdk.transport.WebSocketTransport
import com.pelrodor.sdk.utils.Logger
import java.io.Closeable
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Main IFlow SDK client
 * Provides high-level interface for interacting with iFlow CLI
 */
class IFlowClient(
    private val options: IFlowOptions = IFlowOptions()
) : Closeable {
    /**
     * Created together in connect and set back to null by cleanup; the non-null assertions
     * elsewhere rely on connect having finished.
     */
    private var transport: WebSocketTransport? = null
    private var protocol: ACPProtocol? = null
    private var messageProcessor: MessageProcessor? = null

    private var isConnected = false
    private var isAuthenticated = false
    /**
     * Id returned by createSession; sendMessage and interrupt pass it on every call and refuse to
     * run while it is null.
     */
    private var sessionId: String? = null

    /**
     * Unbounded, so trySend from the handler coroutine does not fail for lack of space; messages
     * queue here until the caller receives them.
     */
    private val messageChannel = Channel<Message>(Channel.UNLIMITED)
    /**
     * Written by the handler on an IO thread and removed by approve or reject on the caller's
     * thread, hence a concurrent map keyed by tool call id.
     */
    private val pendingToolCalls = ConcurrentHashMap<String, ToolCallMessage>()

    private val logger = Logger("IFlowClient")

    private var messageHandlerJob: Job? = null
    /**
     * SupervisorJob keeps one failing child from cancelling the scope; cleanup cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The level lives on Logger itself, so each new client overwrites the level used by every
     * logger.
     */
    init {
        // Set global log level from options
        Logger.globalLogLevel = options.logLevel
    }

    /**
     * Get the message channel for receiving messages
     */
    fun getMessageChannel(): ReceiveChannel<Message> = messageChannel

    /**
     * Connect to iFlow CLI
     * Performs initialization, authentication (if needed), and creates a session.
     */
    suspend fun connect() {
        // A second connect on a connected client only logs a warning and returns, keeping the
        // existing session.
        if (isConnected) {
            logger.warn("Already connected")
            return
        }

        try {
            // Initialize transport and protocol
            transport = WebSocketTransport(options.url, options.timeout)
            protocol = ACPProtocol(transport!!, options.permissionMode)
            messageProcessor = MessageProcessor()

            // Initialize connection
            val initData = protocol!!.initialize(
                clientCapabilities = options.clientCapabilities,
                mcpServers = options.mcpServers.map { it.toMap() },
                hooks = options.hooks.mapValues { (_, commands) ->
                    commands.map { it.toMap() }
                },
                commands = options.commands.map { it.toMap() },
                agents = options.agents.map { it.toMap() }
            )

            // A missing or non-Boolean isAuthenticated entry counts as false; for example an empty
            // initData leads to authenticate with method id iflow unless authMethodId is set.
            isAuthenticated = initData["isAuthenticated"] as? Boolean ?: false

            // Authenticate if necessary
            if (!isAuthenticated) {
                val methodId = options.authMethodId ?: "iflow"
                protocol!!.authenticate(methodId, options.authMethodInfo)
                // authenticate returning without throwing is taken as success; a throw skips to
                // the catch and cleanup.
                isAuthenticated = true
            }

            // Create session
            sessionId = protocol!!.createSession(
                cwd = options.cwd,
                mcpServers = options.mcpServers.map { it.toMap() },
                hooks = options.hooks.mapValues { (_, commands) ->
                    commands.map { it.toMap() }
                },
                commands = options.commands.map { it.toMap() },
                agents = options.agents.map { it.toMap() },
                settings = options.sessionSettings?.toMap()?.mapValues { it.value!! }
            )

            // Start message handler
            startMessageHandler()

            // Set last, so any failure above leaves the client marked as not connected.
            isConnected = true
            logger.info("Connected to iFlow")
        } catch (e: Exception) {
            // Cleanup releases whatever was created before the failure, and the original exception
            // is kept as the cause.
            cleanup()
            throw ConnectionException("Failed to connect: ${e.message}", e)
        }
    }

    /**
     * Send a message to iFlow
     * @param text The message text to send
     * @param files Optional list of file paths to include
     */
    suspend fun sendMessage(text: String, files: List<String> = emptyList()) {
        // Any of the three being unset, for example after disconnect, raises ConnectionException
        // before any file is read.
        if (!isConnected || protocol == null || sessionId == null) {
            throw ConnectionException("Not connected. Call connect() first.")
        }

        try {
            // The prompt is a list of content blocks: the text block first, then one block per
            // readable file in the order given.
            val promptContent = mutableListOf<Map<String, Any>>()

            // Add text content
            promptContent.add(mapOf("type" to "text", "text" to text))

            // Add file content if provided
            for (filePath in files) {
                val file = File(filePath)
                // Missing files are skipped with a warning instead of failing the whole prompt.
                if (!file.exists()) {
                    logger.warn("File not found, skipping: $filePath")
                    continue
                }

                // Determine file type based on extension
                val extension = file.extension.lowercase()

                // Lowercasing before matching means PHOTO.JPG is handled as jpg and sent as
                // image/jpeg; a file with no extension has an empty extension and becomes a
                // resource link.
                when {
                    extension in listOf("png", "jpg", "jpeg", "gif", "bmp", "webp", "svg") -> {
                        // Image file
                        try {
                            // The whole file is read into memory; Android's DEFAULT flag wraps the
                            // Base64 text in lines of 76 characters ending in a newline.
                            val base64Data = Base64.encodeToString(file.readBytes(), Base64.DEFAULT)
                            val mimeType = getMimeType(extension)

                            promptContent.add(
                                mapOf(
                                    "type" to "image",
                                    "data" to base64Data,
                                    "mimeType" to mimeType
                                )
                            )
                            logger.debug("Added image file: ${file.name}")
                        } catch (e: Exception) {
                            // A read failure drops only this file; the prompt is still sent with
                            // the other blocks.
                            logger.error("Failed to read image file $filePath: ${e.message}", e)
                        }
                    }
                    extension in listOf("mp3", "wav", "m4a", "ogg", "flac") -> {
                        // Audio file
                        try {
                            val base64Data = Base64.encodeToString(file.readBytes(), Base64.DEFAULT)
                            val mimeType = getAudioMimeType(extension)

                            promptContent.add(
                                mapOf(
                                    "type" to "audio",
                                    "data" to base64Data,
                                    "mimeType" to mimeType
                                )
                            )
                            logger.debug("Added audio file: ${file.name}")
                        } catch (e: Exception) {
                            logger.error("Failed to read audio file $filePath: ${e.message}", e)
                        }
                    }
                    else -> {
                        // Generic file - add as resource link
                        promptContent.add(
                            mapOf(
                                "type" to "resource_link",
                                "uri" to file.toURI().toString(),
                                "name" to file.name,
                                "title" to file.nameWithoutExtension,
                                "size" to file.length()
                            )
                        )
                        // Resource links carry only the file URI, name, title without extension
                        // and length in bytes, so the file contents are not read for them.
                        logger.debug("Added resource link: ${file.name}")
                    }
                }
            }

            // Any exception from building blocks or from sendPrompt is rethrown as
            // ProtocolException with the original as cause.
            protocol!!.sendPrompt(sessionId!!, promptContent)

            logger.info("Sent prompt with ${promptContent.size} content blocks")
        } catch (e: Exception) {
            throw ProtocolException("Failed to send message: ${e.message}", e)
        }
    }

    /**
     * Interrupt current execution
     */
    suspend fun interrupt() {
        if (!isConnected || protocol == null || sessionId == null) {
            throw ConnectionException("Not connected")
        }

        try {
            // Cancels the current session by id; the client stays connected and keeps the session
            // id.
            protocol!!.cancelSession(sessionId!!)
            logger.info("Sent interrupt signal")
        } catch (e: Exception) {
            throw ProtocolException("Failed to interrupt: ${e.message}", e)
        }
    }

    /**
     * Receive messages from iFlow
     * Returns once the client is no longer connected
     */
    suspend fun receiveMessages(onMessage: (Message) -> Unit) {
        if (!isConnected) {
            throw ConnectionException("Not connected")
        }

        try {
            // Polling with a 100 ms timeout lets the loop re-check isConnected even when no
            // message arrives, so it returns shortly after cleanup rather than waiting on receive.
            while (isConnected) {
                // Use withTimeoutOrNull to implement non-blocking receive
                val message = withTimeoutOrNull(100) {
                    messageChannel.receive()
                }

                if (message != null) {
                    onMessage(message)
                }
            }
        } catch (e: Exception) {
            logger.error("Error receiving messages: ${e.message}", e)
            throw ProtocolException("Failed to receive messages: ${e.message}", e)
        }
    }

    /**
     * Approve a pending tool call
     * @param toolId Tool call ID to approve
     * @param outcome Optional explicit approval outcome
     */
    suspend fun approveToolCall(
        toolId: String,
        outcome: ToolCallConfirmationOutcome = ToolCallConfirmationOutcome.ALLOW
    ) {
        // Only ids recorded by the handler from a ToolCallMessage are accepted; because the entry
        // is removed afterwards, a second approve or reject for the same id throws
        // ValidationException.
        if (!pendingToolCalls.containsKey(toolId)) {
            throw ValidationException("Unknown tool call: $toolId")
        }

        logger.info("Approved tool call $toolId with outcome ${outcome.value}")

        // Remove from pending
        pendingToolCalls.remove(toolId)
    }

    /**
     * Reject a pending tool call
     * @param toolId Tool call ID to reject
     */
    suspend fun rejectToolCall(toolId: String) {
        if (!pendingToolCalls.containsKey(toolId)) {
            throw ValidationException("Unknown tool call: $toolId")
        }

        logger.info("Rejected tool call $toolId")

        // Remove from pending
        pendingToolCalls.remove(toolId)
    }

    /**
     * Disconnect from iFlow
     */
    suspend fun disconnect() {
        cleanup()
    }

    /**
     * Close the client and cleanup resources (Closeable implementation)
     */
    override fun close() {
        // runBlocking lets the suspend cleanup run from the non-suspending Closeable method,
        // blocking the calling thread until it returns.
        runBlocking {
            cleanup()
        }
    }

    /**
     * Cleanup resources
     */
    private suspend fun cleanup() {
        // Cleared before anything is released so receiveMessages stops polling and sendMessage
        // rejects new calls.
        isConnected = false

        // The handler is cancelled before messageProcessor is nulled, since its loop dereferences
        // that field for every raw message.
        messageHandlerJob?.cancel()
        messageHandlerJob = null

        transport?.close()
        // Each step tolerates null fields, so cleanup also runs after a failed connect or a
        // repeated disconnect.
        scope.cancel()

        transport = null
        protocol = null
        messageProcessor = null
        sessionId = null

        logger.info("Disconnected from iFlow")
    }

    /**
     * Start message handler coroutine
     */
    private fun startMessageHandler() {
        // The protocol channel is captured once, so the loop keeps its own reference after cleanup
        // nulls the protocol field; the loop ends when that channel is closed or the job is
        // cancelled.
        val protocolChannel = protocol!!.messageChannel
        messageHandlerJob = scope.launch {
            try {
                for (rawMessage in protocolChannel) {
                    try {
                        // A null result from the processor means the raw message yields nothing
                        // for the caller and is dropped.
                        val message = messageProcessor!!.processMessage(rawMessage)

                        if (message != null) {
                            // Track pending tool calls
                            if (message is ToolCallMessage) {
                                // Recorded before forwarding, so by the time the caller sees the
                                // tool call its id is already accepted by approveToolCall and
                                // rejectToolCall.
                                pendingToolCalls[message.id] = message
                            }

                            // Forward to client
                            messageChannel.trySend(message)
                        }
                    } catch (e: Exception) {
                        // A failure on one message is reported as an ErrorMessage with code -1 and
                        // the loop goes on with the next raw message.
                        logger.error("Failed to process message: ${e.message}", e)
                        val errorMsg = ErrorMessage(
                            code = -1,
                            message = "Message processing error: ${e.message}"
                        )
                        messageChannel.trySend(errorMsg)
                    }
                }
            } catch (e: Exception) {
                // An exception that escapes the loop ends the handler after one ErrorMessage is
                // queued; no further raw messages are read.
                logger.error("Message handler error: ${e.message}", e)
                val errorMsg = ErrorMessage(
                    code = -1,
                    message = "Message handler error: ${e.message}"
                )
                messageChannel.trySend(errorMsg)
            }
        }
    }

    /**
     * Get MIME type from file extension
     */
    private fun getMimeType(extension: String): String {
        // Covers the same extensions as the image list in sendMessage; jpg and jpeg both map to
        // image/jpeg and svg to image/svg+xml.
        return when (extension) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "bmp" -> "image/bmp"
            "webp" -> "image/webp"
            "svg" -> "image/svg+xml"
            else -> "image/unknown"
        }
    }

    /**
     * Get audio MIME type from file extension
     */
    private fun getAudioMimeType(extension: String): String {
        return when (extension) {
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "m4a" -> "audio/mp4"
            "ogg" -> "audio/ogg"
            "flac" -> "audio/flac"
            else -> "audio/unknown"
        }
    }
}

/**
 * Each option is turned into a plain map for both initialize and createSession, with the field
 * names as keys.
 */
private fun McpServer.toMap(): Map<String, Any> {
    return mapOf(
        "name" to name,
        "command" to command,
        "transport" to transport,
        "args" to args,
        "env" to env
    )
}

private fun HookCommand.toMap(): Map<String, Any> {
    return mapOf(
        "command" to command,
        "args" to args,
        "env" to env
    )
}

private fun CommandConfig.toMap(): Map<String, String> {
    return mapOf(
        "name" to name,
        "command" to command
    )
}

/**
 * The nested config map is passed through as it is.
 */
private fun CreateAgentConfig.toMap(): Map<String, Any> {
    return mapOf(
        "name" to name,
        "type" to type,
        "config" to config
    )
}

// Settings that are not set are left out of the map.
private fun SessionSettings.toMap(): Map<String, Any?> {
    // Since null entries are filtered out, the non-null assertion connect applies to each settings
    // value cannot fail.
    return mapOf(
        "workingDirectory" to workingDirectory,
        "environment" to environment,
        "timeout" to timeout
    ).filterValues { it != null }
}
