/*
 * Logging verbosity levels, from most detailed DEBUG through NONE.
 */
package com.pelrodor.sdk

enum class LogLevel {
    DEBUG, INFO, WARN, ERROR, NONE
}
