/*
 * Opens Settings and checks two things. Picking a language chip changes both AppCompat's
 * application locales and the stored language. Toggling the auto-calibration switch writes its
 * setting. Both settings are reset before the screen opens, and the application locales are
 * emptied after the test, so a French locale does not carry into later tests.
 */
package com.lantevik

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.os.LocaleListCompat
import com.lantevik.Dt.settings
import com.lantevik.Ui.label
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: Settings reached from Home; language chips and the auto-calibration switch. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After fun resetLocales() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    @Test
    fun languageChipAndAutoCalibrationSwitch() {
        runBlocking { settings.setLanguage("system"); settings.setAutoCalibrate(false) }
        val a = Dt.openSettings()
        // The selected state may sit on an ancestor of the node that carries the text, so the walk
        // climbs parents to the first node that has it. firstNotNullOf throws if none does.
        fun selected(label: String) = generateSequence(Ui.nodes(a).first { it.label() == label }) { it.parent }
            .firstNotNullOf { it.config.getOrNull(SemanticsProperties.Selected) }
        assertTrue(selected(a.getString(R.string.lang_follow_system)))

        Ui.click(a, "Français")
        // This is polled rather than asserted once, so both the locale tag and the chip's selected
        // state have time to settle after the click.
        Ui.waitFor { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "fr" && selected("Français") }
        assertEquals("fr", runBlocking { settings.language.first() })

        Dt.toggleIn(a, a.getString(R.string.auto_calibrate))
        Ui.waitFor { runBlocking { settings.autoCalibrate.first() } }
    }
}
