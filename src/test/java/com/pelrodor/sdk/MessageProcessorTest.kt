/*
 * Drives one MessageProcessor through three tool_call_update messages for the same toolCallId and
 * checks that it keeps state between them. A first update with no earlier tool call still yields a
 * ToolCallMessage, text content blocks are joined with newlines, and a later update that carries
 * only a status keeps the earlier output and args.
 */
package com.pelrodor.sdk

import com.google.gson.JsonParser
import com.pelrodor.sdk.models.ToolCallMessage
import com.pelrodor.sdk.models.ToolCallStatus
import com.pelrodor.sdk.protocol.MessageProcessor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageProcessorTest {

    /**
     * Wraps the update in a session_update envelope and casts the result, so a message of any
     * other type fails the test with ClassCastException.
     */
    private fun MessageProcessor.toolUpdate(update: String) = processMessage(
        JsonParser.parseString("""{"type": "session_update", "update_type": "tool_call_update", "update": $update}""").asJsonObject
    ) as ToolCallMessage

    @Test
    fun toolCallUpdatesMergeOutputAndArgs() {
        val processor = MessageProcessor()

        val orphan = processor.toolUpdate("""{"toolCallId": "t1", "title": "Grep", "status": "in_progress"}""")
        assertEquals(listOf("t1", "Grep", ToolCallStatus.IN_PROGRESS), listOf(orphan.id, orphan.label, orphan.status))

        val joined = processor.toolUpdate(
            """{"toolCallId": "t1", "content": [
                {"type": "content", "content": {"type": "text", "text": "a"}, "args": {"n": 1}},
                {"type": "content", "content": {"type": "text", "text": "b"}, "args": {"n": 2}}]}"""
        )
        assertEquals("a\nb", joined.output)
        // The expected value is the Double 2.0 and comes from the second block, so the later
        // block's args win over n = 1.
        assertEquals(mapOf("n" to 2.0), joined.args)

        val kept = processor.toolUpdate("""{"toolCallId": "t1", "status": "failed"}""")
        assertEquals(listOf(ToolCallStatus.FAILED, "a\nb", mapOf("n" to 2.0)), listOf(kept.status, kept.output, kept.args))
    }
}
