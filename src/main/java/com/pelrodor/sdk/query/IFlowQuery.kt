package com.pelrodor.sdk.query

import com.pelrodor.sdk.IFlowClient
import com.pelrodor.sdk.IFlowOptions
import com.pelrodor.sdk.models.AssistantMessage
import com.pelrodor.sdk.models.ErrorMessage
import com.pelrodor.sdk.models.StopReason
import com.pelrodor.sdk.models.TaskFinishMessage
import com.pelrodor.sdk.models.ToolCallMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Simplified query API for one-shot interactions
 *
 * This provides a convenient way to send a single query to iFlow without
 * managing client lifecycle manually.
 *
 * Example usage:
 * ```kotlin
 * // Simple query
 * val result = IFlowQuery.query("What is 2 + 2?")
 * println(result)
 *
 * // Streaming query
 * IFlowQuery.queryStream("Generate a haiku", onChunk = { chunk ->
 *     print(chunk)
 * })
 * ```
 */
object IFlowQuery {

    /**
     * Execute a one-shot query and get the complete response
     *
     * @param text The query prompt
     * @param files Optional list of file paths to include
     * @param options Configuration options
     * @return The complete response text
     */
    suspend fun query(
        text: String,
        files: List<String> = emptyList(),
        options: IFlowOptions = IFlowOptions()
    ): String = withContext(Dispatchers.IO) {
        IFlowClient(options).use { client ->
            client.connect()
            client.sendMessage(text, files)

            val response = StringBuilder()

            val channel = client.getMessageChannel()

            // Get all messages until the task finishes or no message arrives within the timeout
            while (true) {
                // The 15-second limit applies to each wait for a message, not to the whole query,
                // so a steady stream of chunks can run longer. A timeout ends the loop and returns
                // whatever text was collected, which may be an empty string.
                val message = withTimeoutOrNull(15000) {
                    channel.receive()
                } ?: break

                when (message) {
                    is AssistantMessage -> {
                        // Chunks with null text are skipped and add nothing to the response.
                        message.chunk.text?.let {
                            println("DEBUG: Appending text: '$it'")
                            response.append(it)
                        }
                    }
                    is TaskFinishMessage -> {
                        // Task finished, break out of the loop
                        break
                    }
                    is ErrorMessage -> {
                        // Throwing discards any text already collected, and use still closes the
                        // client.
                        throw RuntimeException("iFlow error: ${message.message}")
                    }
                    else -> {
                        // Other message types (plan, tool calls, etc.)
                        // We're only collecting the assistant text here
                    }
                }
            }

            response.toString()
        }
    }

