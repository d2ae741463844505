/*
 * Schedules, replaces and cancels each treatment's reminder broadcast through AlarmManager. Every
 * treatment has exactly one alarm slot, identified by its id as request code. scheduleFor,
 * scheduleSnooze and rescheduleAll all go through pendingBroadcast and then scheduleAt. So a later
 * call for the same treatment overwrites the pending alarm and its extras rather than adding a
 * second one. cancel rebuilds the same PendingIntent identity to clear that slot.
 */
package com.lantevik.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.Treatment
import com.lantevik.pk.PharmacokineticEngine

/**
 * Gère la programmation des alarmes de rappel via AlarmManager.
 * Utilise setExactAndAllowWhileIdle si l'alarme exacte est autorisée,
 * sinon une alarme fenêtrée.
 */
class AlarmScheduler(private val context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Construit le PendingIntent de réveil pour un traitement.
     * [plannedAt] (millis) = l'heure PRÉVUE pour CETTE dose, transmise au
     * receiver.
     */
    private fun pendingBroadcast(
        treatmentId: Long,
        name: String?,
        dose: Double?,
        plannedAt: Long? = null
    ): PendingIntent {
        // Each extra is added only when non-null, so the receiver can tell "absent" from a zero
        // value by using hasExtra.
        val intent = ReminderContract.reminderIntent(context, treatmentId).apply {
            name?.let { putExtra("treatment_name", it) }
            dose?.let { putExtra("dose_amount", it) }
            plannedAt?.let { putExtra("planned_at", it) }
        }
        // FLAG_UPDATE_CURRENT makes a reused slot carry the new extras. An explicit mutability
        // flag is mandatory from API 31 onward.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // The request code is the treatment id cast to Int, giving one slot per treatment. For
        // example, treatment 7 always maps to slot 7.
        return PendingIntent.getBroadcast(context, treatmentId.toInt(), intent, flags)
    }

    /**
     * Vérifie si l'alarme exacte est autorisée (API 31+).
     */
    fun canScheduleExact(): Boolean {
        // Below API 31 (S), exact alarms need no runtime grant, so they are always reported as
        // allowed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }
    }

    /**
     * Programme la prochaine prise pour un traitement.
     * L'heure de déclenchement est le prochain instant planifié calculé par
     * PharmacokineticEngine ; renvoie false si aucun n'est disponible ou si
     * l'alarme exacte n'est pas autorisée.
     */
    fun scheduleFor(treatment: Treatment, doseLogs: List<DoseLog>): Boolean {
        // When the engine returns null, nothing is scheduled and false is returned, leaving any
        // alarm already pending in that slot as it was.
        val fireAt = PharmacokineticEngine.nextReminderFireFor(
            treatment, doseLogs, System.currentTimeMillis()
        ) ?: return false

        // L'alarme porte l'heure PRÉVUE de CETTE dose ; le request code étant
        // l'id du traitement, une reprogrammation remplace l'alarme existante
        // (FLAG_UPDATE_CURRENT).
        val pi = pendingBroadcast(treatment.id, treatment.name, treatment.doseAmount, plannedAt = fireAt)
        return scheduleAt(fireAt, pi)
    }

    /**
     * Reprogramme un rappel de relance (snooze) dans [delayMs] millisecondes.
     * [plannedAt] conserve l'heure initialement prévue de la dose relancée.
     */
    fun scheduleSnooze(
        treatmentId: Long,
        name: String,
        dose: Double,
        delayMs: Long = 60 * 60 * 1000L,
        plannedAt: Long? = null
    ): Boolean {
        val pi = pendingBroadcast(treatmentId, name, dose, plannedAt = plannedAt)
        // The delay counts from now, not from the planned time. The default 3,600,000 ms is one
        // hour. This uses the same slot as scheduleFor, so the snooze replaces any pending regular
        // reminder for this treatment.
        return scheduleAt(System.currentTimeMillis() + delayMs, pi)
    }

    /** Planifie [pi] à [triggerAt] ; renvoie false si la précision n'est pas accordée. */
    private fun scheduleAt(triggerAt: Long, pi: PendingIntent): Boolean {
        // The return value reports precision, not success. With the fallback, the alarm is still
        // set, yet false is returned.
        val canExact = canScheduleExact()
        if (canExact) {
            // Alarme exacte, déclenchée même en mode Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } else {
            // Repli fenêtré si l'exactitude n'est pas accordée.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerAt, 10 * 60 * 1000L, pi)
        }
        return canExact
    }

    /**
     * Annule l'alarme d'un traitement.
     */
    fun cancel(treatmentId: Long) {
        // The extras are omitted on purpose: PendingIntent matching ignores extras. So the same
        // intent target and request code find the alarm made by pendingBroadcast.
        val intent = ReminderContract.reminderIntent(context, treatmentId)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val pi = PendingIntent.getBroadcast(context, treatmentId.toInt(), intent, flags)
        alarmManager.cancel(pi)
    }

    /**
     * Reprogramme tous les rappels actifs et annule les autres.
     */
    fun rescheduleAll(treatments: List<Treatment>, doseLogs: List<DoseLog> = emptyList()) {
        // The same doseLogs list is passed to every active treatment. Inactive treatments, or
        // those with reminders disabled, are cancelled instead.
        treatments.forEach { treatment ->
            if (treatment.reminderEnabled && treatment.isActive) {
                scheduleFor(treatment, doseLogs)
            } else {
                cancel(treatment.id)
            }
        }
    }
}
