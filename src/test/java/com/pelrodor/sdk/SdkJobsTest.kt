/*
 * Runs each public entry point of the SDK (IFlowQuery, IFlowClient, ACPProtocol,
 * WebSocketTransport and Logger) against a fresh AgentStub whose URL setUp puts into IFlowOptions.
 * Every expected value is derived from the stub's computed replies: the reply text echoes the
 * prompt's words, tool output is the line count of notes.txt, and cancellation or refused
 * permission shows up as a stop reason or a FAILED tool status. The helpers turn and untilFinished
 * collect one turn up to its TaskFinishMessage with a 10 s limit per message, so a stalled turn
 * fails a test instead of hanging it.
 */
package com.pelrodor.sdk

import android.util.Log
import com.pelrodor.sdk.exceptions.ConnectionException
import com.pelrodor.sdk.exceptions.ProtocolException
import com.pelrodor.sdk.exceptions.ValidationException
import com.pelrodor.sdk.models.AssistantMessage
import com.pelrodor.sdk.models.Message
import com.pelrodor.sdk.models.PermissionMode
import com.pelrodor.sdk.models.StopReason
import com.pelrodor.sdk.models.TaskFinishMessage
import com.pelrodor.sdk.models.ToolCallMessage
import com.pelrodor.sdk.models.ToolCallStatus
import com.pelrodor.sdk.models.UserMessage
import com.pelrodor.sdk.protocol.ACPProtocol
import com.pelrodor.sdk.protocol.MessageProcessor
import com.pelrodor.sdk.query.IFlowQuery
import com.pelrodor.sdk.transport.WebSocketTransport
import com.pelrodor.sdk.utils.Logger
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubs.AgentStub

/**
 * Each job of the SDK against the stand-in agent in stubs/, whose replies are computed from the
 * prompt: text is repeated, images and audio are named with their byte counts, and a linked file
 * is read by a tool whose output is the file's line count.
 */
