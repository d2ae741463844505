/*
 * Holds helpers shared by the screen tests and tests the dose screens. open resets the tables,
 * runs a seed block on the repository, starts MainActivity and moves to a tab. tap waits for a
 * label to show before clicking it, because data arrives from other threads. The tests log doses
 * from the home chip and from the doses tab, edit and delete a dose, check that a non-number
 * amount is refused, and check that the date picker stores the local day on both sides of UTC.
 * doses reads the stored logs oldest first for the assertions.
 */
package com.lantevik.screens

import android.app.Activity
import com.lantevik.BuildConfig
import com.lantevik.LanteVikApp
import com.lantevik.MainActivity
import com.lantevik.R
import com.lantevik.Ui
import com.lantevik.Ui.texts
import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import com.lantevik.data.repository.HormoneRepository
import com.lantevik.ui.components.formatDose
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Milliseconds in a day, shared with the other screen tests.
 */
internal const val DAY = 86_400_000L
/**
 * A getter that reads the running application's container on each use.
 */
internal val repo: HormoneRepository
    get() = (RuntimeEnvironment.getApplication() as LanteVikApp).container.repository

/** Empties the tables, stores [seed], starts the app (changelog seen) and opens the bottom-bar [tab]. */
internal fun open(tab: Int, seed: suspend HormoneRepository.() -> Unit): Activity {
    runBlocking {
        (RuntimeEnvironment.getApplication() as LanteVikApp).container.settings
            .setChangelogSeenVersion(BuildConfig.VERSION_NAME)
        // Dose logs and lab results are deleted before the treatments.
        repo.deleteAllDoseLogs(); repo.deleteAllLabResults(); repo.deleteAllTreatments()
        repo.seed()
    }
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    Ui.idle()
    // Home is the tab the app starts on, so it is not tapped.
    if (tab != R.string.nav_home) a.tap(a.getString(tab))
    return a
}

/**
 * A forecast interval is set only when intervalDays is given; the default null leaves none.
 */
internal fun ev(intervalDays: Double? = null) = Treatment(name = "EV", type = TreatmentType.ESTRADIOL,
    route = AdministrationRoute.INJECTION_IM, doseAmount = 5.0, doseUnit = "mg", esterType = "EV",
    forecastIntervalDays = intervalDays)

/** Clicks [label] once it shows (Room and DataStore answer from other threads). */
internal fun Activity.tap(label: String, long: Boolean = false) {
    Ui.waitFor { label in texts(this) }
    Ui.click(this, label, long)
}

/**
 * Sorted oldest first, so last() is the newest dose.
 */
