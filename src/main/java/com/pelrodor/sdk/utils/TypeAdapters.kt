/*
 * Converts the SDK's string-valued enums to and from JSON for Gson. One generic TypeAdapter takes
 * two functions, enum to protocol string and string back to enum, and each subclass binds them to
 * one enum's value property and companion fromString. A JSON null passes through in both
 * directions. Reading goes through fromString, so for the enums whose fromString is shown, an
 * unknown string gives that enum's fallback rather than an error; for example, PermissionMode
 * reads "bogus" as MANUAL.
 */
package com.pelrodor.sdk.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.pelrodor.sdk.models.ApprovalMode
import com.pelrodor.sdk.models.HookEventType
import com.pelrodor.sdk.models.PermissionMode
import com.pelrodor.sdk.models.StopReason
import com.pelrodor.sdk.models.ToolCallConfirmationOutcome
import com.pelrodor.sdk.models.ToolCallStatus

/**
 * Writes an enum as its protocol value and reads it back through its fromString.
 */
open class EnumValueAdapter<T : Any>(
    private val toValue: (T) -> String,
    private val fromString: (String) -> T
) : TypeAdapter<T>() {

    override fun write(out: JsonWriter, value: T?) {
        if (value == null) out.nullValue() else out.value(toValue(value))
    }

    override fun read(reader: JsonReader): T? {
        // The null token must be consumed with nextNull before returning; otherwise the reader
        // stays on it and the next read is misaligned.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // nextString also accepts a number token and returns its text form, which fromString then
        // maps like any other string; "yolo" reads as ApprovalMode.YOLO.
        return fromString(reader.nextString())
    }
}

class ToolCallStatusAdapter : EnumValueAdapter<ToolCallStatus>({ it.value }, ToolCallStatus::fromString)

class ToolCallConfirmationOutcomeAdapter :
    EnumValueAdapter<ToolCallConfirmationOutcome>({ it.value }, ToolCallConfirmationOutcome::fromString)

class PermissionModeAdapter : EnumValueAdapter<PermissionMode>({ it.value }, PermissionMode::fromString)

class ApprovalModeAdapter : EnumValueAdapter<ApprovalMode>({ it.value }, ApprovalMode::fromString)

class HookEventTypeAdapter : EnumValueAdapter<HookEventType>({ it.value }, HookEventType::fromString)

class StopReasonAdapter : EnumValueAdapter<StopReason>({ it.value }, StopReason::fromString)
