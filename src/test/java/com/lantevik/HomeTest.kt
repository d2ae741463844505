/*
 * Starts MainActivity with cleared treatments and doses and reads the texts on Home. The first
 * test logs an EV dose four days back with a reminder two hours ahead. It expects a positive E2
 * estimate, a falling six-hour trend and the reminder as the next dose. The second test starts the
 * activity with a treatment id extra, saves the dose dialog that opens, and expects one stored
 * dose with that treatment's amount.
 */
package com.lantevik

import android.content.Intent
import com.lantevik.Ui.texts
import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun homeShowsEstimateTrendAndNextDose() {
        val c = (RuntimeEnvironment.getApplication() as LanteVikApp).container
        val at = LocalTime.now().plusHours(2)
        runBlocking {
            c.settings.setChangelogSeenVersion(BuildConfig.VERSION_NAME)
            c.repository.deleteAllDoseLogs(); c.repository.deleteAllTreatments()
            val id = c.repository.insertTreatment(Treatment(
                name = "EV test", type = TreatmentType.ESTRADIOL, route = AdministrationRoute.INJECTION_IM,
                doseAmount = 4.0, doseUnit = "mg", esterType = "EV", pkModel = "ESE",
                reminderEnabled = true, reminderHour = at.hour, reminderMinute = at.minute))
            c.repository.insertDoseLog(DoseLog(treatmentId = id, doseAmount = 4.0,
                timestamp = System.currentTimeMillis() - 4 * 86_400_000L))
        }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The T estimate line is the signal that Home has finished its estimates.
        Ui.waitFor { texts(a).any { it.startsWith("T ≈ ") } }
        val t = texts(a)
        // E2 estimate now, falling four days after an EV dose.
        val e2 = t.first { it.startsWith("≈ ") }.removePrefix("≈ ").toInt()
        assertTrue("$t", e2 > 0)
        // The delta string is formatted with the falling arrow and a NUL in place of the value,
        // then split at the NUL: pre is the text before the value and post the text after it. The
        // added empty string keeps post defined when nothing follows the value.
        val (pre, post) = a.getString(R.string.delta_6h, "↘", "\u0000").split("\u0000") + ""
        assertTrue("$t", t.any { it.startsWith(pre) && it.endsWith(post) })
        // Next dose: the reminder two hours from now.
        assertTrue("$t", a.getString(R.string.next_dose) in t)
        // %02d pads both parts, so a reminder at 11:05 is expected to end with "· 11:05 (EV
        // test)".
        assertTrue("$t", t.any { it.endsWith("· %02d:%02d (EV test)".format(at.hour, at.minute)) })
    }

    /** Issue 11: a reminder's tap starts the app on the log-dose dialog for that treatment, and Save stores it. */
    @Test
    fun reminderTapOnAColdStartLogsThatTreatmentsDose() {
        val c = (RuntimeEnvironment.getApplication() as LanteVikApp).container
        val id = runBlocking {
            c.settings.setChangelogSeenVersion(BuildConfig.VERSION_NAME)
            c.repository.deleteAllDoseLogs(); c.repository.deleteAllTreatments()
            c.repository.insertTreatment(Treatment(name = "EV test", type = TreatmentType.ESTRADIOL,
                route = AdministrationRoute.INJECTION_IM, doseAmount = 4.0, doseUnit = "mg"))
        }
        val tap = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_TREATMENT_ID, id)
        val a = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        // The amount label with the treatment's mg unit shows that the dose dialog opened for that
        // treatment.
        Ui.waitFor { a.getString(R.string.dose_amount) + " (mg)" in texts(a) }
        Ui.click(a, a.getString(R.string.save))
        Ui.waitFor { runBlocking { c.repository.allDoseLogsOnce() }.isNotEmpty() }
        assertEquals(listOf(id to 4.0), runBlocking { c.repository.allDoseLogsOnce() }.map { it.treatmentId to it.doseAmount })
    }
}
