package com.pelrodor.sdk

/**
 * Every key is always present; empty args or env still appear.
 */
private fun McpServer.toMap(): Map<String, Any> {
    return mapOf(
        "name" to name,
        "command" to command,
        "transport" to transport,
        "args" to args,
        "env" to env
    )
}

private fun HookCommand.toMap(): Map<String, Any> {
    return mapOf(
        "command" to command,
        "args" to args,
        "env" to env
    )
}

private fun CommandConfig.toMap(): Map<String, String> {
    return mapOf(
        "name" to name,
        "command" to command
    )
}

/**
 * The nested config map is stored as one value, not flattened into top-level keys.
 */
private fun CreateAgentConfig.toMap(): Map<String, Any> {
    return mapOf(
        "name" to name,
        "type" to type,
        "config" to config
    )
}

// Settings that are not set are left out of the map.
private fun SessionSettings.toMap(): Map<String, Any?> {
    return mapOf(
        "workingDirectory" to workingDirectory,
        "environment" to environment,
        "timeout" to timeout
    ).filterValues { it != null }
}
