/*
 * Handles the two notification action broadcasts for a treatment: logging a taken dose and
 * snoozing. It first dismisses the notification posted under the treatment id. Logging runs on the
 * IO dispatcher under goAsync: it writes a DoseLog, then reschedules through AlarmScheduler from
 * every log including the new one. Snoozing re-arms the same alarm slot an hour later, carrying
 * the original planned time forward.
 */
package com.lantevik.reminder

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lantevik.data.AppDatabase
import com.lantevik.data.model.DoseLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Reçoit les actions "Prise effectuée" et "Rappeler plus tard" depuis la
 * notification. Annule la notification, met à jour la base et reprogramme
 * le rappel suivant si besoin.
 */
class DoseActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val treatmentId = intent.getLongExtra("treatment_id", -1L)
        // A missing extra reads as -1, and any non-positive id is ignored before the notification
        // is touched.
        if (treatmentId <= 0) return

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(treatmentId.toInt())

        when (intent.action) {
            "com.lantevik.ACTION_LOG_DOSE" -> {
                // A missing or zero dose_amount reads as 0.0, which later falls back to the
                // treatment's own doseAmount.
                val dose = intent.getDoubleExtra("dose_amount", 0.0)
                // goAsync keeps the broadcast alive beyond onReceive, until finish is called.
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val db = AppDatabase.getInstance(context)
                        // An unknown treatment exits early without logging. The finally block
                        // still runs, so finish is always called.
                        val treatment = db.treatmentDao().getById(treatmentId) ?: return@launch
                        db.doseLogDao().insert(
                            DoseLog(
                                treatmentId = treatmentId,
                                doseAmount = if (dose > 0) dose else treatment.doseAmount
                            )
                        )
                        // Reprogrammer le prochain rappel à partir des prises
                        // consignées, dont celle qui vient d'être ajoutée.
                        val scheduler = AlarmScheduler(context)
                        // The logs are read after the insert, so the next reminder is computed
                        // with the dose just recorded.
                        val doseLogs = db.doseLogDao().getAllOnce()
                        scheduler.scheduleFor(treatment, doseLogs)
                    } finally {
                        pending.finish()
                    }
                }
            }
            "com.lantevik.ACTION_SNOOZE" -> {
                val name = intent.getStringExtra("treatment_name") ?: ""
                val dose = intent.getDoubleExtra("dose_amount", 0.0)
                // hasExtra distinguishes an absent planned time, passed on as null, from a stored
                // value.
                val plannedAt = if (intent.hasExtra("planned_at"))
                    intent.getLongExtra("planned_at", 0L) else null
                AlarmScheduler(context).scheduleSnooze(
                    treatmentId, name, dose, plannedAt = plannedAt
                )
            }
        }
    }
}
