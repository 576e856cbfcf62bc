package com.pelrodor.sdk.models

/**
 * Hook event type
 */
enum class HookEventType(val value: String) {
    PRE_TOOL_USE("PreToolUse"),
    POST_TOOL_USE("PostToolUse"),
    STOP("Stop");

    companion object {
        fun fromString(value: String): HookEventType {
            // Unrecognised strings become PRE_TOOL_USE instead of throwing.
            return values().find { it.value == value } ?: PRE_TOOL_USE
        }
    }
}
