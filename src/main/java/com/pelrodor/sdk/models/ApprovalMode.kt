package com.pelrodor.sdk.models

/**
 * Approval mode
 */
enum class ApprovalMode(val value: String) {
    DEFAULT("default"),
    AUTO_EDIT("autoEdit"),
    YOLO("yolo");

    companion object {
        fun fromString(value: String): ApprovalMode {
            // Unrecognised strings become DEFAULT instead of throwing.
            return values().find { it.value == value } ?: DEFAULT
        }
    }
}
