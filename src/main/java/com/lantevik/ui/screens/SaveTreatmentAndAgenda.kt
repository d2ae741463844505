/*
 * Saves a treatment, brings its reminder alarm and phone calendar event in line with the saved
 * row, and then runs onDone on the main thread. The order matters: the stored id must be known
 * before an alarm is scheduled or an event is linked. The new calendar link is written back in a
 * second update, and only when it changed. Calendar errors are caught and logged, so they never
 * undo the save and never stop onDone.
 */
package com.lantevik.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.lantevik.data.model.Treatment
import com.lantevik.data.repository.HormoneRepository
import com.lantevik.reminder.AlarmScheduler
import com.lantevik.reminder.CalendarEvents
import com.lantevik.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Called from an IO coroutine. calendarEnabled is only read here, never written.
 */
suspend fun saveTreatmentAndAgenda(tr: Treatment, repo: HormoneRepository, scheduler: AlarmScheduler, context: Context, calendarEnabled: MutableState<Boolean>, onDone: () -> Unit) {
    // A positive id means an existing row to update. Otherwise the id returned by insert is used.
    val id = if (tr.id > 0) {
        repo.updateTreatment(tr)
        tr.id
    } else repo.insertTreatment(tr)
    // saved carries the stored id, so alarms and events are keyed to the real row. For example, a
    // new treatment with id 0 that insert stores as 42 goes on with id 42.
    val saved = tr.copy(id = id)
    // Alarms are scheduled only for active treatments with reminders on. Otherwise any alarm for
    // this id is cancelled.
    if (saved.reminderEnabled && saved.isActive) scheduler.scheduleFor(saved, repo.allDoseLogsOnce()) else scheduler.cancel(id)

    // Intégration agenda du téléphone.
    var calId: Long? = saved.calendarEventId
    // Calendar failures are only logged. The treatment is already saved and onDone still runs.
    try {
        // Permission is checked again at save time, because it can change after the screen opened.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
        // All four conditions must hold to keep an event. Otherwise any linked event is removed.
        if (calendarEnabled.value && saved.isActive && saved.forecastIntervalDays != null && granted) {
            val cal = CalendarEvents.ensureCalendar(context)
            // The id returned by upsertEvent replaces the stored one, which may differ from the
            // previous link.
            calId = CalendarEvents.upsertEvent(context, cal, saved)
        } else if (saved.calendarEventId != null) {
            CalendarEvents.deleteEvent(context, saved.calendarEventId!!)
            // Clearing calId makes the check below write the removed link back as null.
            calId = null
        }
        // The row is rewritten only when the event link actually changed.
        if (calId != saved.calendarEventId) {
            // Only the event id changes in this second write. Everything else is the row just
            // saved.
            repo.updateTreatment(saved.copy(calendarEventId = calId))
        }
        // The outcome is read from the final calId and the previous link: a non-null calId means
        // kept, otherwise a previous link means removed, otherwise nothing was linked.
        AppLog.log("agenda", "traitement #${saved.id} : ${
            when {
                calId != null -> "événement agenda créé/mis à jour (id=$calId)"
                saved.calendarEventId != null -> "événement agenda supprimé"
                else -> "agenda non activé (switch/posologie/permission)"
            }
        }")
    } catch (e: Exception) { AppLog.log("agenda", "ERREUR événement agenda : ${e.message}") }

    // Reached after all repository and calendar work, including when the calendar step failed.
    withContext(Dispatchers.Main) { invokeOnDone(onDone) }
}
