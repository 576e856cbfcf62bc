package com.pelrodor.sdk.models

/**
 * Why the agent ended a turn
 */
enum class StopReason(val value: String) {
    END_TURN("end_turn"),
    MAX_TOKENS("max_tokens"),
    MAX_TURN_REQUESTS("max_turn_requests"),
    REFUSAL("refusal"),
    CANCELLED("cancelled");

    companion object {
        fun fromString(value: String): StopReason {
            // Unrecognised strings become END_TURN instead of throwing.
            return values().find { it.value == value } ?: END_TURN
        }
    }
}
