/*
 * Schedules the auto-backup worker through WorkManager, either as a daily repeating job or as an
 * immediate one-off run. Each path has its own unique work name, so a forced run is tracked apart
 * from the daily schedule.
 */
package com.lantevik.data.backup

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object AutoBackupScheduler {
  private const val PERIODIC_WORK = "auto_backup_daily"
  private const val PERIOD_DAYS = 1L

  /** Idempotent: KEEP so repeated calls do not reset the daily schedule. */
  fun schedulePeriodic(context: Context) {
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
      PERIODIC_WORK,
      ExistingPeriodicWorkPolicy.KEEP,
      PeriodicWorkRequestBuilder<AutoBackupWorker>(PERIOD_DAYS, TimeUnit.DAYS).build(),
    )
  }

  /** One-shot run, used to force a backup immediately. */
  private const val ONESHOT_WORK = "auto_backup_now"

  fun runNow(context: Context) {
    // REPLACE cancels any one-shot backup still queued or running under this name before enqueuing
    // the new request.
    WorkManager.getInstance(context).enqueueUniqueWork(
      ONESHOT_WORK,
      ExistingWorkPolicy.REPLACE,
      OneTimeWorkRequestBuilder<AutoBackupWorker>().build(),
    )
  }
}
