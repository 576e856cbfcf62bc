package com.pelrodor.sdk.models

/**
 * Base of every message the SDK hands to the caller
 */
abstract class Message
