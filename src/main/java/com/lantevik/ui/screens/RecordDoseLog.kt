package com.lantevik.ui.screens

import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.Treatment
import com.lantevik.data.repository.HormoneRepository
import com.lantevik.reminder.AlarmScheduler

/**
 * Stores a new dose log for [t] at [ts] with the given amount, note and
 * ester override, then sets t's next reminder from it through [scheduler].
 */
internal suspend fun recordDoseLog(
    repository: HormoneRepository,
    t: Treatment,
    ts: Long,
    doseMg: Double,
    note: String?,
    esterOverride: String?,
    scheduler: AlarmScheduler
) {
    // Links the log to t by its id; the ester override is stored as this log's esterType exactly
    // as passed.
    repository.insertDoseLog(
        DoseLog(
            treatmentId = t.id,
            timestamp = ts,
            doseAmount = doseMg,
            notes = note,
            esterType = esterOverride
        )
    )
    // As after the notification's Taken: no reminder rings for a dose already logged.
    scheduler.scheduleFor(t, repository.allDoseLogsOnce())
}
