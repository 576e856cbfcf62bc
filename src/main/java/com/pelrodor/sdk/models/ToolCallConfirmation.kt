package com.pelrodor.sdk.models

/**
 * Tool call confirmation
 */
data class ToolCallConfirmation(
    val required: Boolean = false,
    val message: String? = null
)
