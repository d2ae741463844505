/*
 * Runs AlertNotifier's evaluation as WorkManager background work, reporting success or asking
 * WorkManager to retry.
 */
package com.lantevik.reminder

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.lantevik.util.AppLog

/**
 * Tâche de fond qui évalue les alertes pharmacocinétiques via AlertNotifier.
 * En cas d'erreur, la tâche est relancée plus tard.
 */
class AlertWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            AlertNotifier.evaluateAndNotify(applicationContext)
            Result.success()
        } catch (e: Exception) {
            AppLog.log("alerte", "ERREUR worker : ${e.message}")
            // Any exception is logged and turned into retry, so WorkManager runs the evaluation
            // again later under its backoff policy.
            Result.retry()
        }
    }
}
