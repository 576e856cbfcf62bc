/*
 * Checks JsonUtils from both ends: an enum is written as its protocol string and read back as the
 * same constant, and input that is not a complete JSON object raises JsonDecodeException.
 */
package com.pelrodor.sdk

import com.google.gson.reflect.TypeToken
import com.pelrodor.sdk.exceptions.JsonDecodeException
import com.pelrodor.sdk.models.StopReason
import com.pelrodor.sdk.models.ToolCallStatus
import com.pelrodor.sdk.utils.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonUtilsTest {

    @Test
    fun enumsTravelByTheirProtocolValueAndBadJsonIsReported() {
        assertEquals("\"in_progress\"", JsonUtils.toJson(ToolCallStatus.IN_PROGRESS))
        assertEquals(ToolCallStatus.IN_PROGRESS, JsonUtils.fromJson("\"in_progress\"", object : TypeToken<ToolCallStatus>() {}))
        assertEquals(StopReason.MAX_TOKENS, JsonUtils.fromJson("\"max_tokens\"", object : TypeToken<StopReason>() {}))

        // One input is cut off mid-object and one is not JSON at all. The AssertionError is raised
        // only if parsing returned normally, and the catch does not swallow it.
        for (bad in listOf("{\"a\": ", "not json")) {
            try {
                JsonUtils.parseJsonObject(bad)
                throw AssertionError("no JsonDecodeException for $bad")
            } catch (expected: JsonDecodeException) {
            }
        }
    }
}
