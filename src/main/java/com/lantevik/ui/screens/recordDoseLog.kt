package com.lantevik.ui.screens

import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.Treatment
import com.lantevik.data.repository.HormoneRepository

/**
 * Stores a new dose log for [t] at [ts] with the given amount, note and
 * ester override.
 */
internal suspend fun recordDoseLog(
    repository: HormoneRepository,
    t: Treatment,
    ts: Long,
    doseMg: Double,
    note: String?,
    esterOverride: String?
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
}
