/*
 * Describes a hook command with its arguments and environment, both empty by default.
 */
package com.pelrodor.sdk

data class HookCommand(
    val command: String,
    val args: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap()
)
