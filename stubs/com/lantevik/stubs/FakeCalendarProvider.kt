/*
 * Answers calendar and event queries, inserts, updates and deletes against two in-memory tables,
 * all under the provider's lock, with every Uri resolved by target and every selection by
 * matching.
 */
package com.lantevik.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract

/**
 * FakeCalendarProvider: a small in-memory stand-in for the phone's calendar provider
 * (CalendarContract's calendars and events, authority "com.android.calendar"), which Robolectric
 * does not have. It is for tests only; the tests register it with
 * `Robolectric.setupContentProvider(FakeCalendarProvider::class.java, CalendarContract.AUTHORITY)`.
 *
 * It keeps only the columns and operations CalendarEvents uses: query and insert calendars;
 * insert, update, delete and query events. Rows live in memory for the life of the provider;
 * ids count up from 1 in each table. A selection is `column = ?` terms joined by AND (or none);
 * anything else, an unknown column, a sort order or a recurring event without a DURATION (or with
 * a DTEND) is refused with IllegalArgumentException.
 * The Uri's query parameters (caller_is_syncadapter, account_name, account_type) are accepted
 * and not checked.
 */
class FakeCalendarProvider : ContentProvider() {

    private class Table(val contentUri: Uri, val columns: List<String>) {
        val rows = linkedMapOf<Long, ContentValues>()
        var nextId = 1L
    }

    private val calendars = Table(
        CalendarContract.Calendars.CONTENT_URI,
        listOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.SYNC_EVENTS
        )
    )

    private val events = Table(
        CalendarContract.Events.CONTENT_URI,
        listOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.RRULE
        )
    )

    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS)
        addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID)
        addURI(CalendarContract.AUTHORITY, "events", EVENTS)
        addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID)
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? = null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor = synchronized(this) {
        require(sortOrder == null) { "sort order not supported: $sortOrder" }
        val (table, id) = target(uri)
        val cols = projection?.toList() ?: table.columns
        cols.forEach { requireColumn(table, it) }
        val cursor = MatrixCursor(cols.toTypedArray())
        matching(table, id, selection, selectionArgs).forEach { rowId ->
            cursor.addRow(cols.map { column(table, rowId, it) })
        }
        cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(this) {
        val (table, id) = target(uri)
        require(id == null) { "insert takes a table Uri, not a row: $uri" }
        val row = ContentValues(values ?: ContentValues())
        row.keySet().forEach { requireColumn(table, it) }
        require(!row.containsKey(CalendarContract.Events._ID)) { "_id is set by the provider" }
        // Only the calendar id and the recurrence columns are checked here;
        // CalendarContract.Events documents DTSTART and EVENT_TIMEZONE as required on insert, and
        // DTEND for an event that does not recur, and this stub demands none of them.
        if (table === events) {
            val calId = row.getAsLong(CalendarContract.Events.CALENDAR_ID)
            require(calId != null && calendars.rows.containsKey(calId)) {
                "event needs an existing calendar_id, got $calId"
            }
            // As CalendarContract.Events documents: a recurring event takes a DURATION, not a DTEND.
            if (row.getAsString(CalendarContract.Events.RRULE) != null) {
                require(row.getAsString(CalendarContract.Events.DURATION) != null && !row.containsKey(CalendarContract.Events.DTEND)) {
                    "a recurring event needs a DURATION and no DTEND"
                }
            }
        }
        val newId = table.nextId++
        table.rows[newId] = row
        ContentUris.withAppendedId(table.contentUri, newId)
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = synchronized(this) {
        val (table, id) = target(uri)
        val changes = values ?: ContentValues()
        changes.keySet().forEach { requireColumn(table, it) }
        require(!changes.containsKey(CalendarContract.Events._ID)) { "_id cannot be changed" }
        val ids = matching(table, id, selection, selectionArgs)
        ids.forEach { table.rows.getValue(it).putAll(changes) }
        ids.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        synchronized(this) {
            val (table, id) = target(uri)
            val ids = matching(table, id, selection, selectionArgs)
            // Rows are always removed outright; the real calendar provider, when the caller is not
            // a sync adapter, marks an event deleted and keeps its row until the sync adapter
            // removes it.
            ids.forEach { table.rows.remove(it) }
            ids.size
        }

    /** The table a Uri names, and the row id when the Uri ends with one. */
    private fun target(uri: Uri): Pair<Table, Long?> = when (matcher.match(uri)) {
        CALENDARS -> calendars to null
        CALENDAR_ID -> calendars to ContentUris.parseId(uri)
        EVENTS -> events to null
        EVENT_ID -> events to ContentUris.parseId(uri)
        else -> throw IllegalArgumentException("unknown Uri: $uri")
    }

    private fun requireColumn(table: Table, name: String) =
        require(name in table.columns) { "unknown column: $name" }

    private fun column(table: Table, rowId: Long, name: String): Any? =
        if (name == CalendarContract.Events._ID) rowId else table.rows.getValue(rowId).get(name)

    /**
     * Ids of the rows that match [id] (when given) and every `column = ?` term of [selection].
     * Values compare as text, as SQLite does for a bound string against a column of that value.
     */
    private fun matching(
        table: Table,
        id: Long?,
        selection: String?,
        args: Array<out String>?
    ): List<Long> {
        val terms = if (selection.isNullOrBlank()) emptyList()
        else selection.trim().split(AND).map { term ->
            val m = TERM.matchEntire(term.trim())
                ?: throw IllegalArgumentException("selection not supported: $selection")
            m.groupValues[1].also { requireColumn(table, it) }
        }
        val given = args?.toList() ?: emptyList()
        require(given.size == terms.size) {
            "selection has ${terms.size} arguments, ${given.size} given: $selection"
        }
        return table.rows.keys.filter { rowId ->
            (id == null || rowId == id) &&
                terms.indices.all { i -> column(table, rowId, terms[i])?.toString() == given[i] }
        }
    }

    private companion object {
        const val CALENDARS = 1
        const val CALENDAR_ID = 2
        const val EVENTS = 3
        const val EVENT_ID = 4
        val AND = Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)
        val TERM = Regex("\\(?\\s*(\\w+)\\s*=\\s*\\?\\s*\\)?")
    }
}
