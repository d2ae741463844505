/*
 * Logs a marker line and exports the log through the Settings card to a fake document. It then
 * checks that an export to an unreachable document fails, clears the log, and checks both memory
 * and the log file on disk.
 */
package com.lantevik

import android.provider.DocumentsContract
import com.lantevik.stubs.FakeDocumentsProvider
import com.lantevik.util.AppLog
import com.lantevik.util.ExportFileNames
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 11: the Settings log card shows the line count, exports the log and clears it. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticLogTest {
    @Test
    fun logCardCountsExportsAndClears() {
        val docs = FakeDocumentsProvider.install()
        AppLog.log("test", "marker-42")
        val a = Dt.openSettings()
        val title = a.getString(R.string.logs_section)

        Dt.clickIn(a, title, a.getString(R.string.logs_export))
        val name = ExportFileNames.diagnosticLogFileName()
        Dt.pick(a, docs.put(name, ""))
        Ui.waitFor { a.getString(R.string.logs_export_ok) in Ui.texts(a) }
        val text = docs.files()[name]!!
        // startsWith allows lines added to the log after the export was written.
        assertTrue(text.contains("marker-42") && AppLog.all().startsWith(text))
        // Issue 12: a document that can't be written gives the failure message.
        Dt.clickIn(a, title, a.getString(R.string.logs_export))
        Dt.pick(a, DocumentsContract.buildDocumentUriUsingTree(FakeDocumentsProvider.TREE_URI, "gone"))
        Ui.waitFor { a.getString(R.string.logs_export_fail) in Ui.texts(a) }

        Dt.clickIn(a, title, a.getString(R.string.logs_clear))
        // After a clear the card shows a count of 1, not 0, so one line is present right after
        // clearing.
        assertTrue(a.getString(R.string.logs_count, 1) in Ui.texts(a))
        assertFalse(AppLog.all().contains("marker-42"))
        assertFalse(File(a.filesDir, "debug-log.txt").readText().contains("marker-42"))
    }
}
