package com.pelrodor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Tool call message
 */
data class ToolCallMessage(
    val id: String,
    val label: String,
    val icon: Icon,
    val status: ToolCallStatus,
    val confirmation: ToolCallConfirmation? = null,
    val content: List<ToolCallContent>? = null,
    val location: ToolCallLocation? = null,
    @SerializedName("toolName") val toolName: String? = null,
    @SerializedName("agentId") val agentId: String? = null,
    // Tool output content (mutable)
    var output: String? = null,
    // Tool call arguments (mutable)
    var args: Any? = null
) : Message()
