/*
 * Checks automatic backups both through the Settings card and by running AutoBackupWorker directly
 * through WorkManager, with a FakeDocumentsProvider folder as the target. Each test starts from
 * one estradiol treatment, backups disabled, no folder and a cleared last-run record. Outcomes are
 * read from the settings store's last-run pair and from the names in the fake folder that parse as
 * auto-backup timestamps.
 */
package com.lantevik

import android.app.Activity
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lantevik.Dt.settings
import com.lantevik.Ui.label
import com.lantevik.data.backup.AutoBackupWorker
import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import com.lantevik.stubs.FakeDocumentsProvider
import com.lantevik.util.ExportFileNames
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalDateTime
import java.util.Date
import java.util.Locale

/** Job 10: pick a folder, enable, keep count; the worker writes a dated file and prunes the oldest. */
@RunWith(RobolectricTestRunner::class)
class AutoBackupTest {
    private val wm get() = WorkManager.getInstance(Dt.app)
    /**
     * lastRun is a pair. first is the status text ("ok" or "error" here) and second is the run
     * time in epoch milliseconds, which the card must show as day/month/year hour:minute.
     */
    private val lastRun get() = runBlocking { settings.autoBackupLastRun.first() }
    private fun shown(a: Activity, card: String, text: String) = Dt.card(a, card).any { it.label()?.contains(text) == true }
    /**
     * Only names that parse as auto-backup timestamps are counted, so unrelated files such as
     * notes.txt stay out of the kept-file tally.
     */
    private fun autoNames(docs: FakeDocumentsProvider) = docs.files().keys.filter { ExportFileNames.parseAutoBackupTimestamp(it) != null }

    @Before fun setUp() = runBlocking {
        // The daily run the app schedules at start would race with these runs.
        wm.cancelUniqueWork("auto_backup_daily").result.get()
        Dt.clearTables()
        Dt.repo.insertTreatment(Treatment(name = "EV", type = TreatmentType.ESTRADIOL, route = AdministrationRoute.INJECTION_IM,
            doseAmount = 5.0, doseUnit = "mg"))
        settings.setAutoBackupEnabled(false); settings.setAutoBackupTreeUri(null); settings.setAutoBackupLastRun(false, 0)
    }

    // Later tests' daily runs would otherwise write to a folder that is gone.
    @After fun tearDown() = runBlocking { settings.setAutoBackupEnabled(false); settings.setAutoBackupTreeUri(null) }

    @Test
    fun choosingAFolderToEnableRunsABackupThereAtOnce() {
        val docs = FakeDocumentsProvider.install()
        val a = Dt.openSettings()
        val title = a.getString(R.string.autobackup_section)
        assertTrue(shown(a, title, a.getString(R.string.autobackup_no_folder)))
        Dt.toggleIn(a, title)
        Dt.pick(a, FakeDocumentsProvider.TREE_URI)
        // Picking the folder is what enables the backup and starts it. The test waits for the ok
        // status rather than for a fixed delay.
        Ui.waitFor { lastRun.first == "ok" }
        assertEquals(FakeDocumentsProvider.TREE_URI.toString(), runBlocking { settings.autoBackupTreeUri.first() })
        assertTrue(a.contentResolver.persistedUriPermissions.any { it.uri == FakeDocumentsProvider.TREE_URI && it.isWritePermission })
        val (name, json) = docs.files().entries.single()
        val at = ExportFileNames.parseAutoBackupTimestamp(name)!!
        // The file name carries the run time. A two-minute window allows for the gap between the
        // worker's clock reading and the test's.
        assertTrue(Duration.between(at, LocalDateTime.now()).abs() < Duration.ofMinutes(2))
        assertTrue(json.contains("\"name\":\"EV\""))
        val at2 = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(lastRun.second))
        Ui.waitFor { shown(a, title, a.getString(R.string.autobackup_last_ok, at2)) }
    }

    private fun runWorker() {
        val req = OneTimeWorkRequestBuilder<AutoBackupWorker>().build()
        wm.enqueue(req).result.get()
        // Waits for any finished state, then requires SUCCEEDED. The unreachable-folder run below
        // also passes here, so a failed backup shows only in lastRun.
        Ui.waitFor { wm.getWorkInfoById(req.id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(req.id).get()!!.state)
    }

    @Test
    fun workerKeepsOnlyTheNewestFilesAndRecordsEachOutcome() {
        val docs = FakeDocumentsProvider.install()
        // Three old auto-backup files are added in shuffled order, plus one unrelated file. With
        // keep set to 2, the worker must prune by timestamp, not by insertion order, and must
        // leave notes.txt alone.
        listOf("20240103-0900", "20240101-0900", "20240102-0900").forEach { docs.put("lantevik-auto-$it.json", "{}") }
        docs.put("notes.txt", "mine")
        runBlocking { settings.setAutoBackupTreeUri(FakeDocumentsProvider.TREE_URI.toString()); settings.setAutoBackupKeep(2) }

        // Disabled: nothing is written and the last run stays as it was.
        runWorker()
        assertEquals(4, docs.files().size); assertEquals("error" to 0L, lastRun)

        runBlocking { settings.setAutoBackupEnabled(true) }
        runWorker()
        val names = autoNames(docs)
        // After the enabled run there are four auto files: three old ones and the new one. Keeping
        // 2 leaves the new file and the newest old one, so that old name must survive.
        assertEquals(2, names.size)
        assertTrue("lantevik-auto-20240103-0900.json" in names)
        assertTrue("notes.txt" in docs.files())
        assertEquals("ok", lastRun.first)

        // A folder that can no longer be reached is recorded as a failed run.
        runBlocking { settings.setAutoBackupTreeUri("content://gone.documents/tree/root") }
        runWorker()
        assertEquals("error", lastRun.first)
        assertTrue(lastRun.second > 0)
    }
}
