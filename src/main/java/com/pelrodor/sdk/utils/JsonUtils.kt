/*
 * Holds one lazily built Gson instance, with custom adapters for six model types and snake_case
 * field names, and routes all JSON conversion through it. Gson's syntax and I/O errors are
 * rethrown as JsonDecodeException, except in toMap, which lets them propagate.
 */
package com.pelrodor.sdk.utils

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.pelrodor.sdk.exceptions.JsonDecodeException
import com.pelrodor.sdk.models.ApprovalMode
import com.pelrodor.sdk.models.HookEventType
import com.pelrodor.sdk.models.PermissionMode
import com.pelrodor.sdk.models.StopReason
import com.pelrodor.sdk.models.ToolCallConfirmationOutcome
import com.pelrodor.sdk.models.ToolCallStatus

/**
 * JSON utilities for Android
 */
object JsonUtils {

    /**
     * Built on first use and shared by every call; the naming policy maps a field like stopReason
     * to the key stop_reason in both directions.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
            .registerTypeAdapter(ToolCallStatus::class.java, ToolCallStatusAdapter())
            .registerTypeAdapter(ToolCallConfirmationOutcome::class.java, ToolCallConfirmationOutcomeAdapter())
            .registerTypeAdapter(PermissionMode::class.java, PermissionModeAdapter())
            .registerTypeAdapter(ApprovalMode::class.java, ApprovalModeAdapter())
            .registerTypeAdapter(HookEventType::class.java, HookEventTypeAdapter())
            .registerTypeAdapter(StopReason::class.java, StopReasonAdapter())
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()
    }

    /**
     * Convert object to JSON string
     */
    fun toJson(obj: Any): String {
        return try {
            gson.toJson(obj)
        } catch (e: JsonIOException) {
            // Only JsonIOException is wrapped; other exceptions from serialization reach the
            // caller unchanged.
            throw JsonDecodeException("Failed to serialize object to JSON: ${e.message}", e)
        }
    }

    /**
     * Convert JSON string to object with TypeToken
     */
    fun <T> fromJson(json: String, typeToken: TypeToken<T>): T {
        return try {
            // The TypeToken carries the full generic type, so TypeToken<List<X>> yields a List of
            // X rather than a list of maps.
            gson.fromJson(json, typeToken.type)
        } catch (e: JsonSyntaxException) {
            throw JsonDecodeException("Failed to parse JSON: ${e.message}", e)
        } catch (e: JsonIOException) {
            throw JsonDecodeException("Failed to read JSON: ${e.message}", e)
        }
    }

    /**
     * Parse JSON string to JsonObject
     */
    fun parseJsonObject(json: String): JsonObject {
        return try {
            // asJsonObject throws IllegalStateException, which is not caught here, when the top
            // level is not an object, as for [1,2].
            JsonParser.parseString(json).asJsonObject
        } catch (e: JsonSyntaxException) {
            throw JsonDecodeException("Failed to parse JSON object: ${e.message}", e)
        }
    }

    /**
     * Convert JsonObject to Map
     */
    fun toMap(jsonObject: JsonObject): Map<String, Any> {
        // Gson maps every JSON number here to Double, so {"n":1} yields 1.0; the naming policy
        // does not rename map keys.
        return gson.fromJson(jsonObject, object : TypeToken<Map<String, Any>>() {}.type)
    }
}
