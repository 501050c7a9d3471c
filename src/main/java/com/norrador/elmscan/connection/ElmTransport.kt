/*
 * Text link contract: write commands, read replies up to a prompt character, close.
 */
package com.norrador.elmscan.connection

import java.io.IOException

interface ElmTransport : AutoCloseable {
    val isOpen: Boolean
    fun write(message: String)
    fun readUntil(prompt: Char, timeoutMs: Long): String
    @Throws(IOException::class)
    override fun close()
}
