/*
 * Enumerates tool call statuses, each paired with the string it is matched against when parsed.
 */
package com.pelrodor.sdk.models

/**
 * Tool call status
 */
enum class ToolCallStatus(val value: String) {
    PENDING("pending"),
    IN_PROGRESS("in_progress"),
    COMPLETED("completed"),
    FAILED("failed");

    companion object {
        fun fromString(value: String): ToolCallStatus {
            // Any unmatched string, such as "done", becomes PENDING.
            return values().find { it.value == value } ?: PENDING
        }
    }
}
