/*
 * Runs the treatment save path under Robolectric and checks which phone-calendar events it leaves
 * behind. Each test starts with calendar permissions granted and no treatments, so save can read
 * back the single stored row. save runs saveTreatmentAndAgenda on an IO coroutine and blocks until
 * its completion callback sets a flag. events then reads the Events table through the content
 * resolver. The first test registers FakeCalendarProvider under the calendar authority before
 * saving; the second registers no provider, so the insert has nowhere to go.
 */
package com.lantevik.reminder

import android.Manifest
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Events
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.lantevik.LanteVikApp
import com.lantevik.Ui
import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import com.lantevik.stubs.FakeCalendarProvider
import com.lantevik.ui.screens.saveTreatmentAndAgenda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 14: a treatment with an interval gets a phone-calendar event, updated or removed with it. */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val app = ApplicationProvider.getApplicationContext<LanteVikApp>()
    /**
     * A getter rather than a stored value, so each use reads the container's repository afresh.
     */
    private val repo get() = app.container.repository
    private val tr = Treatment(name = "EV", type = TreatmentType.ESTRADIOL, route = AdministrationRoute.INJECTION_IM,
        doseAmount = 5.0, doseUnit = "mg", forecastIntervalDays = 7.0)

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // Clearing treatments lets save call single() on the stored rows; a leftover row would
        // make it throw.
        runBlocking { repo.deleteAllTreatments() }
    }

    /** Saves [t] as the treatment editor does, calendar switch [on]; returns the saved row. */
    private fun save(t: Treatment, on: Boolean): Treatment {
        // The callback sets this on the IO thread and the wait below reads it, so save returns
        // only after saveTreatmentAndAgenda has reported completion.
        var done = false
        CoroutineScope(Dispatchers.IO).launch {
            saveTreatmentAndAgenda(t, repo, AlarmScheduler(app), app, mutableStateOf(on)) { done = true }
        }
        Ui.waitFor { done }
        return runBlocking { repo.allTreatmentsOnce().single() }
    }

    /** Events as (id, title, rrule). */
    private fun events() = app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events._ID, Events.TITLE, Events.RRULE), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) Triple(c.getLong(0), c.getString(1), c.getString(2)) else null }.toList() }

    @Test fun savingCreatesUpdatesAndRemovesTheEvent() {
        Robolectric.setupContentProvider(FakeCalendarProvider::class.java, AUTHORITY)
        val created = save(tr, on = true)
        // The title joins the name and the dose, and a 7-day interval becomes a daily rule with
        // INTERVAL=7; the event id stored on the row is the event's own id.
        assertEquals(listOf(Triple(created.calendarEventId, "EV · 5 mg", "FREQ=DAILY;INTERVAL=7")), events())

        // Copying the saved row keeps its id and calendarEventId, so the second save changes the
        // existing event instead of adding one: still a single row, now with 6 mg and INTERVAL=14.
        val edited = save(created.copy(doseAmount = 6.0, forecastIntervalDays = 14.0), on = true)
        assertEquals(listOf(Triple(edited.calendarEventId, "EV · 6 mg", "FREQ=DAILY;INTERVAL=14")), events())

        // Saving with the switch off clears the stored event id and deletes the event.
        assertNull(save(edited, on = false).calendarEventId)
        assertEquals(emptyList<Any>(), events())
    }

    @Test fun calendarFailureStillSavesTheTreatment() {
        // No calendar provider on the phone: the insert fails, the save goes on without an event.
        val saved = save(tr, on = true)
        assertEquals("EV" to null, saved.name to saved.calendarEventId)
    }
}
