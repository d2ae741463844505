/*
 * Checks threshold alerts: with an E2 low bound stored in settings, AlertNotifier compares the E2
 * estimate to it and posts to the alerts channel. The first test goes through WorkManager, as the
 * app does, and waits for AlertWorker to succeed. The second calls evaluateAndNotify directly and
 * follows the stored notified state through a crossing, a repeat of the same crossing, a return
 * into range and a new crossing. setUp cancels all queued work and resets the data and the
 * notified state, so each test starts with no crossing announced.
 */
package com.lantevik.reminder

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lantevik.LanteVikApp
import com.lantevik.R
import com.lantevik.Ui
import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import com.lantevik.pk.Alerts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 13: threshold alerts, checked by AlertWorker, one notification per crossing. */
@RunWith(RobolectricTestRunner::class)
class ThresholdAlertsTest {
    private val app = ApplicationProvider.getApplicationContext<LanteVikApp>()
    private val repo get() = app.container.repository
    private val settings get() = app.container.settings
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Keeps only notifications on the alerts channel, ignoring reminders or any other channel.
     */
    private fun posted() = shadowOf(nm).allNotifications.filter { it.channelId == "lantevik_alerts" }

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The periodic check the app enqueues at start must not run alongside the test.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        runBlocking {
            repo.deleteAllDoseLogs(); repo.deleteAllTreatments(); repo.deleteAllLabResults()
            // An empty state means no crossing has been announced yet.
            settings.setAlertNotifiedState("")
        }
    }

    @Test fun savedThresholdCheckedByWorkerNotifies() {
        runBlocking { settings.setAlertThresholds(Alerts.Thresholds(e2Low = 50.0)) }
        AlertNotifier.checkNow(app) // as the thresholds card does on save
        val wm = WorkManager.getInstance(app)
        // checkNow only queues the check, so the test waits for a job tagged with AlertWorker's
        // class name to reach SUCCEEDED before it reads the notifications.
        Ui.waitFor { wm.getWorkInfosByTag(AlertWorker::class.java.name).get().any { it.state == WorkInfo.State.SUCCEEDED } }
        val n = posted().single()
        assertEquals(app.getString(R.string.alert_notif_title), n.extras.getString(Notification.EXTRA_TITLE))
        // With no doses the E2 estimate is 0.0, shown with two decimals, which is below the bound
        // of 50.
        assertEquals(app.getString(R.string.alert_low, "E2", "%.2f".format(0.0), "pg/mL", "50"),
            n.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun notifiesOncePerCrossingAndForgetsItBackInRange() = runBlocking {
        settings.setAlertThresholds(Alerts.Thresholds(e2Low = 50.0))
        // The returned string is the crossing state that gets stored; E2:LOW means E2 is under its
        // low bound.
        assertEquals("E2:LOW", AlertNotifier.evaluateAndNotify(app))
        assertEquals(1, posted().size)
        // Clearing the posted notifications means a repost of the same crossing would show up in
        // posted().
        nm.cancelAll()
        assertEquals("E2:LOW", AlertNotifier.evaluateAndNotify(app))
        assertEquals(0, posted().size) // same crossing: not posted again

        val id = repo.insertTreatment(Treatment(name = "EV", type = TreatmentType.ESTRADIOL,
            route = AdministrationRoute.INJECTION_IM, doseAmount = 5.0, doseUnit = "mg", esterType = "EV"))
        // A 5 mg EV dose a day ago raises the E2 estimate above 50, which ends the crossing and
        // clears the stored state.
        repo.insertDoseLog(DoseLog(treatmentId = id, timestamp = System.currentTimeMillis() - 86_400_000L, doseAmount = 5.0))
        assertEquals("", AlertNotifier.evaluateAndNotify(app)) // back in range
        assertEquals("", settings.alertNotifiedState.first())
        assertEquals(0, posted().size)

        // Removing the dose drops E2 back to zero, which is a new crossing.
        repo.deleteAllDoseLogs()
        assertEquals("E2:LOW", AlertNotifier.evaluateAndNotify(app)) // a new crossing notifies again
        assertEquals(1, posted().size)

        settings.setAlertThresholds(Alerts.Thresholds()) // no threshold: nothing, state cleared
        assertEquals("", AlertNotifier.evaluateAndNotify(app))
        assertEquals("", settings.alertNotifiedState.first())
    }
}
