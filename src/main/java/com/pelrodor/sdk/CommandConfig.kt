/*
 * Holds a named command that IFlowClient sends as a name and command map.
 */
package com.pelrodor.sdk

data class CommandConfig(
    val name: String,
    val command: String
)
