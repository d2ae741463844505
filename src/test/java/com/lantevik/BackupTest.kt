/*
 * Checks the JSON backup end to end. The first test exports through the Settings screen, resets
 * rows and settings, then imports the same document. The import must bring back every row, every
 * setting the backup carries, the app language and the reminder alarms. The second test feeds
 * importBackup a JSON with a version and dose logs but no treatments, and expects the failure
 * message with the data unchanged. reset puts back the default locales and thresholds so later
 * tests do not inherit them.
 */
package com.lantevik

import android.app.AlarmManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.mutableStateOf
import androidx.core.os.LocaleListCompat
import com.lantevik.Dt.repo
import com.lantevik.Dt.settings
import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import com.lantevik.pk.Alerts
import com.lantevik.pk.TConfig
import com.lantevik.stubs.FakeDocumentsProvider
import com.lantevik.ui.screens.importBackup
import com.lantevik.util.ExportFileNames
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: export the JSON backup to a chosen document; import one after confirmation. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val day = 86_400_000L

    /**
     * Seeds one treatment with a 9:00 reminder, one dose a day ago and one E2 lab two days ago.
     * The T model, calibration, language, thresholds and trough target are all set to non-default
     * values, so every part of the snapshot differs from what the test resets to later.
     */
    private fun seed() = runBlocking {
        Dt.clearTables()
        val now = System.currentTimeMillis()
        val id = repo.insertTreatment(Treatment(name = "EV", type = TreatmentType.ESTRADIOL, route = AdministrationRoute.INJECTION_IM,
            doseAmount = 5.0, doseUnit = "mg", esterType = "EV", forecastIntervalDays = 7.0, reminderHour = 9, reminderMinute = 0,
            reminderEnabled = true, createdAt = now - 30 * day))
        repo.insertDoseLog(DoseLog(treatmentId = id, timestamp = now - day, doseAmount = 5.0, notes = "left", esterType = "EV"))
        repo.insertLabResult(LabResult(marker = "E2", value = 150.0, unit = "pg/mL", timestamp = now - 2 * day))
        settings.setTConfig(TConfig(5.0, 0.3, 0.2)); settings.setAutoCalibrate(true); settings.setLanguage("en")
        settings.setAlertThresholds(Alerts.Thresholds(300.0, 100.0, 0.5, null)); settings.setTroughTarget(100.0 to 200.0)
    }

    @After fun reset() {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        runBlocking { settings.setAlertThresholds(Alerts.Thresholds()) }
    }

    @Test
    fun exportThenImportFromSettingsRestoresRowsAndSettings() {
        val docs = FakeDocumentsProvider.install()
        seed()
        val before = Dt.snapshot()
        val a = Dt.openSettings()
        Ui.click(a, a.getString(R.string.export_json))
        // The picker is answered with an empty document carrying the export file name, and the
        // export writes into that document.
        val doc = docs.put(ExportFileNames.backupFileName(), "")
        Dt.pick(a, doc)
        Ui.waitFor { a.getString(R.string.export_ok) in Ui.texts(a) }

        Dt.clearTables()
        runBlocking {
            settings.setTConfig(TConfig()); settings.setAutoCalibrate(false); settings.setLanguage("fr")
            settings.setAlertThresholds(Alerts.Thresholds()); settings.setTroughTarget(null)
        }
        val alarms = shadowOf(a.getSystemService(AlarmManager::class.java))
        // No alarm is scheduled before the import, so any alarm found afterwards comes from
        // restoring the reminder.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        Ui.click(a, a.getString(R.string.import_json))
        Dt.pick(a, doc)
        Ui.waitFor { a.getString(R.string.settings_import_confirm_title) in Ui.texts(a) }
        Ui.click(a, a.getString(R.string.settings_import))
        // import_ok is expected with counts of one each, matching the seeded treatment, dose and
        // lab.
        Ui.waitFor { a.getString(R.string.import_ok, 1, 1, 1) in Ui.texts(a) }
        assertEquals(before, Dt.snapshot())
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // Alarms are set again for the restored reminder.
        assertTrue(alarms.scheduledAlarms.isNotEmpty())
    }

    @Test
    fun aFileThatIsNotABackupIsRefusedAndChangesNothing() {
        seed()
        val before = Dt.snapshot()
        val message = mutableStateOf<String?>(null)
        Dt.onIo { importBackup(repo, """{"version":2,"doseLogs":[]}""", Dt.app.container, Dt.app, message) }
        assertEquals(Dt.app.getString(R.string.import_fail), message.value)
        assertEquals(before, Dt.snapshot())
    }
}
