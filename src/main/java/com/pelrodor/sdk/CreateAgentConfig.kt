/*
 * Names an agent and its type, with an optional map of extra settings.
 */
package com.pelrodor.sdk

data class CreateAgentConfig(
    val name: String,
    val type: String,
    val config: Map<String, Any> = emptyMap()
)
