package com.norrador.elmscan.connection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.norrador.elmscan.domain.LiveSnapshot
import com.norrador.elmscan.domain.ParameterCatalog
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ELM327-клиент поверх Bluetooth SPP или TCP.
 *
 * Реализует инициализационный протокол:
 * ATZ → проверка версии → ATE0/ATL0/ATS0/ATH0 → ATSP (авто или фикс.) →
 * «будящий» 0100 с ожиданием, различением реального протокола (ATDPN),
 * фильтрацией ответов и явной ошибкой, если авто-опрос не прошёл.
 */
class Elm327Client {
    var onLog: ((String) -> Unit)? = null
    private var transport: ElmTransport? = null
    private var connected = false
    private var logCommands = false

    var protocolLabel: String = "Авто"
        private set
    var adapterInfo: String = "ELM327"
        private set

    /**
     * This is true only when a connect call succeeded and the socket still reports open.
     */
    val isConnected: Boolean get() = connected && transport?.isOpen == true

    @SuppressLint("MissingPermission")
    suspend fun connectBluetooth(adapter: BluetoothAdapter, device: BluetoothDevice): Result<String> =
        withContext(Dispatchers.IO) {
            // Any earlier transport is closed first, so only one socket is open at a time.
            closeInternal()
            onLog?.invoke("Открытие Bluetooth SPP: ${device.address}")
            val t = BluetoothElmTransport(adapter, device)
            t.onLog = onLog
            t.connect()
            transport = t
            // This is set only after connect() returns. If connect() throws, the exception leaves
            // the method instead of returning a Result, with transport still null.
            connected = true
            onLog?.invoke("SPP-сокет открыт")
            val name = try {
                // Reading the name can throw SecurityException without the Bluetooth permission.
                // The address is then returned.
                device.name
            } catch (e: SecurityException) {
                null
            }
            Result.success(name ?: device.address)
        }

    suspend fun connectWifi(host: String, port: Int): Result<String> = withContext(Dispatchers.IO) {
        closeInternal()
        onLog?.invoke("Открытие TCP: $host:$port")
        val t = WifiElmTransport(host, port)
        t.connect()
        transport = t
        connected = true
        onLog?.invoke("TCP-сокет открыт")
        Result.success("$host:$port")
    }

    /**
     * Полная инициализация адаптера. Возвращает версию адаптера.
     * Бросает IOException с понятным сообщением при неудаче.
     */
    suspend fun initialize(protocolCode: String = "AUTO"): String = withContext(Dispatchers.IO) {
        // Commands are logged only during initialization; the finally block switches this off even
        // when a step throws.
        logCommands = true
        try {
            var info = command("ATZ", 9000).trim()
            if (info.isBlank()) info = "ELM327"
            // Адаптер ответил на сброс сообщением об ошибке.
            if (looksLikeError(info)) throw IOException("Адаптер не отвечает корректно: ${info.take(120)}")
            // The version is the first line that is at least 4 characters long or contains "ELM",
            // cut to 48 characters. If none matches, "ELM327" is used.
            adapterInfo = info.lineSequence().map { it.trim() }
                .firstOrNull { it.length >= 4 || it.contains("ELM", true) }?.take(48) ?: "ELM327"
            onLog?.invoke("Версия адаптера: $adapterInfo")

            command("ATE0", 2000)
            command("ATL0", 2000)
            command("ATS0", 2000)
            command("ATH0", 2000)

            val sp = when (protocolCode) {
                "CAN11_500" -> "ATSP6"
                "CAN29_500" -> "ATSP7"
                "KWP" -> "ATSP5"
                "ISO9141" -> "ATSP3"
                "J1850_PWM" -> "ATSP1"
                "J1850_VPW" -> "ATSP2"
                else -> "ATSP0"
            }
            command(sp, 6000)

            // Узнаём реальный протокол ДО опроса — так мы показываем пользователю
            // КАКОЙ протокол использует адаптер, а не просто «Авто».
            val dpnRaw = command("ATDPN", 3000)
            // A leading "A" is stripped so "A6" and "6" map to the same label.
            val dpn = dpnRaw.uppercase().replace(" ", "").removePrefix("A")
            onLog?.invoke("Код протокола: ${dpn.ifBlank { "нет ответа" }}")
            protocolLabel = when (dpn) {
                "0" -> "Автоматически"
                "1" -> "SAE J1850 PWM"
                "2" -> "SAE J1850 VPW"
                "3" -> "ISO 9141-2"
                "4" -> "ISO 14230-4 KWP (5 бод)"
                "5" -> "ISO 14230-4 KWP (быстрый)"
                "6" -> "ISO 15765-4 CAN 11 бит 500 кбит/с"
                "7" -> "ISO 15765-4 CAN 29 бит 500 кбит/с"
                "8" -> "ISO 15765-4 CAN 11 бит 250 кбит/с"
                "9" -> "ISO 15765-4 CAN 29 бит 250 кбит/с"
                else -> if (dpn.isBlank()) "Авто (опрос протоколов)" else "Протокол $dpn"
            }
            onLog?.invoke("Протокол: $protocolLabel")

            // «Будящий» опрос с долгим ожиданием ответа: при неудаче пробуем CAN 11 бит / 500,
            // затем ещё раз авто-поиск.
            var ok = command("0100", 12000)
            if (!probeOk(ok)) {
                onLog?.invoke("Авто-опрос не прошёл: ${ok.take(80)}. Пробую CAN 11 бит / 500 кбит…")
                command("ATSP6", 3000)
                ok = command("0100", 12000)
            }
            if (!probeOk(ok)) {
                onLog?.invoke("CAN не ответил. Повторяю авто-опрос ещё раз…")
                command("ATSP0", 3000)
                ok = command("0100", 12000)
            }
            if (!probeOk(ok)) {
                throw IOException(
                    "Автомобиль не отвечает. Проверьте зажигание (ON), разъём OBD-II " +
                        "и поддержку протокола. Ответ адаптера: ${ok.take(120)}"
                )
            }

            // уточняем фактический протокол через ATDPN
            val real = command("ATDPN", 2000).uppercase().filterNot { it.isWhitespace() }.removePrefix("A")
            // The label is kept when ATDPN gives nothing or still reports "0" (automatic).
            if (real.isNotBlank() && real != "0") {
                protocolLabel = protocolName(real)
                onLog?.invoke("Фактический протокол: $protocolLabel")
            }
            adapterInfo
        } finally {
            logCommands = false
        }
    }