internal fun doses() = runBlocking { repo.allDoseLogsOnce() }.sortedBy { it.timestamp }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class DosesTest {
    private val patch = Treatment(name = "Patch", type = TreatmentType.ESTRADIOL,
        route = AdministrationRoute.TRANSDERMAL_PATCH, doseAmount = 0.05, doseUnit = "mg/day")
    /**
     * The amount field's label as the dialog shows it for the patch's unit.
     */
    private fun Activity.amountLabel() = getString(R.string.dose_amount) + " (mg/day)"

    /** Opens the dose dialog with [button], once it lists the treatment. */
    private fun Activity.doseDialog(button: Int) {
        tap(getString(button))
        Ui.waitFor { amountLabel() in texts(this) }
    }

    @Test
    fun logFromHomeChipAndDosesThenEditAndDelete() {
        // Three and a half days ago, so the gap to the doses logged today is about 3.5 days.
        val old = System.currentTimeMillis() - 3 * DAY - DAY / 2
        val a = open(R.string.nav_home) {
            insertDoseLog(DoseLog(treatmentId = insertTreatment(patch), timestamp = old, doseAmount = 0.05))
            insertLabResult(LabResult(marker = "E2", value = 90.0, unit = "pg/mL", timestamp = old))
        }
        // Home chip: the dialog is preset to the treatment and its default amount.
        a.tap("Patch · ${formatDose(0.05)}mg/day")
        Ui.click(a, a.getString(R.string.save))
        Ui.waitFor { doses().size == 2 }
        Ui.click(a, a.getString(R.string.nav_doses))
        a.doseDialog(R.string.log_dose_fab)
        // A comma decimal is accepted and stored as 0.025.
        Ui.type(a, a.amountLabel(), "0,025")
        Ui.click(a, a.getString(R.string.save))
        // One edit button per dose row, so three buttons mean all three doses are listed.
        Ui.waitFor { texts(a).count { it == a.getString(R.string.edit_dose) } == 3 }
        val ds = doses()
        assertEquals(listOf(0.05, 0.05, 0.025), ds.map { it.doseAmount })
        val t = texts(a)
        // Each day heads its doses; each dose after the first shows the days since the previous one.
        for (d in ds) assertTrue(t.toString(), day(d.timestamp).toString() in t)
        for ((prev, d) in ds.zipWithNext()) {
            // Example: doses 3.5 days apart show 3.5, formatted in the default locale as the
            // screen formats it.
            val days = String.format(Locale.getDefault(), "%.1f", (d.timestamp - prev.timestamp) / DAY.toDouble())
            assertTrue(t.toString(), a.getString(R.string.interval_value, days) in t)
        }
        // On HRT since the first dose; the lab drawn at that dose's very time is marked as after it.
        assertTrue(t.toString(), a.getString(R.string.hrt_since, DateTimeFormatter.ofPattern("d MMMM yyyy").format(day(old))) in t)
        assertTrue(t.toString(), a.getString(R.string.lab_after_dose) in t && a.getString(R.string.lab_before_dose) !in t)
        // Edit the newest dose: its amount is offered in full (not rounded to 0.0), then changed.
        a.doseDialog(R.string.edit_dose)
        assertTrue(texts(a).toString(), "0.025" in texts(a))
        Ui.type(a, a.amountLabel(), "0.075")
        Ui.click(a, a.getString(R.string.save))
        Ui.waitFor { doses().last().doseAmount == 0.075 }
        // Delete it after confirming.
        Ui.click(a, a.getString(R.string.delete))
        assertTrue(a.getString(R.string.confirm_delete_dose) in texts(a))
        Ui.click(a, a.getString(R.string.delete))
        Ui.waitFor { doses().size == 2 }
        // The two older doses are unchanged after the delete.
        assertEquals(ds.take(2), doses())
    }

    @Test
    fun nonNumberAmountIsRefused() {
        val a = open(R.string.nav_doses) { insertTreatment(patch) }
        a.doseDialog(R.string.log_dose_fab)
        Ui.type(a, a.amountLabel(), "abc")
        Ui.click(a, a.getString(R.string.save))
        // The dialog stays open: its Save button is still shown.
        assertTrue(a.getString(R.string.save) in texts(a))
        // Lets any pending write finish before checking that nothing was stored.
        Ui.idle(10)
        assertTrue(doses().isEmpty())
    }

    /** The date picker works in UTC days: a picked or kept day must be the stored local day on both sides of UTC. */
    @Test
    fun pickedDateIsStoredDateEastAndWestOfUtc() {
        val saved = TimeZone.getDefault()
        // The 10th of this month is the day of the seeded dose in both zones.
        val month = LocalDate.now().withDayOfMonth(10)
        try {
            // East: 05:00 at UTC+14 is the day before in UTC; confirming unchanged must keep the day.
            // West: picking the 20th must store the 20th, not the 19th.
            val la = "America/Los_Angeles"
            // The picker calls today "Today, …": pick another day.
            val day20 = month.withDayOfMonth(20).let { if (it == LocalDate.now(ZoneId.of(la))) it.plusDays(1) else it }
            // Kiritimati is UTC+14, so 05:00 there is 15:00 the day before in UTC; Los Angeles at
            // 20:00 is 03:00 or 04:00 the next day in UTC.
            for ((zone, hour, pick) in listOf(Triple("Pacific/Kiritimati", 5, null), Triple(la, 20, day20))) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone))
                // Example: 05:00 on the 10th in Kiritimati, stored as epoch milliseconds.
                val ts = LocalDateTime.of(month, LocalTime.of(hour, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                val a = open(R.string.nav_doses) {
                    insertDoseLog(DoseLog(treatmentId = insertTreatment(patch), timestamp = ts, doseAmount = 0.05))
                }
                a.doseDialog(R.string.edit_dose)
                // The date field shows the dose's day in this format; clicking it opens the
                // picker.
                Ui.click(a, SimpleDateFormat("EEE dd MMM yyyy", Locale.getDefault()).format(Date(ts)))
                // Picker day cells are labelled in this US long format; the east case confirms
                // without picking.
                pick?.let { Ui.click(a, it.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US))) }
                Ui.click(a, "OK")
                Ui.type(a, a.amountLabel(), "0.06")
                Ui.click(a, a.getString(R.string.save))
                Ui.waitFor { doses().single().doseAmount == 0.06 }
                val stored = Instant.ofEpochMilli(doses().single().timestamp).atZone(ZoneId.systemDefault())
                // Both the day and the hour must come back unchanged in local time.
                assertEquals(zone, LocalDateTime.of(pick ?: month, LocalTime.of(hour, 0)), stored.toLocalDateTime())
            }
        } finally {
            // Restores the default zone even when an assertion fails, so later tests are not
            // affected.
            TimeZone.setDefault(saved)
        }
    }

    private fun day(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
}
