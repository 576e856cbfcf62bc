package com.pelrodor.sdk.models

/**
 * Tool call location
 */
data class ToolCallLocation(
    val file: String? = null,
    val line: Int? = null
)
