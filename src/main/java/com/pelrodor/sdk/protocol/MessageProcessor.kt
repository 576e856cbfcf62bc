/*
 * Turns raw JSON protocol messages into typed Message objects, dispatching on the top-level type
 * field and, for session updates, on update_type. Session updates become assistant or user text
 * chunks or tool call messages, responses with a stopReason become a task finish, and errors
 * become ErrorMessage values with defaults for missing fields. Tool calls are kept in a map keyed
 * by toolCallId, so a tool_call followed by tool_call_update messages for the same id produces
 * successive copies that keep the earlier tool name and agent id. Unknown types and empty or
 * non-text content give null.
 */
package com.pelrodor.sdk.protocol

import com.google.gson.JsonObject
import com.pelrodor.sdk.models.AssistantMessage
import com.pelrodor.sdk.models.AssistantMessageChunk
import com.pelrodor.sdk.models.ErrorMessage
import com.pelrodor.sdk.models.Icon
import com.pelrodor.sdk.models.Message
import com.pelrodor.sdk.models.StopReason
import com.pelrodor.sdk.models.TaskFinishMessage
import com.pelrodor.sdk.models.ToolCallMessage
import com.pelrodor.sdk.models.ToolCallStatus
import com.pelrodor.sdk.models.UserMessage
import com.pelrodor.sdk.models.UserMessageChunk
import com.pelrodor.sdk.utils.JsonUtils
import com.pelrodor.sdk.utils.Logger

class MessageProcessor {
    private val logger = Logger("MessageProcessor")
    /**
     * Latest ToolCallMessage per toolCallId; it is written on every tool_call and tool_call_update
     * and never cleared in this class. A missing id becomes the empty-string key, so id-less calls
     * overwrite one another.
     */
    private val pendingToolCalls = mutableMapOf<String, ToolCallMessage>()

    /**
     * Process raw message from iFlow and return structured Message object
     */
    fun processMessage(data: JsonObject): Message? {
        // A missing type falls to the else branch, which logs it and returns null.
        val msgType = data.get("type")?.asString

        return when (msgType) {
            "session_update" -> processSessionUpdate(data)
            "response" -> processResponse(data)
            "error" -> processError(data)
            else -> {
                logger.debug("Unknown message type: $msgType")
                null
            }
        }
    }

    private fun processSessionUpdate(data: JsonObject): Message? {
        val updateType = data.get("update_type")?.asString
        // Without an update object nothing is produced, even for a known update_type.
        val update = data.getAsJsonObject("update") ?: return null
        val agentId = data.get("agentId")?.asString

        return when (updateType) {
            "agent_message_chunk" -> processAgentMessageChunk(update, agentId)
            "tool_call" -> processToolCall(update, agentId)
            "tool_call_update" -> processToolCallUpdate(update, agentId)
            "user_message_chunk" -> processUserMessageChunk(update)
            else -> {
                logger.debug("Unknown session update type: $updateType")
                null
            }
        }
    }

    private fun processAgentMessageChunk(update: JsonObject, agentId: String?): AssistantMessage? {
        val content = update.getAsJsonObject("content") ?: return null
        val type = content.get("type")?.asString

        // Only text content with non-empty text yields a message; an empty string or any other
        // content type returns null.
        return if (type == "text") {
            val text = content.get("text")?.asString
            if (!text.isNullOrEmpty()) {
                AssistantMessage(chunk = AssistantMessageChunk(text = text), agentId = agentId)
            } else {
                null
            }
        } else {
            null
        }
    }

    private fun processToolCall(update: JsonObject, agentId: String?): ToolCallMessage? {
        // A missing id becomes the empty string, which is still used as the map key below.
        val toolCallId = update.get("toolCallId")?.asString ?: ""
        val title = update.get("title")?.asString ?: "Tool"
        val status = update.get("status")?.asString ?: "in_progress"
        val toolName = update.get("toolName")?.asString

        val toolMsg = ToolCallMessage(
            id = toolCallId,
            label = title,
            icon = Icon(type = "emoji", value = "🔧"),
            status = ToolCallStatus.fromString(status),
            toolName = toolName,
            agentId = agentId
        )

        // Replaces any earlier entry for this id, so a repeated tool_call resets the tool name and
        // agent id that later updates keep.
        pendingToolCalls[toolCallId] = toolMsg
        return toolMsg
    }

