/*
 * Describes an MCP server by name, command, transport, arguments and environment maps.
 */
package com.pelrodor.sdk

data class McpServer(
    val name: String,
    val command: String,
    val transport: String,
    val args: List<String> = emptyList(),
    val env: List<Map<String, String>> = emptyList()
)