    fun close() = closeInternal()

    /**
     * Clearing the flag first makes isConnected false at once. A failing close() is swallowed so a
     * reconnect can go ahead.
     */
    private fun closeInternal() {
        connected = false
        runCatching { transport?.close() }
        transport = null
    }

    private fun requireTransport(): ElmTransport {
        val t = transport ?: throw IOException("Адаптер не подключён")
        if (!t.isOpen) throw IOException("Соединение с адаптером потеряно")
        return t
    }

    /**
     * Отправить AT/OBD команду и вернуть очищенный блок ответа. One command at a time: the poll
     * loop, clearing codes and a scan share the transport, and a command's write and read go together.
     */
    @Synchronized
    private fun command(cmd: String, timeoutMs: Long): String {
        val t = requireTransport()
        t.write(cmd)
        // Each command blocks until the '>' prompt appears or timeoutMs runs out.
        val raw = t.readUntil('>', timeoutMs)
        val cleaned = cleanResponse(raw, cmd)
        if (logCommands) {
            // Логируем очищенный ответ, обрезанный до 160 символов.
            onLog?.invoke("$cmd → ${cleaned.ifBlank { "нет ответа" }}".take(160))
        }
        return cleaned
    }

    /** Удалить эхо команды, пустые строки, SEARCHING и BUSINIT. */
    private fun cleanResponse(raw: String, cmd: String): String {
        // NUL bytes become spaces so that they are trimmed away with the rest of the padding.
        val lines = raw.replace('\u0000', ' ')
            .split('\r', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        val result = mutableListOf<String>()
        for (line in lines) {
            val u = line.replace(" ", "").uppercase()
            if (u == "SEARCHING..." || u == "SEARCHING" || u.startsWith("BUSINIT") ||
                line.equals(cmd, ignoreCase = true)
            ) continue
            // Эхо AT-команды или запроса режимов 01/09 в начале ответа пропускаем.
            if (Regex("AT[A-Z0-9@]+").matches(u) && result.isEmpty() ||
                Regex("01[0-9A-F]{2}|09[0-9A-F]{2}").matches(u) && result.isEmpty()
            ) continue
            result.add(line)
        }
        return result.joinToString("\n")
    }

    private fun looksLikeError(text: String): Boolean {
        val u = text.uppercase()
        // A bare "ERROR" counts as a failure unless the text also contains "NO ERROR".
        return "UNABLE TO CONNECT" in u || "CAN ERROR" in u || "BUS ERROR" in u ||
            "STOPPED" in u || ("ERROR" in u && "NO ERROR" !in u)
    }

    private fun probeOk(response: String): Boolean {
        if (looksLikeError(response)) return false
        // Success needs a mode 01 PID 00 reply ("4100"), whatever spacing or line breaks the
        // adapter adds.
        val x = response.filterNot { it.isWhitespace() }
        return "4100" in x
    }

    private fun protocolName(code: String): String {
        val c = code.removePrefix("A")
        return when (c) {
            "0" -> "Автоматически"
            "1" -> "SAE J1850 PWM"
            "2" -> "SAE J1850 VPW"
            "3" -> "ISO 9141-2"
            "4" -> "ISO 14230-4 KWP (5 бод)"
            "5" -> "ISO 14230-4 KWP (быстрый)"
            "6" -> "ISO 15765-4 CAN 11 бит 500 кбит/с"
            "7" -> "ISO 15765-4 CAN 29 бит 500 кбит/с"
            "8" -> "ISO 15765-4 CAN 11 бит 250 кбит/с"
            "9" -> "ISO 15765-4 CAN 29 бит 250 кбит/с"
            "A" -> "SAE J1939 CAN"
            "B" -> "USER1 CAN"
            "C" -> "USER2 CAN"
            else -> if (code.isBlank()) "Неизвестен" else "Протокол $code"
        }
    }

    /** Поддерживаемые PID (битовые маски 0100/0120/0140/0160). */
    fun supportedPids(): Set<String> {
        val result = mutableSetOf<String>()
        for (maskPid in listOf("0100", "0120", "0140", "0160")) {
            val resp = command(maskPid, 2500).filterNot { it.isWhitespace() }
            val tag = "41" + maskPid.drop(2).uppercase()
            val idx = resp.indexOf(tag)
            if (idx < 0) continue
            val dataHex = resp.substring(idx + tag.length)
            if (dataHex.length < 8) continue
            val bytes = dataHex.chunked(2).take(4).mapNotNull { it.toIntOrNull(16) }
            if (bytes.size < 4) continue
            val base = maskPid.drop(2).toInt(16)
            // Bit 0 is the most significant bit of the first data byte. For 0100 answering
            // "4100BE1FA813", 0xBE = 10111110 sets bits 0 and 2..6, giving PIDs 01 and 03..07. For
            // 0120 the base is 0x20, so bit 0 gives PID 21.
            for (bit in 0 until 32) {
                val byteIdx = bit / 8
                val bitPos = 7 - bit % 8
                if ((bytes[byteIdx] and (1 shl bitPos)) != 0) {
                    result.add("%02X".format(Locale.ROOT, base + bit + 1))
                }
            }
        }
        return result
    }

    /** Прочитать один PID «на лету». Возвращает значение и сырой хвост ответа. */
    fun queryPid(pid: String): Pair<Double?, String> {
        val resp = command("01$pid", 1800)
        // NO DATA, STOPPED or a "?" reply give a null value with the uncleaned response as the
        // second item.
        if ("NO DATA" in resp.uppercase() || "STOPPED" in resp.uppercase()) return null to resp
        if ("?" in resp) return null to resp
        val x = resp.uppercase().filterNot { it.isWhitespace() }
        val tag = "41$pid"
        val idx = x.indexOf(tag)
        if (idx < 0) return null to resp
        // Skipping 4 characters assumes a two-character pid, so that "41" plus pid is exactly the
        // tag length.
        val dataHex = x.substring(idx + 4)
        // A decode exception gives a null value, but the hex tail is still returned for the raw
        // view.
        return runCatching { ParameterCatalog.decode(pid, dataHex) }.getOrNull() to dataHex
    }

    /** Чтение кодов DTC (режим 03). Возвращает список кодов, напр. "P0420". */
    fun readDtc(): List<String> {
        val resp = command("03", 3000)
        if ("NO DATA" in resp.uppercase() || "STOPPED" in resp.uppercase()) return emptyList()
        val x = resp.uppercase().filterNot { it.isWhitespace() }
        // The first "43" in the whitespace-free text marks the mode 03 reply, and everything after
        // it is read as code bytes. On CAN protocols a count byte follows "43" and is skipped.
        val idx = x.indexOf("43")
        if (idx < 0) return emptyList()
        val data = x.substring(idx + if ("CAN" in protocolLabel) 4 else 2)
        val bytes = data.chunked(2).mapNotNull { it.toIntOrNull(16) }
        val codes = mutableListOf<String>()
        var i = 0
        // At most 30 codes are decoded, and a trailing odd byte is ignored.
        while (i + 1 < bytes.size && codes.size < 30) {
            val a = bytes[i]; val b = bytes[i + 1]; i += 2
            // Пара нулевых байтов — конец списка кодов.
            if (a == 0 && b == 0) break
            // The top two bits of the first byte pick the letter, bits 5..4 give the first digit
            // (0..3) and the rest are hex nibbles. Bytes 0x04 0x20 decode to "P0420".
            val type = when (a and 0xC0) {
                0x00 -> "P"; 0x40 -> "C"; 0x80 -> "B"; else -> "U"
            }
            val d1 = (a shr 4) and 0x3
            val d2 = hex(a and 0xF)
            codes.add(type + d1 + d2 + hex(b shr 4 and 0xF) + hex(b and 0xF))
        }
        return codes
    }

    /** Сброс ошибок (режим 04). Возвращает сырой ответ для проверки. */
    fun clearDtc(): String = command("04", 4000)

    /** VIN (режим 09 PID 02). */
    fun readVin(): String {
        val resp = command("0902", 3500)
        if ("NO DATA" in resp.uppercase()) return "VIN —"
        val x = resp.uppercase().filterNot { it.isWhitespace() }
        val idx = x.indexOf("4902")
        if (idx < 0) return "VIN —"
        // Ответ может начинаться со счётчика из двух цифр — пропускаем его.
        var data = x.substring(idx + 4)
        // This skips only when both leading characters are decimal digits.
        if (data.length >= 2 && data.take(2).all { it.isDigit() }) {
            data = data.drop(2)
        }
        // Only printable ASCII (32..126) is kept. A result shorter than 5 characters is treated as
        // no VIN.
        val ascii = data.chunked(2).mapNotNull { it.toIntOrNull(16) }
            .filter { it in 32..126 }.map { it.toChar() }.joinToString("")
        val vin = ascii.trim()
        return if (vin.length >= 5) vin else "VIN —"
    }

    /** Напряжение бортовой сети через ATRV. */
    fun readVoltage(): Double? {
        val resp = command("ATRV", 1500)
        // Both "12.6" and "12,6" are accepted. With no decimal number in the reply the result is
        // null.
        val m = Regex("([0-9]+[.,][0-9]+)").find(resp)?.value
        return m?.replace(',', '.')?.toDoubleOrNull()
    }

    /** Полный опрос по списку поддержанных PID. */
    fun readSnapshot(supported: Set<String>): LiveSnapshot {
        val values = mutableMapOf<String, Double?>()
        val raw = mutableMapOf<String, String>()

        for (def in ParameterCatalog.PARAMETERS) {
            val pid = def.key
            val req = def.pid
            // Parameters that are unsupported, have no request, or are outside mode 01 still get a
            // null entry, so every catalog key is in the map.
            if (pid !in supported || req == null || !req.startsWith("01")) {
                // Не поддерживается автомобилем или не режим 01 — значение пустое.
                values[pid] = null; continue
            }
            val (value, hex) = queryPid(pid)
            values[pid] = value
            if (hex.isNotBlank()) raw[pid] = hex
        }

        // Коды ошибок и напряжение читаем явно.
        val dtcs = readDtc()
        // Напряжение из ATRV уходит в служебный слот BATT.
        readVoltage()?.let {
            values["BATT"] = it
            raw["BATT"] = String.format(Locale.ROOT, "%.1fV", it)
        }
        // Счётчик DTC кладём в служебный слот DTCS, не пересекающий реальные PID.
        values["DTCS"] = dtcs.size.toDouble()
        // 14T mirrors PID 06 and is null when 06 was not read.
        values["14T"] = values["06"]
        // BODY = 1, если нет кодов сети (U); MIS = 1 при кодах пропусков зажигания P030x.
        values["BODY"] = if (dtcs.none { it.startsWith("U") }) 1.0 else 0.0
        values["MIS"] = if (dtcs.any { it.startsWith("P030") }) 1.0 else 0.0

        return LiveSnapshot(
            timestamp = System.currentTimeMillis(),
            values = values,
            dtc = dtcs,
            raw = raw,
        )
    }

    /** Быстрый опрос ключевых PID. */
    fun pollLive(previous: LiveSnapshot): LiveSnapshot {
        val fastPids = listOf("0C", "04", "05", "06", "07", "0B", "0F", "10", "11", "14", "24", "42")
        val map = previous.values.toMutableMap()
        for (pid in fastPids) {
            val (v, _) = queryPid(pid)
            // A failed read keeps the previous value instead of clearing it.
            if (v != null) map[pid] = v
        }
        readVoltage()?.let { map["BATT"] = it }
        // Счётчики DTC/MIL обновляются только при полном опросе,
        // поэтому в «быстром» опросе сохраняем прошлые значения.
        return previous.copy(timestamp = System.currentTimeMillis(), values = map)
    }

    /**
     * No padding is added, so values 0..15 give exactly one hex digit.
     */
    private fun hex(value: Int): String = "%X".format(Locale.ROOT, value)
}
