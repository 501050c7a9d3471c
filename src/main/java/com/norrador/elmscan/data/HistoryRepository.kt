/*
 * Keeps diagnostic sessions as one JSON array in a file in the app's private files directory,
 * newest first. Every public call re-reads the whole file through load, changes the list in
 * memory, and writes it all back through persist, so nothing is cached between calls. Sessions are
 * written by the overloaded toJson helpers and read back by fromJson and the nullable-receiver
 * extensions. Missing or unknown fields fall back to defaults, so a damaged entry is dropped or
 * softened instead of failing the whole load.
 */
package com.norrador.elmscan.data

import android.content.Context
import com.norrador.elmscan.domain.ConnectionType
import com.norrador.elmscan.domain.DiagnosticSession
import com.norrador.elmscan.domain.Finding
import com.norrador.elmscan.domain.LiveSnapshot
import com.norrador.elmscan.domain.Priority
import com.norrador.elmscan.domain.ScanState
import com.norrador.elmscan.domain.SystemResult
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class HistoryRepository(context: Context) {
    private val file = File(context.filesDir, "history.json")

    fun load(): List<DiagnosticSession> {
        if (!file.exists()) return emptyList()
        // Any read or parse failure yields an empty history instead of an exception. The unreadable
        // file is kept aside as history.json.bad, so the next save does not wipe the sessions in it.
        return runCatching {
            val array = JSONArray(file.readText())
            buildList {
                for (i in 0 until array.length()) {
                    // Entries that are not objects, and entries that fromJson rejects (for
                    // example, one with no "id"), are skipped without stopping the load.
                    array.optJSONObject(i)?.let { fromJson(it)?.let(::add) }
                }
            }
        }.getOrElse {
            file.renameTo(File(file.path + ".bad"))
            emptyList()
        }
    }

    fun saveSession(session: DiagnosticSession) {
        // Filtering by id keeps one entry per session, so saving an existing id moves it to the
        // front with its new contents.
        val sessions = load().filterNot { it.id == session.id }.toMutableList()
        sessions.add(0, session)
        // Only the 100 newest are kept: with 100 stored, saving a new session drops the last,
        // oldest entry.
        persist(sessions.take(100))
    }

    fun deleteSession(id: String) {
        // An unknown id leaves the list unchanged, but the file is still rewritten.
        persist(load().filterNot { it.id == id })
    }

    // Most recent other session for the same car, matched by VIN or by car name.
    fun latestForSameCar(session: DiagnosticSession): DiagnosticSession? =
        load().firstOrNull { it.id != session.id && (it.vin == session.vin || it.carName == session.carName) }

    private fun persist(list: List<DiagnosticSession>) {
        val array = JSONArray()
        list.forEach { array.put(toJson(it)) }
        // writeText replaces the whole file, and any failure here reaches the caller, unlike a
        // failure in load.
        file.writeText(array.toString())
    }

    private fun toJson(session: DiagnosticSession) = JSONObject().apply {
        put("id", session.id)
        put("startedAt", session.startedAt)
        put("carName", session.carName)
        put("vin", session.vin)
        put("source", session.source.name)
        put("protocol", session.protocol)
        put("score", session.score)
        put("verdictTitle", session.verdictTitle)
        put("summary", session.summary)
        put("systems", JSONArray().apply { session.systems.forEach { put(toJson(it)) } })
        put("findings", JSONArray().apply { session.findings.forEach { put(toJson(it)) } })
        put("snapshot", toJson(session.snapshot))
    }

    private fun toJson(value: SystemResult) = JSONObject().apply {
        put("name", value.name)
        put("value", value.value)
        put("state", value.state.name)
    }

    private fun toJson(value: Finding) = JSONObject().apply {
        put("title", value.title)
        put("reason", value.reason)
        put("action", value.action)
        put("priority", value.priority.name)
        put("system", value.system)
        put("costRub", value.costRub)
        put("minutes", value.minutes)
    }

    private fun toJson(value: LiveSnapshot) = JSONObject().apply {
        put("timestamp", value.timestamp)
        put("dtc", JSONArray().apply { value.dtc.forEach { put(it) } })
        put("values", JSONObject().apply {
            // Null readings are left out, so after a reload those keys are absent from the map
            // rather than present with null.
            value.values.forEach { (key, number) -> number?.let { put(key, it) } }
        })
    }

    private fun fromJson(o: JSONObject): DiagnosticSession? = runCatching {
        // getString throws when "id" is missing, and runCatching turns that into null so that load
        // drops the entry; every other field falls back to a default.
        DiagnosticSession(
            id = o.getString("id"),
            startedAt = o.optLong("startedAt"),
            carName = o.optString("carName", "Автомобиль"),
            vin = o.optString("vin", "VIN —"),
            source = runCatching { ConnectionType.valueOf(o.optString("source")) }.getOrDefault(ConnectionType.NONE),
            protocol = o.optString("protocol", "—"),
            score = o.optInt("score", 0),
            verdictTitle = o.optString("verdictTitle"),
            summary = o.optString("summary"),
            systems = o.optJSONArray("systems").toSystems(),
            findings = o.optJSONArray("findings").toFindings(),
            snapshot = o.optJSONObject("snapshot").toSnapshot(),
        )
    }.getOrNull()

    private fun JSONArray?.toSystems(): List<SystemResult> {
        // A missing array gives an empty list, and mapNotNull skips elements that are not objects.
        val array = this ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val value = array.optJSONObject(index) ?: return@mapNotNull null
            // A missing or unknown state name makes valueOf throw, which falls back to PENDING.
            SystemResult(
                value.optString("name"),
                value.optString("value", "—"),
                runCatching { ScanState.valueOf(value.optString("state")) }.getOrDefault(ScanState.PENDING),
            )
        }
    }

    private fun JSONArray?.toFindings(): List<Finding> {
        val array = this ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val value = array.optJSONObject(index) ?: return@mapNotNull null
            // An unknown priority falls back to INFO, and a missing cost or minutes value reads as
            // 0.
            Finding(
                title = value.optString("title"),
                reason = value.optString("reason"),
                action = value.optString("action"),
                priority = runCatching { Priority.valueOf(value.optString("priority")) }.getOrDefault(Priority.INFO),
                system = value.optString("system"),
                costRub = value.optInt("costRub"),
                minutes = value.optInt("minutes"),
            )
        }
    }

    private fun JSONObject?.toSnapshot(): LiveSnapshot {
        // A session saved without a snapshot object gets a default LiveSnapshot.
        if (this == null) return LiveSnapshot()
        val valuesJson = optJSONObject("values")
        val values = buildMap {
            valuesJson?.keys()?.forEach { key ->
                val number = valuesJson.optDouble(key, Double.NaN)
                // A value that cannot be read as a number comes back as NaN and is stored as null,
                // so its key stays with no reading.
                put(key, if (number.isNaN()) null else number)
            }
        }
        val dtcJson = optJSONArray("dtc")
        // Missing elements read as empty strings through optString and are filtered out along with
        // blank codes.
        val dtc = if (dtcJson == null) emptyList() else {
            (0 until dtcJson.length()).map { dtcJson.optString(it) }.filter(String::isNotBlank)
        }
        // A snapshot with no timestamp gets the current time, so that value changes on every load.
        return LiveSnapshot(optLong("timestamp", System.currentTimeMillis()), values, dtc)
    }
}