    private fun processToolCallUpdate(update: JsonObject, agentId: String?): ToolCallMessage? {
        val toolCallId = update.get("toolCallId")?.asString ?: ""
        // Unlike processToolCall, a missing status here defaults to completed.
        val status = update.get("status")?.asString ?: "completed"

        // An update may arrive without a preceding tool_call
        val toolMsg = pendingToolCalls.getOrPut(toolCallId) {
            // Runs only when no entry exists for the id; the new message is stored, then replaced
            // by the copy below.
            val title = update.get("title")?.asString ?: "Tool"
            val toolName = update.get("toolName")?.asString

            ToolCallMessage(
                id = toolCallId,
                label = title,
                icon = Icon(type = "emoji", value = "🔧"),
                status = ToolCallStatus.fromString(status),
                toolName = toolName,
                agentId = agentId
            )
        }

        // Tool name and agent id from the first message win over the update's
        val updatedMsg = toolMsg.copy(
            status = ToolCallStatus.fromString(status),
            toolName = toolMsg.toolName ?: update.get("toolName")?.asString,
            agentId = toolMsg.agentId ?: agentId
        )
        // The stored object is the same one that gets output and args assigned below, and the next
        // update for this id starts from it.
        pendingToolCalls[toolCallId] = updatedMsg

        // Extract output from content array
        val contentArray = update.getAsJsonArray("content")
        // When the array is absent or empty, output and args are not assigned here.
        if (contentArray != null && contentArray.count() > 0) {
            val outputs = mutableListOf<String>()
            var args: Any? = null

            for (contentItem in contentArray) {
                val itemObj = contentItem.asJsonObject

                // The last item carrying args wins
                if (itemObj.has("args")) {
                    args = JsonUtils.toMap(itemObj.getAsJsonObject("args"))
                }

                val itemType = itemObj.get("type")?.asString
                // Only items of type content that wrap a text object add output; items of any type
                // may still supply args.
                if (itemType == "content") {
                    val innerContent = itemObj.getAsJsonObject("content")
                    val innerType = innerContent?.get("type")?.asString
                    if (innerType == "text") {
                        val text = innerContent.get("text")?.asString
                        if (!text.isNullOrEmpty()) {
                            outputs.add(text)
                        }
                    }
                }
            }

            // For two text items "a" and "b", output is "a\nb"; with no text items output is set
            // to null.
            val output = if (outputs.isNotEmpty()) outputs.joinToString("\n") else null
            updatedMsg.output = output
            updatedMsg.args = args
        }

        return updatedMsg
    }

    private fun processUserMessageChunk(update: JsonObject): UserMessage? {
        val content = update.getAsJsonObject("content") ?: return null
        val type = content.get("type")?.asString

        return if (type == "text") {
            val text = content.get("text")?.asString
            if (!text.isNullOrEmpty()) {
                // The UserMessage holds a single text chunk with no path and no agent id.
                UserMessage(chunks = listOf(UserMessageChunk(text = text)))
            } else {
                null
            }
        } else {
            null
        }
    }

    private fun processResponse(data: JsonObject): Message? {
        val result = data.getAsJsonObject("result") ?: return null

        // A result without stopReason returns null.
        return if (result.has("stopReason")) {
            val stopReason = result.get("stopReason").asString
            TaskFinishMessage(
                stopReason = StopReason.fromString(stopReason)
            )
        } else {
            null
        }
    }

    private fun processError(data: JsonObject): ErrorMessage {
        // A missing code becomes -1 and a missing message a generic text; details, when present,
        // must be a JSON object.
        val code = data.get("code")?.asInt ?: -1
        val message = data.get("message")?.asString ?: "Unknown error"
        val details = data.get("details")?.let { 
            JsonUtils.toMap(it.asJsonObject)
        }

        return ErrorMessage(
            code = code,
            message = message,
            details = details
        )
    }
}
