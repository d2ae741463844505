/*
 * Builds the explicit broadcast intent for ReminderReceiver; it carries only the treatment_id
 * extra, which the receiver ignores when it is zero or negative.
 */
package com.lantevik.reminder

import android.content.Context
import android.content.Intent

/**
 * Intent de réveil d'un rappel de prise : broadcast explicite vers
 * [ReminderReceiver], portant l'id du traitement. AlarmScheduler le programme
 * et l'annule (mêmes composant et request code, donc même PendingIntent).
 */
object ReminderContract {

    fun reminderIntent(context: Context, treatmentId: Long): Intent =
        Intent(context, ReminderReceiver::class.java).putExtra("treatment_id", treatmentId)
}
