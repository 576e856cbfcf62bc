/*
 * Wraps android.util.Log with a tag and one level threshold shared by every Logger instance. Each
 * method logs only when globalLogLevel is at or below its own level, and passes any throwable on
 * so that Log prints its stack trace.
 */
package com.pelrodor.sdk.utils

import android.util.Log
import com.pelrodor.sdk.LogLevel

/**
 * Android logger wrapper
 */
class Logger(private val tag: String) {

    companion object {
        /**
         * Changing this affects every Logger at once, including ones already created.
         */
        var globalLogLevel: LogLevel = LogLevel.INFO
    }

    fun debug(message: String, throwable: Throwable? = null) {
        if (globalLogLevel <= LogLevel.DEBUG) {
            throwable?.let {
                Log.d(tag, message, it)
            } ?: Log.d(tag, message)
        }
    }

    fun info(message: String, throwable: Throwable? = null) {
        if (globalLogLevel <= LogLevel.INFO) {
            throwable?.let {
                Log.i(tag, message, it)
            } ?: Log.i(tag, message)
        }
    }

    fun warn(message: String, throwable: Throwable? = null) {
        if (globalLogLevel <= LogLevel.WARN) {
            throwable?.let {
                Log.w(tag, message, it)
            } ?: Log.w(tag, message)
        }
    }

    fun error(message: String, throwable: Throwable? = null) {
        if (globalLogLevel <= LogLevel.ERROR) {
            throwable?.let {
                Log.e(tag, message, it)
            } ?: Log.e(tag, message)
        }
    }
}
