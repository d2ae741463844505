package com.lantevik.settings

/**
 * Helpers für die In-App-Changelog-Anzeige.
 */
object ChangelogHelper {

    /**
     * Erzeugt den Markdown-Text der Versions-Abschnitte, die nach [lastSeenVersion] erschienen sind.
     *
     * - `lastSeenVersion == null` → nur der Eintrag für [currentVersion].
     * - sonst → alle Abschnitte von der Spitze der Changelog-Datei abwärts bis (ausschließlich) zur
     *   ersten Version, die nicht neuer als [lastSeenVersion] ist.
     */
    fun sectionsSince(markdown: String, lastSeenVersion: String?, currentVersion: String): String {
        val sections = SECTION_PATTERN.findAll(markdown)
        val out = StringBuilder()
        for (match in sections) {
            val version = match.groupValues[1]
            when {
                // Relies on newest-first order, so the first section not newer than
                // lastSeenVersion ends the scan; with 1.2.0 seen, 1.4.0 and 1.3.0 are kept.
                lastSeenVersion != null && !isVersionNewer(version, lastSeenVersion) -> break
                // Without a last-seen version only the current version's section is kept; if none
                // matches, the result is empty.
                lastSeenVersion == null && version != currentVersion -> continue
            }
            if (out.isNotEmpty()) out.append("\n\n---\n\n")
            out.append("## Version ").append(version).append("\n\n").append(match.groupValues[2].trim())
        }
        return out.toString().trim()
    }

    /**
     * true, wenn [current] strikt neuer ist als [reference]. Eine leere [reference] oder nicht lesbare
     * Versionen gelten als „neuer“. Fehlende Stellen zählen als 0.
     */
    fun isVersionNewer(current: String, reference: String?): Boolean {
        if (reference.isNullOrBlank()) return true
        val a = parse(current) ?: return true
        val b = parse(reference) ?: return true
        val size = maxOf(a.size, b.size)
        for (i in 0 until size) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            // The first differing component decides, numerically, so 1.10 is newer than 1.9.
            if (x != y) return x > y
        }
        return false
    }

    private fun parse(version: String) = if (VERSION_PATTERN.matches(version.trim().removePrefix("v"))) {
        version.trim().removePrefix("v").split(".").map { it.toInt() }
    } else {
        null
    }
}
