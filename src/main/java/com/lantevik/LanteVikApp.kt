/*
 * Application startup builds the shared container and initialises logging, the Estrannaise model
 * data and the alert channel, then registers the periodic alert and backup work; it also supplies
 * WorkManager's default configuration.
 */
package com.lantevik

import android.app.Application
import androidx.work.Configuration
import com.lantevik.data.backup.AutoBackupScheduler
import com.lantevik.pk.EstrannaiseModels
import com.lantevik.reminder.AlertNotifier
import com.lantevik.util.AppLog

class LanteVikApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer

    // WorkManager starts on first use from this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        // Must run before anything reads the lateinit container.
        container = AppContainer(this)
        EstrannaiseModels.init(this)
        AlertNotifier.createChannel(this)
        AlertNotifier.schedulePeriodic(this)
        AutoBackupScheduler.schedulePeriodic(this)
    }
}
