/*
 * Posts a high-priority notification when the simulated current E2 or testosterone level falls
 * outside the thresholds saved in settings, once per crossing rather than on every check.
 * schedulePeriodic and checkNow only enqueue AlertWorker jobs. evaluateAndNotify loads the
 * thresholds, treatments, dose logs and lab results, computes the current level, and compares the
 * resulting alerts with the state string saved by the previous run. That saved string is the only
 * memory between runs: it is cleared when no threshold is set or when levels return to range, and
 * rewritten right after notify is called.
 */
package com.lantevik.reminder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.lantevik.LanteVikApp
import com.lantevik.MainActivity
import com.lantevik.R
import com.lantevik.data.AppDatabase
import com.lantevik.pk.Alerts
import com.lantevik.pk.PharmacokineticEngine
import com.lantevik.util.AppLog
import kotlinx.coroutines.flow.first
import java.util.concurrent.TimeUnit

/**
 * Alertes « sorties de la norme ».
 *
 * Évalue les seuils E2/testostérone sur la concentration simulée courante et émet une
 * notification UNE FOIS par franchissement (état persisté dans les réglages),
 * pour ne pas spammer. Évaluation périodique via WorkManager.
 * No-op silencieux tant qu'aucun seuil n'est défini.
 */
object AlertNotifier {

    /**
     * Used both to create the channel and to build the notification; changing it creates a new
     * channel and leaves the old one with the user's settings for it.
     */
    const val CHANNEL_ID = "lantevik_alerts"

    private const val PERIODIC_WORK = "alert_threshold_periodic"
    private const val ONESHOT_WORK = "alert_threshold_oneshot"
    private const val PERIOD_MINUTES = 15L
    private const val NOTIFICATION_ID = 4002

    /**
     * Registers the channel that notify posts to; recreating it with the same id does not
     * duplicate it.
     */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.alert_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.alert_channel_desc)
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    fun schedulePeriodic(context: Context) {
        val request = PeriodicWorkRequestBuilder<AlertWorker>(
            PERIOD_MINUTES, TimeUnit.MINUTES
        ).build()
        // KEEP leaves an already scheduled job and its timing untouched, so calling this on every
        // start does not reset the 15-minute cycle, which is also WorkManager's minimum periodic
        // interval.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun checkNow(context: Context) {
        val request = OneTimeWorkRequestBuilder<AlertWorker>().build()
        // REPLACE cancels a still-pending check, so several quick calls collapse into the latest
        // one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            ONESHOT_WORK,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /**
     * Évalue les seuils et notifie si le statut a franchi (hors/dans).
     * @return la chaîne d'état persistée. "" si aucun seuil défini.
     */
    suspend fun evaluateAndNotify(context: Context): String {
        val db = AppDatabase.getInstance(context)
        val settings = (context.applicationContext as LanteVikApp).container.settings
        val thr = settings.alertThresholds.first()
        // "No threshold" means equal to a default-built Thresholds; clearing the saved state here
        // makes the first crossing after thresholds are set notify.
        if (thr == Alerts.Thresholds()) {
            // Aucun seuil : on nettoie l'état et ne fait rien
            settings.setAlertNotifiedState("")
            return ""
        }

        val treatments = db.treatmentDao().getAllOnce()
        val logs = db.doseLogDao().getAllOnce()
        val labs = db.labResultDao().getAllOnce()
        val tConfig = settings.tConfig.first()
        val autoCal = settings.autoCalibrate.first()
        // Auto-calibration only runs with at least one treatment; otherwise levelAt gets the
        // stored config and null per-ester values.
        val auto = if (autoCal && treatments.isNotEmpty())
            PharmacokineticEngine.autoCalibrated(treatments, logs, labs, tConfig) else null
        val level = PharmacokineticEngine.levelAt(
            treatments,
            logs,
            now = System.currentTimeMillis(),
            config = auto?.tConfig ?: tConfig,
            kPerEster = auto?.tKPerEster,
            esterScales = auto?.esterScales
        )

        // Each returned alert is one marker out of range with a HIGH or LOW level; states turns
        // them into a map such as E2→HIGH to compare with prev.
        val alerts = Alerts.evaluateAll(level.e2, level.t, thr)
        val prev = Alerts.parseState(settings.alertNotifiedState.first())
        val states = alerts.associate { it.marker to it.level }

        // When back in range, the saved state is cleared only if there was one, so the log line is
        // written once per return to normal.
        if (alerts.isEmpty()) {
            // Retour dans la norme : on oublie l'état (la prochaine sortie re-notifiera).
            if (prev.isNotEmpty()) {
                settings.setAlertNotifiedState("")
                AppLog.log("alerte", "seuils : retour à la normale (E2≈${"%.0f".format(level.e2)}, T≈${"%.2f".format(level.t)})")
            }
            return Alerts.encodeState(alerts)
        }

        // The state is saved only after notify is called, so later checks with the same markers
        // and levels find them in prev and skip the notification.
        if (Alerts.shouldNotify(states, prev)) {
            notify(context, alerts)
            settings.setAlertNotifiedState(Alerts.encodeState(alerts))
            AppLog.log("alerte", "notification : ${alerts.joinToString { "${it.marker}:${it.level}" }} " +
                "(E2≈${"%.0f".format(level.e2)}, T≈${"%.2f".format(level.t)})")
        } else {
            AppLog.log("alerte", "seuils : franchissement inchangé ($states) — pas de re-notification")
        }
        return Alerts.encodeState(alerts)
    }

    private fun notify(context: Context, alerts: List<Alerts.Alert>) {
        // The runtime notification permission only exists from Android 13; older versions skip the
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            AppLog.log("alerte", "notification impossible : POST_NOTIFICATIONS refusée")
            return
        }

        val title = context.getString(R.string.alert_notif_title)
        val body = alerts.joinToString("\n") { a ->
            val v = if (a.value >= 10) "%.0f".format(a.value) else "%.2f".format(a.value)
            val limit = if (a.limit >= 10) "%.0f".format(a.limit) else "%.2f".format(a.limit)
            if (a.level == Alerts.Level.HIGH)
                context.getString(R.string.alert_high, a.marker, v, a.unit, limit)
            else
                context.getString(R.string.alert_low, a.marker, v, a.unit, limit)
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
            // removes activities above an existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12.
        val pending = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id makes each new alert replace the previous notification instead of stacking.
        nm.notify(NOTIFICATION_ID, notification)
    }
}
