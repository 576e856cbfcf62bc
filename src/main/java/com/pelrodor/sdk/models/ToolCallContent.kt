package com.pelrodor.sdk.models

/**
 * Tool call content
 */
data class ToolCallContent(
    val type: String,
    val text: String? = null,
    val data: String? = null
)
