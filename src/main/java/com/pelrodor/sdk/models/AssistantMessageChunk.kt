package com.pelrodor.sdk.models

/**
 * Assistant message chunk
 */
data class AssistantMessageChunk(
    val text: String? = null
)
