/*
 * Turns a reminder alarm broadcast into a posted notification, then re-arms the next alarm.
 * onReceive checks the id, holds the broadcast open with goAsync and, on an IO coroutine, reloads
 * the treatment before calling notify and then AlarmScheduler. notify sets up the channel, checks
 * the permission, builds title and text from intent extras, and adds two broadcast actions and a
 * content intent. The treatment id, narrowed to Int, is both the notification id and every
 * PendingIntent request code.
 */
package com.lantevik.reminder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.lantevik.MainActivity
import com.lantevik.R
import com.lantevik.data.AppDatabase
import com.lantevik.ui.components.formatDose
import com.lantevik.util.AppLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Reçoit l'alarme programmée par AlarmScheduler et affiche le rappel de prise
 * (notification d'id = id du traitement) avec les actions « Prise effectuée »
 * et « Rappeler dans 1 h », traitées par DoseActionReceiver. Un appui ouvre
 * l'application sur la saisie d'une prise pour ce traitement.
 */
class ReminderReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Shared by the channel created in notify and the NotificationCompat builder; once a
         * channel exists it keeps its importance, so later creation calls only refresh its name
         * and description.
         */
        const val CHANNEL_ID = "lantevik_reminders"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra gives -1. That id, or any id of 0 or below, returns before goAsync, so
        // no pending result is left open.
        val treatmentId = intent.getLongExtra("treatment_id", -1L)
        if (treatmentId <= 0) return
        // Le traitement est relu : supprimé, inactif ou sans rappel, il ne sonne plus ; sinon la
        // notification part et le rappel suivant est programmé, comme dans DoseActionReceiver.
        val pending = goAsync()
        // The scope is made for this one broadcast and not kept; goAsync keeps the receiver alive
        // after onReceive returns, until finish is called.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val db = AppDatabase.getInstance(context)
                val treatment = db.treatmentDao().getById(treatmentId)
                if (treatment == null || !treatment.isActive || !treatment.reminderEnabled) return@launch
                // notify returns normally even when the permission is refused, so the next alarm
                // is still scheduled on the following line.
                notify(context, intent, treatmentId)
                AlarmScheduler(context).scheduleFor(treatment, db.doseLogDao().getAllOnce())
            } finally {
                // finally also runs on the early return@launch and when a database call throws, so
                // finish is reached on every path.
                pending.finish()
            }
        }
    }

    private fun notify(context: Context, intent: Intent, treatmentId: Long) {
        val name = intent.getStringExtra("treatment_name")
        val dose = intent.getDoubleExtra("dose_amount", 0.0)
        // hasExtra is needed because getLongExtra cannot tell a missing value from a stored 0; a
        // missing value becomes null and is not forwarded to the actions.
        val plannedAt = if (intent.hasExtra("planned_at"))
            intent.getLongExtra("planned_at", 0L) else null

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.notification_channel_desc)
            }
        )

        // POST_NOTIFICATIONS n'est une permission d'exécution qu'à partir de l'API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            AppLog.log("rappel", "notification impossible : POST_NOTIFICATIONS refusée")
            return
        }

        // A null or blank name, as with an intent that carries only treatment_id, gives the plain
        // title; the text likewise drops the dose when it is 0.0 or below.
        val title = if (name.isNullOrBlank()) context.getString(R.string.reminder_title_plain)
        else context.getString(R.string.reminder_title, name)
        val text = if (dose > 0) context.getString(R.string.reminder_text_with_dose, formatDose(dose))
        else context.getString(R.string.reminder_text)

        // Actions vers DoseActionReceiver, avec les extras qu'il lit.
        fun action(actionName: String): PendingIntent {
            val i = Intent(context, DoseActionReceiver::class.java).apply {
                // Both actions share the component and request code, so this action string is what
                // keeps their PendingIntents distinct; FLAG_UPDATE_CURRENT then replaces the
                // extras of each one on every reminder.
                action = actionName
                putExtra("treatment_id", treatmentId)
                name?.let { putExtra("treatment_name", it) }
                putExtra("dose_amount", dose)
                plannedAt?.let { putExtra("planned_at", it) }
            }
            return PendingIntent.getBroadcast(
                context, treatmentId.toInt(), i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // Appui : ouvre l'application sur la saisie d'une prise de ce traitement.
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_TREATMENT_ID, treatmentId)
        }
        // Activity and broadcast PendingIntents are matched separately, so reusing
        // treatmentId.toInt() as the request code here does not clash with the two actions.
        val content = PendingIntent.getActivity(
            context, treatmentId.toInt(), open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Auto-cancel removes the notification only when its content is tapped; the action buttons
        // leave it in place for DoseActionReceiver to cancel.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(content)
            .setAutoCancel(true)
            .addAction(0, context.getString(R.string.action_taken), action("com.lantevik.ACTION_LOG_DOSE"))
            .addAction(0, context.getString(R.string.action_snooze_1h), action("com.lantevik.ACTION_SNOOZE"))
            .build()

        // Même id que celui qu'annule DoseActionReceiver.
        nm.notify(treatmentId.toInt(), notification)
    }
}
