/*
 * Builds one repository over the process-wide database's three DAOs and one settings store, the
 * shared objects handed to screens and workers.
 */
package com.lantevik

import android.content.Context
import com.lantevik.data.AppDatabase
import com.lantevik.data.repository.HormoneRepository
import com.lantevik.settings.AppSettings

/** What the screens and workers reach through [LanteVikApp.container]. */
class AppContainer(context: Context) {
    private val db = AppDatabase.getInstance(context)

    val repository: HormoneRepository = HormoneRepository(db.treatmentDao(), db.doseLogDao(), db.labResultDao())
    val settings: AppSettings = AppSettings(context.applicationContext)
}
