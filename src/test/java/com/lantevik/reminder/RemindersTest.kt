/*
 * Drives dose reminders end to end: saving a treatment arms an alarm for ReminderReceiver, and
 * firing that alarm posts a notification and re-arms the next alarm. The notification's Taken and
 * Snooze actions are sent as PendingIntents and checked through the repository, the shadowed
 * AlarmManager and the shadowed NotificationManager. alarm finds the single reminder alarm by
 * receiver class and treatment_id extra, and at930 computes the expected trigger times in the
 * default zone. fire is the shared step: it fires an alarm, drops its intent and waits for both
 * the notification and the next alarm. Each test starts with notification permission granted,
 * exact alarms allowed and empty dose and treatment tables.
 */
package com.lantevik.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.lantevik.LanteVikApp
import com.lantevik.MainActivity
import com.lantevik.R
import com.lantevik.Ui
import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import com.lantevik.ui.components.formatDose
import com.lantevik.ui.screens.recordDoseLog
import com.lantevik.ui.screens.saveTreatmentAndAgenda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Instant
import java.time.ZoneId

/** Job 12: dose reminders (alarm, notification, Taken / Snooze 1 h through DoseActionReceiver). */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = ApplicationProvider.getApplicationContext<LanteVikApp>()
    private val repo get() = app.container.repository
    /**
     * These getters wrap the system services in Robolectric shadows, which list, fire and expose
     * the scheduled alarms and posted notifications.
     */
    private val am get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val tr = Treatment(
        name = "EV", type = TreatmentType.ESTRADIOL, route = AdministrationRoute.INJECTION_IM,
        doseAmount = 5.0, doseUnit = "mg", forecastIntervalDays = 7.0,
        reminderHour = 9, reminderMinute = 30, reminderEnabled = true
    )

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Exact alarms are allowed by default; the windowed test turns them off to get an inexact
        // alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Dose logs are cleared before treatments, and both start empty so that save's single()
        // works and the log counts start at zero.
        runBlocking { repo.deleteAllDoseLogs(); repo.deleteAllTreatments() }
    }

    /** Saves [t] the way the treatment editor does; returns its id. */
    private fun save(t: Treatment): Long {
        var done = false
        CoroutineScope(Dispatchers.IO).launch {
            saveTreatmentAndAgenda(t, repo, AlarmScheduler(app), app, mutableStateOf(false)) { done = true }
        }
        Ui.waitFor { done }
        return runBlocking { repo.allTreatmentsOnce().single().id }
    }

    /** The one reminder alarm (of treatment [id] when given). */
    private fun alarm(id: Long? = null) = am.scheduledAlarms.singleOrNull {
        shadowOf(it.operation).savedIntent.let { i ->
            i.component?.className == ReminderReceiver::class.java.name && (id == null || i.getLongExtra("treatment_id", 0) == id)
        }
    }

    /** 9:30 on the day [days] after [from]'s. */
    private fun at930(from: Long, days: Long = 0): Long = ZoneId.systemDefault().let { z ->
        Instant.ofEpochMilli(from).atZone(z).toLocalDate().plusDays(days).atTime(9, 30).atZone(z).toInstant().toEpochMilli()
    }

    /** Fires the reminder alarm; waits for notification [id] and the next alarm, returns the notification. */
    private fun fire(id: Long): Notification {
        val a = alarm(id)!!
        am.fireAlarm(a)
        // Robolectric keeps old extras on FLAG_UPDATE_CURRENT where Android replaces them: drop this intent.
        a.operation!!.cancel()
        // Both are awaited because firing the alarm posts the notification and also schedules the
        // next alarm.
        Ui.waitFor { nm.getNotification(id.toInt()) != null && alarm(id) != null }
        return nm.getNotification(id.toInt())!!.also { assertEquals("lantevik_reminders", it.channelId) }
    }

    /**
     * Picks the action by its label text, sends its PendingIntent, then idles so the receiver's
     * work is done before the next assertion.
     */
    private fun press(n: Notification, label: Int) =
        n.actions.single { it.title == app.getString(label) }.actionIntent.send().also { Ui.idle() }

    @Test fun reminderFiresAndTakenLogsDoseAndSchedulesNext() {
        val now = System.currentTimeMillis()
        val id = save(tr)
        val a = alarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, a.type)
        // If 09:30 today has already passed when the test starts, the first reminder falls at
        // 09:30 tomorrow.
        assertEquals(at930(now).let { if (it <= now) at930(now, 1) else it }, a.triggerAtTime)
        assertEquals(id, shadowOf(a.operation).savedIntent.getLongExtra("treatment_id", 0))

        val n = fire(id)
        assertEquals(app.getString(R.string.reminder_title, "EV"), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.reminder_text_with_dose, formatDose(5.0)), n.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(id, tap.getLongExtra(MainActivity.EXTRA_TREATMENT_ID, 0))

        press(n, R.string.action_taken)
        // Example: the first alarm is at 09:30 tomorrow, and a dose logged today moves the next
        // alarm to 09:30 seven days later, which is more than a day past the old trigger.
        Ui.waitFor { alarm()!!.triggerAtTime > a.triggerAtTime + 86_400_000L } // the next one comes from the new log
        val log = runBlocking { repo.allDoseLogsOnce() }.single()
        assertEquals(id to 5.0, log.treatmentId to log.doseAmount)
        assertEquals(at930(log.timestamp, 7), alarm()!!.triggerAtTime)
        // Taken also removes the reminder notification.
        assertEquals(0, nm.allNotifications.size)
    }

    @Test fun snoozeReArmsOneHourLaterKeepingPlannedTime() {
        val id = save(tr)
        val planned = alarm()!!.triggerAtTime
        repeat(2) { // a snoozed reminder snoozed again still carries the first planned time
            val n = fire(id)
            val before = System.currentTimeMillis()
            press(n, R.string.action_snooze_1h)
            val a = alarm()!!
            // The snooze time comes from the clock during press, so the trigger must lie between
            // one hour after the press began and one hour after it returned.
            assertTrue(a.triggerAtTime in before + 3_600_000L..System.currentTimeMillis() + 3_600_000L)
            assertEquals(planned, shadowOf(a.operation).savedIntent.getLongExtra("planned_at", 0))
            assertNull(nm.getNotification(id.toInt()))
        }
        // Snoozing twice never logs a dose.
        assertEquals(0, runBlocking { repo.allDoseLogsOnce() }.size)
    }

    @Test fun windowedWithoutExactSilentWithoutPermissionCancelledWhenOff() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val id = save(tr)
        // Without exact-alarm permission the alarm gets a window of nonzero length.
        assertTrue(alarm()!!.windowLengthMs > 0)
        am.fireAlarm(alarm()!!)
        Ui.waitFor { alarm() != null } // the next alarm is set after the notification was tried
        // With notifications denied, firing posts nothing but still arms the next alarm.
        assertNull(nm.getNotification(id.toInt()))
        save(tr.copy(id = id, reminderEnabled = false))
        // Saving again with reminders off cancels the alarm.
        assertNull(alarm())
    }

    /** Issue 11: a ringing reminder sets the next one, unless its treatment is gone (an import dropped it). */
    @Test fun ringingSetsTheNextAlarmButAGoneTreatmentStaysSilent() {
        val gone = save(tr)
        // Deleting the row directly leaves its alarm armed, which is the state after an import
        // drops the treatment.
        runBlocking { repo.deleteTreatment(repo.getTreatmentById(gone)!!) }
        val id = runBlocking { repo.insertTreatment(tr.copy(name = "EEn")) }
        // insertTreatment alone arms no alarm in this test, so the second treatment's reminder is
        // scheduled directly, with no dose history.
        AlarmScheduler(app).scheduleFor(tr.copy(id = id), emptyList())
        am.fireAlarm(alarm(gone)!!)
        fire(id) // waits for its notification and its next alarm
        assertNull(nm.getNotification(gone.toInt()))
        // No alarm is re-armed for the treatment that is gone.
        assertNull(alarm(gone))
    }

    /** Issue 11: a dose logged in the app moves the reminder to the next planned dose. */
    @Test fun doseLoggedInTheAppSetsTheNextReminder() {
        val id = save(tr)
        val now = System.currentTimeMillis()
        runBlocking { recordDoseLog(repo, tr.copy(id = id), now, 5.0, null, null, AlarmScheduler(app)) }
        // recordDoseLog reschedules from the new dose: 09:30 seven days after today.
        assertEquals(at930(now, 7), alarm()!!.triggerAtTime)
    }
}
