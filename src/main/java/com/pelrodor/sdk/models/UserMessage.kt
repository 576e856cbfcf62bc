package com.pelrodor.sdk.models

/**
 * User message
 */
data class UserMessage(
    val chunks: List<UserMessageChunk>
) : Message()
