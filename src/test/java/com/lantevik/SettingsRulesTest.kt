/*
 * Drives the settings screen's alert-threshold and trough-target cards by typing into their
 * fields, and checks two things. Inverted, half-filled or unreadable ranges show an error text and
 * leave the stored values as they were. Coherent ranges reach the settings store. Both stored
 * values are reset first, so the later comparison with the defaults and null can only pass if no
 * refused input was saved. The local helpers find each field by its label inside its card and then
 * press that card's own save button.
 */
package com.lantevik

import com.lantevik.Dt.settings
import com.lantevik.pk.Alerts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8's rules: the alert-threshold and trough-target cards refuse inverted or unreadable ranges. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @Test
    fun thresholdsAndTroughTargetRefuseInvertedRanges() {
        // The store is reset here, before the screen opens, so the screen starts from the default
        // thresholds and no trough target.
        runBlocking { settings.setAlertThresholds(Alerts.Thresholds()); settings.setTroughTarget(null) }
        val a = Dt.openSettings()
        val alerts = a.getString(R.string.alert_section)
        val trough = a.getString(R.string.trough_target_section)
        // The four values go to the fields in the order E2 high, E2 low, T high, T low, so v must
        // hold four entries and v[i] lands in the i-th field.
        fun saveAlerts(vararg v: String) {
            listOf(R.string.alert_e2_high, R.string.alert_e2_low, R.string.alert_t_high, R.string.alert_t_low)
                .forEachIndexed { i, f -> Dt.typeIn(a, alerts, a.getString(f), v[i]) }
            Dt.clickIn(a, alerts, a.getString(R.string.save_thresholds))
        }
        // With error set to null, nothing is asserted, which is how the coherent save below reuses
        // this helper.
        fun saveTrough(low: String, high: String, error: Int?) {
            Dt.typeIn(a, trough, a.getString(R.string.trough_target_low), low)
            Dt.typeIn(a, trough, a.getString(R.string.trough_target_high), high)
            Dt.clickIn(a, trough, a.getString(R.string.save))
            if (error != null) assertTrue(low + high, a.getString(error) in Ui.texts(a))
        }

        // Three refused sets: an E2 high of 100 under a low of 200, a T high of 1 under a low of
        // 2, and a non-number in the first field.
        for (v in listOf(listOf("100", "200", "", ""), listOf("", "", "1", "2"), listOf("abc", "", "", ""))) {
            saveAlerts(*v.toTypedArray())
            assertTrue(v.toString(), a.getString(R.string.alert_invalid) in Ui.texts(a))
        }
        // A single filled bound gives the incomplete message. Equal bounds of 100 and 100 count as
        // inverted, the same as 200 over 100.
        saveTrough("", "100", R.string.trough_target_incomplete)
        saveTrough("200", "100", R.string.trough_target_invalid)
        saveTrough("100", "100", R.string.trough_target_invalid)
        // A short real sleep plus looper idling lets any pending write finish, so the store read
        // below reflects every click above.
        Thread.sleep(300); Ui.idle()
        assertEquals(Alerts.Thresholds() to null, runBlocking { settings.alertThresholds.first() to settings.troughTarget.first() })

        // Coherent ranges are saved, a comma read as a decimal point, a blank field as no threshold.
        saveAlerts("300", "100,5", "", "0.2")
        saveTrough("50,5", "150", null)
        // The Thresholds arguments follow the field order, so 100,5 reads back as an E2 low of
        // 100.5 and the blank T high reads back as null.
        Ui.waitFor { runBlocking { settings.alertThresholds.first() == Alerts.Thresholds(300.0, 100.5, null, 0.2) } }
        Ui.waitFor { runBlocking { settings.troughTarget.first() == (50.5 to 150.0) } }
        assertTrue(a.getString(R.string.alert_invalid) !in Ui.texts(a))
    }
}
