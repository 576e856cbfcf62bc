package com.pelrodor.sdk.models

/**
 * How permission requests from the agent are answered
 */
enum class PermissionMode(val value: String) {
    AUTO("auto"),
    MANUAL("manual"),
    SELECTIVE("selective");

    companion object {
        fun fromString(value: String): PermissionMode {
            // Unrecognised strings become MANUAL, which approves nothing.
            return values().find { it.value == value } ?: MANUAL
        }
    }
}
