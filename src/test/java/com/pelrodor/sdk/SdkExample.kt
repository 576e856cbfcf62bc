package com.pelrodor.sdk

import com.pelrodor.sdk.models.TaskFinishMessage
import com.pelrodor.sdk.query.IFlowQuery
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The SDK as an app uses it, against the agent at the default URL (the stand-in in stubs/, started
 * first as the README says): mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {

    @Test
    fun run(): Unit = runBlocking {
        val notes = File.createTempFile("notes", ".txt").apply { writeText("first line\nsecond line\n") }

        println("query: " + IFlowQuery.query("Summarise my notes", files = listOf(notes.path)))

        IFlowClient(IFlowOptions()).use { client ->
            client.connect()
            client.sendMessage("Please read this file", listOf(notes.path))
            for (message in client.getMessageChannel()) {
                println(message)
                if (message is TaskFinishMessage) break
            }
        }
    }
}
