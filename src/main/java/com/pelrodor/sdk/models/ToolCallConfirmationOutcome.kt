/*
 * Enumerates tool call confirmation outcomes, each paired with the string it is matched against
 * when parsed.
 */
package com.pelrodor.sdk.models

/**
 * Tool call confirmation outcome
 */
enum class ToolCallConfirmationOutcome(val value: String) {
    ALLOW("allow"),
    ALWAYS_ALLOW("alwaysAllow"),
    ALWAYS_ALLOW_MCP_SERVER("alwaysAllowMcpServer"),
    ALWAYS_ALLOW_TOOL("alwaysAllowTool"),
    REJECT("reject");

    companion object {
        fun fromString(value: String): ToolCallConfirmationOutcome {
            // Matching is exact, so any unmatched string, including a case variant like "Allow",
            // falls back to REJECT.
            return values().find { it.value == value } ?: REJECT
        }
    }
}
