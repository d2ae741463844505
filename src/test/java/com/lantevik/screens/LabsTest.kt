/*
 * Tests the labs screen: with a weekly EV regime logged, the next-draw advice appears, and an E2
 * and a T result entered together form one draw card. The draw is then edited through the choice
 * of which result to change and deleted with a long press and a confirmation. labs reads the
 * stored results, and shows matches a formatted resource text whatever its argument is.
 */
package com.lantevik.screens

import android.app.Activity
import com.lantevik.R
import com.lantevik.Ui
import com.lantevik.Ui.texts
import com.lantevik.data.model.DoseLog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class LabsTest {
    private fun labs() = runBlocking { repo.allLabResultsOnce() }

    /** A text made from [res] with one argument, whatever the argument. */
    private fun Activity.shows(res: Int): Boolean {
        // Formats [res] with a NUL placeholder and splits the text around it; the added empty
        // string fills post when the placeholder ends the text. Example: "Next: %s" gives pre
        // "Next: " and post "".
        val (pre, post) = getString(res, "\u0000").split("\u0000") + ""
        return texts(this).any { it.startsWith(pre) && it.endsWith(post) }
    }

    @Test
    fun e2AndTOfOneDrawShowAsOneCardThenAreEditedAndDeleted() {
        val a = open(R.string.nav_labs) {
            insertDoseLog(DoseLog(treatmentId = insertTreatment(ev(7.0)), doseAmount = 5.0,
                timestamp = System.currentTimeMillis() - 3 * DAY))
        }
        // The next blood draw is recommended for the weekly EV regime.
        Ui.waitFor { a.shows(R.string.labrec_when) }
        Ui.click(a, a.getString(R.string.add_lab))
        Ui.type(a, "E2", "120")
        Ui.type(a, "Testosterone", "0,5")
        Ui.click(a, "OK")
        // One card joins both results of the draw on one line; tapping it opens the choice of
        // result to edit.
        a.tap("E2 120 pg/mL  ·  T 0.5 ng/mL")
        val draw = labs()
        assertEquals(listOf("E2", "T"), draw.map { it.marker }.sorted())
        // Both results share one timestamp.
        assertEquals(1, draw.map { it.timestamp }.distinct().size)
        // A draw of two results asks which one to edit.
        Ui.click(a, "E2 · 120 pg/mL")
        Ui.type(a, "Value", "150")
        Ui.click(a, "OK")
        // Still one card: the edit keeps the draw's time.
        a.tap("E2 150 pg/mL  ·  T 0.5 ng/mL", long = true)
        assertTrue(a.getString(R.string.confirm_delete_blood_draw, "E2 150 · T 0.5") in texts(a))
        Ui.click(a, a.getString(R.string.delete))
        Ui.waitFor { labs().isEmpty() && a.getString(R.string.no_data) in texts(a) }
    }
}
