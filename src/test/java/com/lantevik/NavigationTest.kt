/*
 * Opens MainActivity after storing a seen changelog version and steps through the screens. With
 * the current version seen, the first test visits every tab and comes back, and the changelog must
 * never appear. With an older version seen, the second test expects the changelog, stores the
 * current version on OK, and then a fresh activity must show Home without it.
 */
package com.lantevik

import com.lantevik.Ui.click
import com.lantevik.Ui.texts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val settings get() = (RuntimeEnvironment.getApplication() as LanteVikApp).container.settings

    private fun start(seen: String): MainActivity {
        runBlocking { settings.setChangelogSeenVersion(seen) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Ui.idle() }
    }

    /**
     * Waits until the given string appears, so each click is checked by a text that belongs to its
     * destination.
     */
    private fun MainActivity.shows(id: Int) = Ui.waitFor { getString(id) in texts(this) }

    @Test
    fun startsOnHomeAndOpensEachScreen() {
        val a = start(BuildConfig.VERSION_NAME)
        a.shows(R.string.current_level)
        click(a, a.getString(R.string.nav_doses)); a.shows(R.string.log_dose_fab)
        click(a, a.getString(R.string.nav_labs)); a.shows(R.string.add_lab)
        click(a, a.getString(R.string.nav_chart)); a.shows(R.string.range_24h)
        click(a, a.getString(R.string.nav_treatments))
        click(a, "Hinzufügen"); a.shows(R.string.add_treatment)
        click(a, a.getString(R.string.back)); Ui.waitFor { "Hinzufügen" in texts(a) }
        click(a, a.getString(R.string.nav_home))
        click(a, a.getString(R.string.settings)); a.shows(R.string.export_json)
        click(a, a.getString(R.string.back)); a.shows(R.string.current_level)
        assertFalse(a.getString(R.string.changelog_title) in texts(a))
    }

    @Test
    fun newVersionShowsChangelogOnceAndStoresIt() {
        val a = start("1.12.0")
        a.shows(R.string.changelog_title)
        assertTrue(texts(a).any { "1.13.0" in it })
        click(a, a.getString(R.string.ok))
        Ui.waitFor { runBlocking { settings.changelogSeenVersion.first() } == BuildConfig.VERSION_NAME }
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        again.shows(R.string.current_level)
        // Extra idling gives a late changelog dialog time to appear before the count is checked.
        Ui.idle(10)
        assertEquals(0, texts(again).count { it == again.getString(R.string.changelog_title) })
    }
}