@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {
    /**
     * JUnit gives each test a new folder and deletes it afterwards, so notes.txt and the media
     * files never carry over between tests.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * JUnit 4 builds a new instance of the class for each test, so every test gets its own server
     * with empty sessions and counters.
     */
    private val stub = AgentStub()
    private lateinit var options: IFlowOptions
    private lateinit var notes: String

    @Before
    fun setUp() {
        // start() with no port binds a free one, so the URL is known only after starting and
        // options must be built here.
        options = IFlowOptions(url = stub.start())
        // Three lines with no trailing newline, so File.readLines and String.lines both count 3,
        // which is the "3 lines" the tests expect. With a trailing newline, String.lines would
        // count 4.
        notes = folder.newFile("notes.txt").apply { writeText("one\ntwo\nthree") }.path
    }

    @After
    fun tearDown() = stub.shutdown()

    @Test
    fun queryReturnsTheReplyAsTheTurnEndsAndConnectFailuresThrow() = runBlocking {
        val start = System.currentTimeMillis()
        // The stub sends one word every 30 ms, so three words take about 90 ms. The 5 s bound
        // checks that query returns as the turn ends, not after some timeout.
        assertEquals("hello there world", IFlowQuery.query("hello there world", options = options))
        assertTrue(System.currentTimeMillis() - start < 5000)

        // The stub accepts only the auth method iflow, so "nope" gets an error reply, and connect
        // must report it as ConnectionException.
        assertThrows<ConnectionException> { IFlowClient(options.copy(authMethodId = "nope")).connect() }
        // Binding port 0 and closing at once yields a port that almost surely has no listener, so
        // the connection is refused.
        val freePort = ServerSocket(0).use { it.localPort }
        assertThrows<ConnectionException> { IFlowClient(IFlowOptions(url = "ws://localhost:$freePort/acp")).connect() }
    }

    @Test
    fun sendMessageCarriesImagesAudioAndFilesAndSkipsMissingOnes() = runBlocking {
        // connect has not been called, so sending must fail before anything goes out.
        assertThrows<ConnectionException> { IFlowClient(options).sendMessage("too early") }

        // The stub base64-decodes each file and reports its size, so 70 and 1000 bytes check that
        // the full bytes are sent. The expected image/png and audio/wav check the MIME type sent
        // for each extension.
        val png = folder.newFile("pixel.png").apply { writeBytes(ByteArray(70) { it.toByte() }) }.path
        val wav = folder.newFile("tone.wav").apply { writeBytes(ByteArray(1000)) }.path
        // The missing path must be skipped without an error. notes.txt is read by the stub's tool
        // and adds no words to the reply.
        val messages = turn(options, "look", listOf(png, wav, notes, "/no/such/file.txt"))

        assertEquals("look [image image/png 70 bytes] [audio audio/wav 1000 bytes]", reply(messages))
        // mapNotNull keeps only tool messages that carry output, so the pending one drops out and
        // a single "3 lines" remains.
        assertEquals(listOf("3 lines"), messages.filterIsInstance<ToolCallMessage>().mapNotNull { it.output })
    }

    @Test
    fun receiveMessagesGivesToolCallsChunksAndTheStopReasonInOrder() = runBlocking {
        val received = mutableListOf<Message>()
        val client = IFlowClient(options)
        client.connect()
        // sendMessage runs in its own coroutine so receiveMessages can start. Both share
        // runBlocking's thread and interleave only where they suspend.
        launch { client.sendMessage("read it", listOf(notes)) }
        withTimeout(10000) {
            // The test expects receiveMessages to return once the client is closed, which the
            // callback does on TaskFinishMessage; withTimeout bounds the wait if it never does.
            client.receiveMessages { message ->
                received += message
                if (message is TaskFinishMessage) client.close()
            }
        }

        val tool = received.filterIsInstance<ToolCallMessage>()
        // The stub reports the read tool twice, first as a pending tool_call and then as a
        // completed tool_call_update.
        assertEquals(listOf(ToolCallStatus.PENDING, ToolCallStatus.COMPLETED), tool.map { it.status })
        assertEquals("3 lines", tool.last().output)
        // "read it" is split on spaces, and each word after the first is sent with its leading
        // space.
        assertEquals(listOf("read", " it"), received.filterIsInstance<AssistantMessage>().map { it.chunk.text })
        // The stub runs tools before it streams any words, so the completed tool call comes before
        // the first text chunk.
        assertTrue(received.indexOf(tool.last()) < received.indexOfFirst { it is AssistantMessage })
        assertEquals(TaskFinishMessage(StopReason.END_TURN), received.last())
    }

    @Test
    fun queryStreamReportsChunksToolCallsAndCompletion() = runBlocking {
        val chunks = StringBuilder()
        val tools = mutableListOf<ToolCallMessage>()
        val stops = mutableListOf<StopReason>()
        val errors = mutableListOf<String>()
        IFlowQuery.queryStream(
            "stream this please", listOf(notes), options,
            onChunk = { chunks.append(it) }, onToolCall = { tools += it },
            onComplete = { stops += it }, onError = { errors += it }
        )

        // Joining the chunks with no separator must rebuild the prompt exactly, because every
        // chunk after the first carries its own space.
        assertEquals("stream this please", chunks.toString())
        assertEquals("3 lines", tools.last().output)
        assertEquals(listOf(StopReason.END_TURN), stops)
        // onError must not be called at all in a normal turn.
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun interruptEndsTheTurnAsCancelled() = runBlocking {
        // 40 words at 30 ms each take about 1.2 s, which leaves time to interrupt mid-stream.
        val text = (1..40).joinToString(" ") { "word$it" }
        IFlowClient(options).use { client ->
            client.connect()
            launch { client.sendMessage(text) }
            val channel = client.getMessageChannel()
            // This prompt has no files and so no tool call, so the first message must already be a
            // text chunk.
            val first = withTimeout(10000) { channel.receive() }
            assertTrue(first is AssistantMessage)
            // Run apart from the test, so that a reply never resumed fails the test instead of stalling it.
            CoroutineScope(Dispatchers.IO).async { client.interrupt() }.let { withTimeout(10000) { it.await() } }
            val rest = untilFinished(channel)

            assertEquals(TaskFinishMessage(StopReason.CANCELLED), rest.last())
            // The stub checks for cancellation before each word, so fewer than all 40 words
            // arrive. How many get through depends on timing, so only "shorter" is asserted.
            assertTrue(reply(listOf(first) + rest).length < text.length)
        }
    }

    @Test
    fun aClosedConnectionFailsTheWaitingPromptAndTheTransportConnectsAgain() = runBlocking {
        val transport = WebSocketTransport(options.url)
        val protocol = connectedProtocol(transport)
        val sessionId = protocol.createSession(cwd = "/")
        val text = (1..40).joinToString(" ") { "word$it" }
        // The prompt runs on the IO pool so the test can close the transport while sendPrompt is
        // still waiting for its reply.
        val prompt = CoroutineScope(Dispatchers.IO).async { protocol.sendPrompt(sessionId, listOf(mapOf("type" to "text", "text" to text))) }
        // Waiting for the first update ensures the stub is mid-turn when the socket is closed.
        withTimeout(10000) { protocol.messageChannel.receive() }
        transport.close()
        // The waiting request must fail with ProtocolException once the connection is gone, rather
        // than wait forever.
        assertThrows<ProtocolException> { withTimeout(10000) { prompt.await() } }

        // connect on the same transport must open a new socket. The stub sends //ready on every
        // open, so that is the first frame received.
        assertEquals("//ready", withTimeout(10000) { transport.connect().receive() })
        transport.close()
    }

    @Test
    fun aConnectThatTimesOutLeavesNoSocketOpen() {
        val ended = CountDownLatch(1)
        val server = MockWebServer()
        val listener = object : WebSocketListener() {
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = ended.countDown()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = ended.countDown()
        }
        // The handshake is answered after 6 s, when connect has given up after its 5 s wait.
        server.enqueue(MockResponse().withWebSocketUpgrade(listener).setHeadersDelay(6, TimeUnit.SECONDS))
        server.start()
        runBlocking { assertThrows<ConnectionException> { WebSocketTransport("ws://localhost:${server.port}/acp").connect() } }
        // Whether the client dropped the late socket is seen from the server: its listener must
        // observe a close or a failure within 5 more seconds.
        assertTrue(ended.await(5, TimeUnit.SECONDS))
        server.shutdown()
    }

    @Test
    fun permissionModesDecideWhetherTheReadToolRuns() {
        // Default options, forSandbox and SELECTIVE must give COMPLETED, FAILED and COMPLETED. The
        // stub sends FAILED only when the permission answer is not "selected", so forSandbox must
        // refuse the read and SELECTIVE must approve it.
        val outcomes = listOf(options, options.forSandbox(), options.copy(permissionMode = PermissionMode.SELECTIVE))
            .map { turn(it, "read", listOf(notes)).filterIsInstance<ToolCallMessage>().last().status }
        assertEquals(listOf(ToolCallStatus.COMPLETED, ToolCallStatus.FAILED, ToolCallStatus.COMPLETED), outcomes)
    }

    @Test
    fun fileSystemRequestsFromTheAgentAreRefused() {
        // Claiming readTextFile makes the stub ask the client for the file through
        // fs/read_text_file. The client must answer with an error, whose message becomes the
        // tool's output along with status FAILED.
        val reads = options.copy(clientCapabilities = mapOf("fs" to mapOf("readTextFile" to true)))
        val tool = turn(reads, "read", listOf(notes)).filterIsInstance<ToolCallMessage>().last()
        assertEquals(ToolCallStatus.FAILED, tool.status)
        assertEquals("File system access not supported in this implementation", tool.output)
    }

    @Test
    fun aReceivedToolCallIsApprovedOnce() = runBlocking {
        IFlowClient(options).use { client ->
            client.connect()
            client.sendMessage("read", listOf(notes))
            val tool = untilFinished(client.getMessageChannel()).filterIsInstance<ToolCallMessage>().first()

            // The first approval of a received tool call succeeds. A second approval of the same
            // id, or a rejection of an id never received, must raise ValidationException.
            client.approveToolCall(tool.id)
            assertThrows<ValidationException> { client.approveToolCall(tool.id) }
            assertThrows<ValidationException> { client.rejectToolCall("unknown") }
        }
    }

    @Test
    fun queryBatchKeepsTheOrderOfItsPrompts() = runBlocking {
        val prompts = listOf("first one", "second one", "third one")
        // The stub echoes each prompt, so the answers equal the prompts only if queryBatch returns
        // them in input order, whatever order they finish in.
        assertEquals(prompts, IFlowQuery.queryBatch(prompts, options))
    }

    @Test
    fun loadSessionReplaysAnEarlierSession() = runBlocking {
        val first = connectedProtocol()
        val sessionId = first.createSession(cwd = "/")
        // sendPrompt is awaited, so the turn and its history entry are complete before the second
        // connection loads the session.
        first.sendPrompt(sessionId, listOf(mapOf("type" to "text", "text" to "remember me")))

        // This is a separate socket. Sessions are kept by the stub server, not by the connection,
        // so it can still load the first connection's session.
        val second = connectedProtocol()
        second.loadSession(sessionId, "/")
        // The stub replays each history entry as a user chunk followed by an agent chunk, so the
        // first frame is the user's text.
        val replayed = withTimeout(10000) { MessageProcessor().processMessage(second.messageChannel.receive()) }
        assertEquals("remember me", (replayed as UserMessage).chunks.single().text)
        // An id the stub never issued gets an error reply, which loadSession must raise as
        // ProtocolException.
        assertThrows<ProtocolException> { second.loadSession("no-such-session", "/") }
    }

    @Test
    fun logLevelDecidesWhichLinesReachAndroidLog() {
        // The expected lines rely on building a client setting the level for every Logger: info is
        // dropped under WARN, and debug is kept once a DEBUG client has been built.
        IFlowClient(IFlowOptions(logLevel = LogLevel.WARN))
        Logger("LevelTest").apply { info("hidden"); warn("shown") }
        IFlowClient(IFlowOptions(logLevel = LogLevel.DEBUG))
        Logger("LevelTest").debug("details")

        // Under Robolectric, ShadowLog records android.util.Log calls, so the test can read back
        // each line's priority and text.
        val lines = ShadowLog.getLogsForTag("LevelTest").map { it.type to it.msg }
        assertEquals(listOf(Log.WARN to "shown", Log.DEBUG to "details"), lines)
    }

    /**
     * Repeats the handshake a client does, but creates no session: initialize with no
     * capabilities, then authenticate with iflow, the only id the stub accepts.
     */
    private suspend fun connectedProtocol(transport: WebSocketTransport = WebSocketTransport(options.url)) = ACPProtocol(transport).apply {
        initialize(clientCapabilities = emptyMap())
        authenticate("iflow")
    }

    /** One turn through a client of [options]: every message up to and with TaskFinishMessage. */
    private fun turn(options: IFlowOptions, text: String, files: List<String>) = runBlocking {
        // use closes the client even when a receive times out, so a failed turn leaves no open
        // socket behind.
        IFlowClient(options).use { client ->
            client.connect()
            client.sendMessage(text, files)
            untilFinished(client.getMessageChannel())
        }
    }

    private suspend fun untilFinished(channel: ReceiveChannel<Message>): List<Message> {
        val messages = mutableListOf<Message>()
        // Each receive has its own 10 s limit, so a long turn passes as long as messages keep
        // coming. The loop ends only on a TaskFinishMessage.
        while (messages.lastOrNull() !is TaskFinishMessage) messages += withTimeout(10000) { channel.receive() }
        return messages
    }

    private fun reply(messages: List<Message>) =
        messages.filterIsInstance<AssistantMessage>().joinToString("") { it.chunk.text.orEmpty() }

    /**
     * Inline and reified so T can be checked at run time. The catch takes any Throwable so a wrong
     * type is reported with its cause, and the last throw is reached only when block completes
     * normally.
     */
    private inline fun <reified T : Throwable> assertThrows(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            if (e is T) return
            throw AssertionError("expected ${T::class.simpleName}, got $e", e)
        }
        throw AssertionError("expected ${T::class.simpleName}")
    }
}
