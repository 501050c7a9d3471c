/*
 * Sends text commands to an adapter over a TCP socket and gathers its replies. connect must run
 * first, because write and readUntil throw IOException while their streams are null. write sends
 * one line ended by a carriage return, readUntil polls input until a prompt character, deadline or
 * size cap, and close shuts everything down, ignoring errors.
 */
package com.norrador.elmscan.connection

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

class WifiElmTransport(
    private val host: String,
    private val port: Int,
) : ElmTransport {
    private val open = AtomicBoolean(false)
    private val socket = Socket()
    private var input: BufferedInputStream? = null
    private var output: BufferedOutputStream? = null

    fun connect(timeoutMs: Int = 5_000) {
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        socket.soTimeout = 1_000
        input = BufferedInputStream(socket.getInputStream())
        output = BufferedOutputStream(socket.getOutputStream())
        open.set(true)
    }

    override val isOpen: Boolean get() = open.get() && socket.isConnected && !socket.isClosed

    override fun write(message: String) {
        val stream = output ?: throw IOException("Wi-Fi не подключён")
        // Surrounding whitespace is trimmed so that exactly one carriage return ends each command.
        stream.write((message.trim() + "\r").toByteArray(Charsets.US_ASCII))
        stream.flush()
    }

    override fun readUntil(prompt: Char, timeoutMs: Long): String {
        val stream = input ?: throw IOException("Wi-Fi не подключён")
        val deadline = System.currentTimeMillis() + timeoutMs
        val builder = StringBuilder()
        val buffer = ByteArray(1024)

        while (System.currentTimeMillis() < deadline) {
            // A failing available() counts as no data, so the loop keeps sleeping until the
            // deadline instead of throwing.
            val available = runCatching { stream.available() }.getOrDefault(0)
            if (available <= 0) {
                Thread.sleep(5)
                continue
            }

            val read = stream.read(buffer, 0, minOf(available, buffer.size))
            if (read < 0) throw IOException("Соединение закрыто адаптером")

            for (i in 0 until read) {
                // Each byte becomes the char with the same code from 0 to 255; NUL bytes are
                // dropped and the prompt itself is not kept.
                val c = (buffer[i].toInt() and 0xFF).toChar()
                if (c == prompt) return builder.toString()
                if (c != 0.toChar()) builder.append(c)
            }

            // Past 64,000 collected chars without a prompt, the loop stops and the partial text is
            // returned.
            if (builder.length > 64_000) break
        }

        // Only an empty reply is an error; a timeoutMs of 2500 appears as 2 seconds because of
        // integer division.
        if (builder.isEmpty()) {
            throw IOException("ELM327 не ответил за ${timeoutMs / 1000} с")
        }

        return builder.toString()
    }

    override fun close() {
        open.set(false)
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket.close() }
    }
}
