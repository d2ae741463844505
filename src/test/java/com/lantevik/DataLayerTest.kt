/*
 * Drives the repository through the full life of a row for treatments, dose logs and lab results:
 * insert, read back, update, delete one of each, then delete all. The ids returned by insert are
 * copied into the expected objects, so whole-object equality covers every column. The list flows
 * come back newest first, by createdAt or timestamp. activeTreatments holds only rows whose
 * isActive is true.
 */
package com.lantevik

import com.lantevik.Dt.repo
import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 3: treatments, doses and labs written and read back through the app's database and repository. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @Test
    fun rowsRoundTripNewestFirstThenUpdateDeleteAndDeleteAll() = runBlocking {
        Dt.clearTables()
        // Every optional column gets a non-default value, so a column lost on insert or read would
        // fail the equality check.
        val t = Treatment(name = "EV", type = TreatmentType.ESTRADIOL, route = AdministrationRoute.INJECTION_IM,
            doseAmount = 5.0, doseUnit = "mg", notes = "n", esterType = "EV", pkModel = "TFS", absorptionHours = 2.5f,
            eliminationHalfLifeHours = 30f, bioavailabilityFraction = 0.9f, scaleFactor = 1.2, forecastIntervalDays = 7.0,
            reminderHour = 9, reminderMinute = 30, reminderEnabled = true, calendarEventId = 4, createdAt = 1_000)
        val a = t.copy(id = repo.insertTreatment(t))
        val b = Treatment(name = "CPA", type = TreatmentType.ANTI_ANDROGEN, route = AdministrationRoute.ORAL,
            doseAmount = 12.5, doseUnit = "mg/day", isActive = false, createdAt = 2_000).let { it.copy(id = repo.insertTreatment(it)) }
        assertEquals(a, repo.getTreatmentById(a.id))
        // b was created later, so it comes before a. b is inactive, so only a is active.
        assertEquals(listOf(b, a), repo.allTreatments.first())
        assertEquals(listOf(a), repo.activeTreatments.first())

        val d1 = DoseLog(treatmentId = a.id, timestamp = 10, doseAmount = 5.0).let { it.copy(id = repo.insertDoseLog(it)) }
        val d2 = DoseLog(treatmentId = a.id, timestamp = 20, doseAmount = 4.0, notes = "left", esterType = "EV")
            .let { it.copy(id = repo.insertDoseLog(it)) }
        val l1 = LabResult(marker = "E2", value = 150.0, unit = "pg/mL", timestamp = 30, notes = "trough")
            .let { it.copy(id = repo.insertLabResult(it)) }
        val l2 = LabResult(marker = "T", value = 0.3, unit = "ng/mL", timestamp = 40).let { it.copy(id = repo.insertLabResult(it)) }
        assertEquals(listOf(d2, d1), repo.allDoseLogs.first())
        assertEquals(listOf(l2, l1), repo.allLabResults.first())

        // Insert replaces a row with the same id; update changes every column.
        assertEquals(d1.id, repo.insertDoseLog(d1.copy(doseAmount = 6.0)))
        repo.updateDoseLog(d2.copy(timestamp = 5, notes = null, esterType = null))
        repo.updateLabResult(l1.copy(value = 180.0, unit = "pmol/L", timestamp = 50, notes = null))
        repo.updateTreatment(a.copy(name = "EV2", isActive = false, reminderEnabled = false, forecastIntervalDays = null))
        // d2's timestamp moves to 5, below d1's 10, so the order flips to d1 then d2. l1 moves to
        // 50 and now comes before l2 at 40.
        assertEquals(listOf(d1.copy(doseAmount = 6.0), d2.copy(timestamp = 5, notes = null, esterType = null)), repo.allDoseLogs.first())
        assertEquals(listOf(l1.copy(value = 180.0, unit = "pmol/L", timestamp = 50, notes = null), l2), repo.allLabResults.first())
        assertEquals(a.copy(name = "EV2", isActive = false, reminderEnabled = false, forecastIntervalDays = null), repo.getTreatmentById(a.id))
        // a was updated to inactive, so no active treatment remains.
        assertEquals(emptyList<Treatment>(), repo.activeTreatments.first())

        repo.deleteDoseLog(d1); repo.deleteLabResult(l2); repo.deleteTreatment(b)
        // After d1, l2 and b are deleted, the single reads leave only d2, l1 and a.
        assertEquals(listOf(d2.id), repo.allDoseLogsOnce().map { it.id })
        assertEquals(listOf(l1.id), repo.allLabResultsOnce().map { it.id })
        assertEquals(listOf(a.id), repo.allTreatmentsOnce().map { it.id })

        Dt.clearTables()
        assertEquals(0, repo.allTreatments.first().size + repo.allDoseLogs.first().size + repo.allLabResults.first().size)
    }
}
