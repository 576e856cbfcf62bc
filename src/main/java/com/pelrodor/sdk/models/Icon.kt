package com.pelrodor.sdk.models

/**
 * Icon
 */
data class Icon(
    val type: String,
    val value: String
)
