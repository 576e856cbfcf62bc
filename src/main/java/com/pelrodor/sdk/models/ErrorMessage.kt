package com.pelrodor.sdk.models

/**
 * Error message
 */
data class ErrorMessage(
    val code: Int,
    val message: String,
    val details: Map<String, Any>? = null
) : Message()