    /**
     * Execute a query and stream the response chunks
     *
     * @param text The query prompt
     * @param files Optional list of file paths to include
     * @param options Configuration options
     * @param onChunk Called with each assistant text chunk
     * @param onToolCall Called for each tool call message
     * @param onComplete Called with the stop reason when the task finishes
     * @param onError Called with an error description
     */
    suspend fun queryStream(
        text: String,
        files: List<String> = emptyList(),
        options: IFlowOptions = IFlowOptions(),
        onChunk: (String) -> Unit,
        onToolCall: ((ToolCallMessage) -> Unit)? = null,
        onComplete: ((StopReason) -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        withContext(Dispatchers.IO) {
            try {
                IFlowClient(options).use { client ->
                    client.connect()
                    client.sendMessage(text, files)

                    // Use a completion flag to track when streaming should end
                    var isComplete = false

                    // Launch local coroutine to handle messages (inherits from withContext scope)
                    val job = launch {
                        try {
                            val channel = client.getMessageChannel()
                            while (!isComplete) {
                                // Use a timeout to avoid hanging indefinitely
                                val message = withTimeoutOrNull(100) {
                                    channel.receive()
                                } ?: continue

                                when (message) {
                                    is AssistantMessage -> {
                                        message.chunk.text?.let { text ->
                                            onChunk(text)
                                        }
                                    }
                                    is ToolCallMessage -> {
                                        onToolCall?.invoke(message)
                                    }
                                    is TaskFinishMessage -> {
                                        onComplete?.invoke(message.stopReason ?: StopReason.END_TURN)
                                        // onComplete runs before the flag is set, so the loop ends
                                        // only after the callback returns.
                                        isComplete = true
                                    }
                                    is ErrorMessage -> {
                                        onError?.invoke(message.message)
                                        isComplete = true
                                    }
                                    else -> {
                                        // Other message types (plan, etc.) - ignored for streaming
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Once a finish or error message has been handled, a later exception
                            // does not trigger a second error callback, nor does the cancel after
                            // the timeout, which reports itself.
                            if (!isComplete && e !is CancellationException) {
                                onError?.invoke(e.message ?: "Unknown error")
                            }
                        }
                    }

                    // Wait for job to complete with timeout
                    val joined = withTimeoutOrNull(30000) {
                        job.join()
                    }

                    // Ensure job is cancelled if timeout occurred
                    if (joined == null) {
                        // Cancelling stops the message loop so it does not keep reading after the
                        // timeout has been reported.
                        job.cancel()
                        onError?.invoke("Query timeout: No response received within 30 seconds")
                    }
                }
            } catch (e: Exception) {
                // Failures from connect, sendMessage or closing the client are passed to onError
                // instead of being thrown, so this function returns normally on errors.
                onError?.invoke(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Synchronous version of query (blocks the calling thread)
     * Useful for main functions or non-coroutine contexts
     */
    fun querySync(
        text: String,
        files: List<String> = emptyList(),
        options: IFlowOptions = IFlowOptions()
    ): String = runBlocking {
        // runBlocking holds the calling thread until the query finishes, including every
        // per-message timeout.
        query(text, files, options)
    }

    /**
     * Execute multiple queries in parallel
     *
     * @param queries List of prompts to execute
     * @param options Configuration options for all queries
     * @return List of responses in the same order as the queries
     */
    suspend fun queryBatch(
        queries: List<String>,
        options: IFlowOptions = IFlowOptions()
    ): List<String> = withContext(Dispatchers.IO) {
        // Each prompt gets its own client and connection. awaitAll keeps results in input order,
        // and the first failure fails the whole batch. An empty list returns an empty list.
        queries.map { queryText ->
            async {
                query(queryText, options = options)
            }
        }.awaitAll()
    }

    /**
     * Query with a file as context
     *
     * @param text The query prompt
     * @param filePath Path to the file to include
     * @param options Configuration options
     * @return The complete response text
     */
    suspend fun queryWithFile(
        text: String,
        filePath: String,
        options: IFlowOptions = IFlowOptions()
    ): String {
        return query(text, files = listOf(filePath), options = options)
    }

    /**
     * Query for code
     *
     * @param prompt The query prompt
     * @param language Programming language the code should be written in
     * @param options Configuration options
     * @return The complete response text
     */
    suspend fun queryCode(
        prompt: String,
        language: String? = null,
        options: IFlowOptions = IFlowOptions()
    ): String {
        // For prompt "Sort a list" and language "Kotlin" this builds "Sort a list\n\nPlease
        // provide the code in Kotlin.\n\nReturn only the code without explanations."
        val fullPrompt = buildString {
            append(prompt)
            if (language != null) {
                append("\n\nPlease provide the code in ${language}.")
            }
            append("\n\nReturn only the code without explanations.")
        }

        return query(fullPrompt, options = options)
    }

    /**
     * Analyze a file and answer a question about it
     *
     * @param filePath Path to the file to analyze
     * @param question Question about the file
     * @param options Configuration options
     * @return The analysis result
     */
    suspend fun queryAnalyze(
        filePath: String,
        question: String,
        options: IFlowOptions = IFlowOptions()
    ): String {
        val prompt = "Please analyze this file and answer: $question"
        // The file is sent as an attachment, and only the question is placed in the prompt text.
        return queryWithFile(prompt, filePath, options = options)
    }
}
