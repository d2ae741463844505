/*
 * Writes each treatment to a device-local calendar owned by the app, as one recurring event.
 * ensureCalendar finds or creates that calendar and returns its id. upsertEvent takes that id,
 * removes the treatment's previous event if one is recorded, and inserts a new event. The new
 * event starts at the next reminder time and repeats daily at a rounded interval. Every provider
 * write goes through URIs flagged as a sync adapter for the local account, which CalendarContract
 * requires to create calendars and manage their events directly.
 */
package com.lantevik.reminder

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract

import com.lantevik.data.model.Treatment
import com.lantevik.ui.components.formatDose

import java.util.Calendar
import java.util.TimeZone

import kotlin.math.floor
import kotlin.math.max

/**
 * Exporte les prises hormonales récurrentes vers l'agenda. Chaque traitement
 * devient un évènement récurrent dont la fréquence reflète la posologie
 * enregistrée.
 */
object CalendarEvents {

    /** Nom/libellé du calendrier dédié créé dans l'agenda système. */
    const val CALENDAR_NAME = "LanteVik"

    /** RRULE iCal pour un espacement [intervalDays] jours (arrondi, au moins 1). */
    fun rruleForIntervalDays(intervalDays: Double): String {
        // Adding 0.5 before floor rounds half up: 3.5 gives 4, 7.4 gives 7. Values under 0.5, such
        // as 0.3, floor to 0 and are raised to the minimum of 1.
        val every = max(1, floor(intervalDays + 0.5).toInt())
        return "FREQ=DAILY;INTERVAL=$every"
    }

    /**
     * Prochaine occurrence HH:MM strictement future (jour courant, ou lendemain
     * si l'heure est déjà dépassée).
     */
    fun nextOccurrenceMs(nowMs: Long, hour: Int, minute: Int): Long {
        // The calendar is built in the device's default time zone, so hour and minute are local
        // wall-clock values.
        val cal = Calendar.getInstance(TimeZone.getDefault()).apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // An equal time counts as past, so the result is always later than nowMs. For example, at
        // 14:30 a request for 09:00 gives 09:00 tomorrow. Adding a calendar day keeps the
        // wall-clock time across a daylight-saving change.
        if (cal.timeInMillis <= nowMs) cal.add(Calendar.DAY_OF_MONTH, 1)
        return cal.timeInMillis
    }

    /**
     * Heure de DÉBUT par défaut de la série pour un traitement : la prochaine
     * occurrence de l'heure de rappel (ou midi par défaut).
     */
    fun defaultStartMs(treatment: Treatment, nowMs: Long): Long {
        // A missing hour falls back to 12 and a missing minute to 0, independently of each other.
        // An hour with no minute therefore starts on the hour.
        val hour = treatment.reminderHour ?: 12
        val minute = treatment.reminderMinute ?: 0
        return nextOccurrenceMs(nowMs, hour, minute)
    }

    /**
     * Retrouve/crée le calendrier dédié LanteVik (compte local, visible et
     * synchronisé) et renvoie son id.
     */
    fun ensureCalendar(context: Context): Long {
        // The sync-adapter flag plus the account name and type are what allow inserting a calendar
        // row into the provider.
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDAR_NAME)
            .appendQueryParameter(
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.ACCOUNT_TYPE_LOCAL
            )
            .build()
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.NAME
        )
        // The lookup is by calendar NAME, and the first matching row's id is returned. Creation is
        // reached only when the cursor is null or empty.
        context.contentResolver.query(
            uri,
            projection,
            "${CalendarContract.Calendars.NAME} = ?",
            arrayOf(CALENDAR_NAME),
            null
        ).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) return cursor.getLong(0)
        }
        // The account name and owner are set to the same constant used in the query URI, so later
        // lookups and event writes target this calendar.
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.NAME, CALENDAR_NAME)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_NAME)
            put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDAR_NAME)
            put(
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.ACCOUNT_TYPE_LOCAL
            )
            put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDAR_NAME)
            put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF4F5BD5.toInt())
            put(
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.CAL_ACCESS_OWNER
            )
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        }
        // A null insert result from the provider ends in an exception here rather than returning
        // an id.
        val inserted = context.contentResolver.insert(uri, values)!!
        return ContentUris.parseId(inserted)
    }

    /**
     * Crée (ou remplace, si [Treatment.calendarEventId] pointe déjà un
     * évènement) l'évènement récurrent du traitement sur le calendrier dédié.
     * Renvoie son id.
     */
    fun upsertEvent(context: Context, calendarId: Long, treatment: Treatment): Long {
        // The old event is deleted first, and deleteEvent swallows failures. A stale or
        // already-removed id therefore does not stop the new insert.
        treatment.calendarEventId?.let { deleteEvent(context, it) }

        val now = System.currentTimeMillis()
        val dtstart = defaultStartMs(treatment, now)
        // The end time is only used to derive the duration: 30 × 60,000 ms is 1,800,000 ms, which
        // gives "P1800S".
        val dtend = dtstart + 30 * 60_000L

        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, "${treatment.name} · ${formatDoseLine(treatment)}")
            put(
                CalendarContract.Events.DESCRIPTION,
                "Prise hormonale récurrente (Posologie : tous les ${formatInterval(treatment)} j). " +
                    "Généré par LanteVik."
            )
            put(CalendarContract.Events.DTSTART, dtstart)
            // Recurring provider events take a DURATION string rather than a fixed DTEND. The
            // result here is in RFC 5545 seconds form.
            put(CalendarContract.Events.DURATION, "P${(dtend - dtstart) / 1000}S")
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            // A null interval produces a daily rule, while the description above shows "?" in that
            // case.
            put(CalendarContract.Events.RRULE, rruleForIntervalDays(treatment.forecastIntervalDays ?: 1.0))
        }

        // Events are inserted as the same local sync-adapter account that owns the calendar.
        val uri = CalendarContract.Events.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, CALENDAR_NAME)
            .appendQueryParameter(
                CalendarContract.Events.ACCOUNT_TYPE,
                CalendarContract.ACCOUNT_TYPE_LOCAL
            )
            .build()
        val inserted = context.contentResolver.insert(uri, values)!!
        return ContentUris.parseId(inserted)
    }

    /** Supprime un évènement exporté du calendrier dédié LanteVik. */
    fun deleteEvent(context: Context, eventId: Long) {
        // The event id is appended to the events URI, so the delete targets that single row.
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            .buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, CALENDAR_NAME)
            .appendQueryParameter(
                CalendarContract.Events.ACCOUNT_TYPE,
                CalendarContract.ACCOUNT_TYPE_LOCAL
            )
            .build()
        // Errors from the provider are dropped, so callers never see whether the delete happened.
        try {
            context.contentResolver.delete(uri, null, null)
        } catch (_: Exception) {
            // Échec de suppression ignoré.
        }
    }

    /**
     * The dose is rendered through formatDose and followed by the unit as stored, including a null
     * unit, which prints as "null".
     */
    private fun formatDoseLine(t: Treatment): String = "${formatDose(t.doseAmount)} ${t.doseUnit}"

    /**
     * A null interval is shown as "?".
     */
    private fun formatInterval(t: Treatment): String =
        t.forecastIntervalDays?.let { formatDose(it) }
            ?: "?"
}
