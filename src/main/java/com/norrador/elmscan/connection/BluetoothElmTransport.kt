/*
 * Connects to an ELM327 adapter over Bluetooth RFCOMM and exchanges text commands with it.
 * connect() must run first: it tries six socket-creation strategies in order, keeps the first that
 * connects, and stores that socket's streams. write() and readUntil() use those streams, and both
 * throw IOException before a connection exists or after close(). lastError carries the reason for
 * the latest failed attempt into the final exception, and onLog, when set, receives one line per
 * step.
 */
package com.norrador.elmscan.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class BluetoothElmTransport(
    private val adapter: BluetoothAdapter,
    private val device: BluetoothDevice,
) : ElmTransport {
    /**
     * Optional sink for progress lines, invoked on whatever thread runs connect().
     */
    var onLog: ((String) -> Unit)? = null
    private var socket: BluetoothSocket? = null
    private var input: BufferedInputStream? = null
    private var output: BufferedOutputStream? = null
    /**
     * isOpen needs both this flag and the socket reporting connected, so a dropped link reads as
     * closed even before close() runs.
     */
    private val open = AtomicBoolean(false)
    private var lastError: String? = null

    fun connect() {
        try {
            // A SecurityException here is swallowed, so missing discovery permission does not stop
            // the connection attempts.
            if (adapter.isDiscovering) adapter.cancelDiscovery()
        } catch (e: SecurityException) {
        }

        // Reset so the final error message reflects only this call's attempts.
        lastError = null
        // Socket creation strategies, tried in order until one connects
        val attempts = listOf(
            "secure SPP UUID" to { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            "RFCOMM канал 1 (secure)" to { device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(device, 1) as BluetoothSocket },
            "insecure SPP UUID" to { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            "RFCOMM канал 1 (insecure)" to { device.javaClass.getMethod("createInsecureRfcommSocket", Int::class.javaPrimitiveType).invoke(device, 1) as BluetoothSocket },
            "RFCOMM канал 2 (secure)" to { device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(device, 2) as BluetoothSocket },
            "RFCOMM канал 2 (insecure)" to { device.javaClass.getMethod("createInsecureRfcommSocket", Int::class.javaPrimitiveType).invoke(device, 2) as BluetoothSocket },
        )

        // If creating a socket throws, including a failed reflective lookup, the error is recorded
        // and the loop moves straight to the next strategy.
        for ((name, create) in attempts) {
            onLog?.invoke("Пробую $name")
            val candidate = try {
                create()
            } catch (e: Throwable) {
                lastError = e.message ?: e::class.simpleName ?: "ошибка создания сокета"
                onLog?.invoke("Не удалось: $lastError")
                null
            } ?: continue

            if (trySocket(candidate)) return
        }

        // Reached only when every strategy fails; the fallback text is used when no error message
        // was recorded.
        throw IOException(
            "Не удалось подключиться к ELM327: " +
                (lastError ?: "адаптер не ответил"),
        )
    }

    /**
     * On success the candidate becomes the live socket with buffered streams; on failure it is
     * closed and the stored fields are left untouched.
     */
    private fun trySocket(candidate: BluetoothSocket): Boolean {
        return try {
            candidate.connect()
            socket = candidate
            input = BufferedInputStream(candidate.inputStream)
            output = BufferedOutputStream(candidate.outputStream)
            open.set(true)
            onLog?.invoke("Соединение установлено")
            true
        } catch (e: Exception) {
            lastError = e.message ?: e::class.simpleName ?: "ошибка соединения"
            onLog?.invoke("Не удалось: $lastError")
            runCatching { candidate.close() }
            false
        }
    }

    override val isOpen: Boolean
        get() = open.get() && socket?.isConnected == true

    override fun write(message: String) {
        val stream = output ?: throw IOException("Bluetooth не подключён")
        // The command is trimmed, ended with a single carriage return and sent as ASCII, then
        // flushed so it leaves the buffer at once.
        val payload = (message.trim() + "\r").toByteArray(Charsets.US_ASCII)
        stream.write(payload)
        stream.flush()
    }

    override fun readUntil(prompt: Char, timeoutMs: Long): String {
        val stream = input ?: throw IOException("Bluetooth не подключён")
        val deadline = System.currentTimeMillis() + timeoutMs
        val builder = StringBuilder()
        val chunk = ByteArray(1024)

        // Polls available() with 5 ms sleeps until the deadline; an exception from available()
        // counts as no data.
        while (System.currentTimeMillis() < deadline) {
            val available = runCatching { stream.available() }.getOrDefault(0)
            if (available <= 0) {
                Thread.sleep(5)
                continue
            }
            val read = stream.read(chunk, 0, minOf(available, chunk.size))
            if (read < 0) {
                throw IOException("Соединение закрыто адаптером")
            }
            for (i in 0 until read) {
                // Each byte maps to a char in 0..255; the prompt ends the read and is not
                // included, and NUL bytes are dropped.
                val ch = chunk[i].toInt().and(0xFF).toChar()
                if (ch == prompt) return builder.toString()
                if (ch != 0.toChar()) {
                    builder.append(ch)
                }
            }
            // Once more than 64000 chars have accumulated, waiting stops and the partial text is
            // returned.
            if (builder.length > 64_000) break
        }
        // A timeout throws only when nothing arrived; seconds use integer division, so 2500 ms
        // shows as 2.
        if (builder.isEmpty()) {
            throw IOException("ELM327 не ответил за ${timeoutMs / 1000} с")
        }
        return builder.toString()
    }

    override fun close() {
        // The flag is cleared first so isOpen turns false immediately; each close is guarded so
        // one failure does not skip the rest.
        open.set(false)
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket?.close() }
        input = null
        output = null
        socket = null
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
