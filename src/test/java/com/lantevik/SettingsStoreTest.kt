/*
 * Checks the form in which each AppSettings value reads back: first on an emptied DataStore, then
 * after values are set and cleared again, with the keep count clamped at both ends. read()
 * collects the current value of twelve settings flows into one list in a fixed order. The
 * assertions rely on that order and pick entries by position.
 */
package com.lantevik

import androidx.datastore.preferences.core.edit
import com.lantevik.Dt.settings
import com.lantevik.pk.Alerts
import com.lantevik.pk.TConfig
import com.lantevik.settings.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issues 3 §6 and 7 §4: settings read through AppSettings, each in one form. */
@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    /**
     * The positions used below are: 4 alertThresholds, 5 alertNotifiedState, 6 chartTimezone, 8
     * autoBackupTreeUri, 10 autoBackupLastRun, 11 troughTarget.
     */
    private fun read() = runBlocking {
        listOf(settings.tConfig.first(), settings.language.first(), settings.autoCalibrate.first(),
            settings.changelogSeenVersion.first(), settings.alertThresholds.first(), settings.alertNotifiedState.first(),
            settings.chartTimezone.first(), settings.autoBackupEnabled.first(), settings.autoBackupTreeUri.first(),
            settings.autoBackupKeep.first(), settings.autoBackupLastRun.first(), settings.troughTarget.first())
    }

    @Test
    fun unsetValuesReadInOneForm() = runBlocking {
        // Clearing the DataStore itself, rather than calling the setters, reproduces the state of
        // a fresh install for the defaults check.
        Dt.app.dataStore.edit { it.clear() }
        // A fresh install: null where nothing is stored, "system" for the language, keep 7.
        assertEquals(listOf(TConfig(), "system", false, null, Alerts.Thresholds(), "", null, false, null, 7, "" to 0L, null), read())

        // Real values are stored first, so the nulls asserted below come from clearing them and
        // not from their never having been set.
        settings.setChartTimezone("Europe/Paris"); settings.setAutoBackupTreeUri("content://docs/tree/x")
        settings.setTroughTarget(100.0 to 200.0)
        // Cleared values read back as unset; the keep count is clamped; a failed run reads "error".
        settings.setChartTimezone(null); settings.setAutoBackupTreeUri(null); settings.setTroughTarget(null)
        settings.setAlertThresholds(Alerts.Thresholds(e2High = 250.0)); settings.setAlertNotifiedState("")
        // The last-run setting reads back as a pair of a status text and the Long passed in, so
        // false with 100 becomes "error" to 100.
        settings.setAutoBackupLastRun(false, 100)
        assertEquals(listOf(null, null, null, Alerts.Thresholds(e2High = 250.0), "", "error" to 100L),
            read().let { listOf(it[6], it[8], it[11], it[4], it[5], it[10]) })
        // The keep count is held to 1..30: 0 reads back as 1 and 99 as 30.
        settings.setAutoBackupKeep(0); assertEquals(1, settings.autoBackupKeep.first())
        settings.setAutoBackupKeep(99); assertEquals(30, settings.autoBackupKeep.first())
    }
}
