/*
 * Turns an OkHttp WebSocket to one URL into a coroutine channel of strings: connect() starts the
 * handshake, polls the isConnected flag until the listener's onOpen sets it, and returns the
 * channel that the listener fills with incoming frames. send() and close() act on the socket that
 * connect() left open. onClosed or onFailure close the channel, which ends a consumer's loop
 * normally or with the error.
 */
package com.pelrodor.sdk.transport

import com.pelrodor.sdk.exceptions.ConnectionException
import com.pelrodor.sdk.exceptions.TransportException
import com.pelrodor.sdk.utils.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.concurrent.TimeUnit

/**
 * WebSocket transport implementation for Android
 */
class WebSocketTransport(
    private val url: String,
    private val timeout: Long = 300000
) {
    private var client: OkHttpClient? = null
    private var webSocket: WebSocket? = null
    /**
     * Set on OkHttp's listener threads and polled by connect(); true only from onOpen until
     * closing, failure or close().
     */
    private var isConnected = false
    private var messageChannel = Channel<String>(Channel.UNLIMITED)

    private val logger = Logger("WebSocketTransport")

    suspend fun connect(): ReceiveChannel<String> {
        // While open, a repeat call returns the current channel rather than opening a second
        // socket.
        if (isConnected) {
            logger.warn("Already connected to $url")
            return messageChannel
        }

        try {
            logger.info("Connecting to $url")
            // Each connection gets its own channel, as the last one's close or failure closed its own.
            val channel = Channel<String>(Channel.UNLIMITED).also { messageChannel = it }

            // A fresh client per connect(); timeout bounds only the TCP connect, not the polling
            // wait below.
            client = OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS) // No read timeout
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(url)
                .build()

            val listener = object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    logger.info("Connected to $url")
                    isConnected = true
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    logger.debug("Received message: ${text.take(100)}...")
                    // The channel is unlimited, so trySend fails only once the channel is closed,
                    // never for lack of space.
                    channel.trySend(text)
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    logger.debug("Received binary message: ${bytes.size} bytes")
                    // Binary frames are decoded as UTF-8, so both frame kinds reach the channel as
                    // strings.
                    channel.trySend(bytes.utf8())
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    logger.info("WebSocket closing: $code $reason")
                    isConnected = false
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    logger.info("WebSocket closed: $code $reason")
                    isConnected = false
                    // Closing without a cause ends a consumer's loop over the channel normally;
                    // onFailure below passes t so that receive rethrows it.
                    channel.close()
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    logger.error("WebSocket error: ${t.message}", t)
                    isConnected = false
                    channel.close(t)
                }
            }

            // Returns at once; the handshake runs in the background and only onOpen reports
            // success.
            this.webSocket = client!!.newWebSocket(request, listener)

            // Wait for connection to be established
            var retries = 0
            while (!isConnected && retries < 50) { // 5 second timeout
                delay(100)
                retries++
            }

            // If onOpen has not fired after 50 polls of 100 ms each, this throws and the catch
            // below wraps it in a second ConnectionException.
            if (!isConnected) {
                throw ConnectionException("Failed to establish WebSocket connection within timeout")
            }

            return channel

        } catch (e: Exception) {
            // A handshake still under way is cancelled, so that it can't open a socket later.
            webSocket?.cancel()
            cleanup()
            throw ConnectionException("Failed to connect to $url: ${e.message}", e)
        }
    }

    fun send(message: String) {
        if (!isConnected || webSocket == null) {
            throw ConnectionException("Not connected")
        }

        try {
            logger.debug("Sending message: ${message.take(100)}...")
            // A false result means the socket is closing or its outgoing queue is full.
            val success = webSocket!!.send(message)
            if (!success) {
                throw TransportException("Failed to send message")
            }
        } catch (e: Exception) {
            // This also wraps the TransportException thrown just above, so its message reads "Send
            // failed: Failed to send message".
            throw TransportException("Send failed: ${e.message}", e)
        }
    }

    fun close() {
        logger.info("Closing WebSocket connection")
        // Cleared first so send() fails at once; the channel closes only when onClosed fires.
        isConnected = false
        webSocket?.close(1000, "Client closing")
        cleanup()
    }

    fun isConnected(): Boolean = isConnected

    private fun cleanup() {
        webSocket = null
        // Lets the dispatcher's threads end after running work finishes; messageChannel and
        // isConnected are left untouched.
        client?.dispatcher?.executorService?.shutdown()
        client = null
    }
}
