/*
 * Keeps the newest MAX_LINES log lines in memory and appends each line to debug-log.txt in the app
 * files directory. Until init sets the file, log only fills memory. Every public access holds
 * lock, so the deque and file writes are serialized across threads. The file is not trimmed on
 * append, only when read back by init.
 */
package com.lantevik.util

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// journal en mémoire + fichier local
object AppLog {
    const val MAX_LINES = 500
    private val buffer = ArrayDeque<String>()
    private val lock = Any()
    private var file: File? = null

    fun init(context: Context) {
        synchronized(lock) {
            val f = File(context.filesDir, "debug-log.txt")
            file = f
            if (f.exists()) {
                buffer.clear()
                // A read failure counts as an empty file; only the last 500 stored lines are
                // reloaded.
                buffer.addAll(trimLines(try { f.readLines() } catch (_: Exception) { emptyList() }, MAX_LINES))
            }
        }
        log("app", "démarrage (v init) — ${buffer.size} lignes de logs existantes")
    }

    fun log(tag: String, message: String) = synchronized(lock) {
        val line = formatLine(System.currentTimeMillis(), tag, message)
        buffer.addLast(line)
        // Drops the oldest lines, so the 501st line pushes out the first.
        while (buffer.size > MAX_LINES) buffer.removeFirst()
        try {
            file?.appendText(line + "\n")
        } catch (_: Exception) {
        }
    }

    fun all(): String = synchronized(lock) { buffer.joinToString("\n") }

    fun count(): Int = synchronized(lock) { buffer.size }

    fun clear() = synchronized(lock) {
        buffer.clear()
        file?.writeText("")
        log("app", "logs effacés")
    }

    fun formatLine(tsMs: Long, tag: String, message: String): String {
        // A new formatter is built per call; the timestamp uses the device default locale and time
        // zone, to the second.
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return "${df.format(Date(tsMs))} [$tag] $message"
    }

    fun trimLines(existing: List<String>, max: Int): List<String> =
        if (existing.size <= max) existing else existing.takeLast(max)
}
