package com.pelrodor.sdk

/**
 * Session settings sent with session/new; unset values are left out.
 */
data class SessionSettings(
    val workingDirectory: String? = null,
    val environment: Map<String, String>? = null,
    val timeout: Long? = null
)
