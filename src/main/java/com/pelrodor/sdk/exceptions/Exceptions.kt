package com.pelrodor.sdk.exceptions

/**
 * Exceptions thrown by the SDK, each with a message and an optional cause.
 */
class ConnectionException(message: String, cause: Throwable? = null) : Exception(message, cause)

class ProtocolException(message: String, cause: Throwable? = null) : Exception(message, cause)

class AuthenticationException(message: String, cause: Throwable? = null) : Exception(message, cause)

class TransportException(message: String, cause: Throwable? = null) : Exception(message, cause)

class ValidationException(message: String, cause: Throwable? = null) : Exception(message, cause)

class JsonDecodeException(message: String, cause: Throwable? = null) : Exception(message, cause)
