/*
 * Carries one user message piece as optional text and optional path.
 */
package com.pelrodor.sdk.models

data class UserMessageChunk(
    val text: String? = null,
    val path: String? = null
)
