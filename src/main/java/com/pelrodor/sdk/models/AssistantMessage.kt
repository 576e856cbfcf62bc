package com.pelrodor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Assistant message
 */
data class AssistantMessage(
    val chunk: AssistantMessageChunk,
    @SerializedName("agentId") val agentId: String? = null
) : Message()
