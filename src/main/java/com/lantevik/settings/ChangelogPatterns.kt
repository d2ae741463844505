/*
 * Holds the regexes for dotted version strings and changelog sections; SECTION_PATTERN captures
 * the version as group 1 and the body as group 2.
 */
package com.lantevik.settings

/**
 * Matches "1", "1.2" or "1.10.3" as the whole string, but not "1." or "v1".
 */
internal val VERSION_PATTERN = Regex("""^\d+(\.\d+)*$""")

/**
 * Versions-Abschnitte des Changelogs: Überschrift „## [x.y.z]…“, Inhalt bis direkt vor die nächste
 * solche Überschrift oder bis zum Textende.
 */
internal val SECTION_PATTERN = Regex(
    pattern = """## \[(\d+\.\d+\.\d+)\][^\n]*\n(.*?)(?=\n## \[|\Z)""",
    option = RegexOption.DOT_MATCHES_ALL,
)
