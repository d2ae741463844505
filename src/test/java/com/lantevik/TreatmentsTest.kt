/*
 * Exercises the treatments screen end to end through Compose semantics and checks each result
 * against the repository's rows. It covers adding from a preset and by hand, editing, deleting
 * after a confirmation, and refusing invalid forms. openTreatments marks the changelog as seen and
 * empties the dose logs and treatments before launching, so no dialog hides the screen and row
 * counts start at zero. The add label showing on screen is taken as the sign that the list, not
 * the form, is displayed.
 */
package com.lantevik

import com.lantevik.Ui.click
import com.lantevik.Ui.texts
import com.lantevik.Ui.type
import com.lantevik.data.model.AdministrationRoute
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TreatmentsTest {
    private val app get() = RuntimeEnvironment.getApplication() as LanteVikApp
    private val repo get() = app.container.repository
    /**
     * This reads the table directly rather than the screen, so the assertions see what was
     * actually saved.
     */
    private fun rows() = runBlocking { repo.allTreatmentsOnce() }
    /**
     * This literal label is matched exactly against the screen texts. It reappears whenever a save
     * or a delete returns to the list.
     */
    private val add = "Hinzufügen"

    private fun openTreatments(): MainActivity {
        runBlocking {
            app.container.settings.setChangelogSeenVersion(BuildConfig.VERSION_NAME)
            // Emptying both tables lets the size checks below count only the rows created in this
            // test.
            repo.deleteAllDoseLogs(); repo.deleteAllTreatments()
        }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.idle()
        click(a, a.getString(R.string.nav_treatments))
        Ui.waitFor { add in texts(a) }
        return a
    }

    /**
     * Pass thenListed as false when the save should be refused: it then returns without waiting
     * for the list, which would never come back.
     */
    private fun MainActivity.save(thenListed: Boolean = true) {
        click(this, getString(R.string.save))
        if (thenListed) Ui.waitFor { add in texts(this) }
    }

    @Test
    fun presetAndManualTreatmentsAreSavedListedEditedDeleted() {
        val a = openTreatments()
        // From a preset: the preset fills every field.
        val preset = a.getString(R.string.preset_ev_ese)
        click(a, add)
        click(a, a.getString(R.string.select_preset))
        click(a, preset)
        a.save()
        // By hand, inactive (newest, so listed first by the database), a comma as the decimal point.
        click(a, add)
        type(a, a.getString(R.string.treatment_name), "Manual")
        type(a, a.getString(R.string.dose_amount), "2,5")
        // One click turns the active flag off, as the isActive check below confirms.
        click(a, a.getString(R.string.active))
        a.save()
        Ui.waitFor { texts(a).containsAll(listOf(preset, "Manual")) }
        val manual = rows().single { it.name == "Manual" }
        assertEquals(2.5, manual.doseAmount, 0.0)
        assertEquals(false, manual.isActive)
        // The notes are set straight in the repository, so the edit below can show that a field
        // the form lacks survives an update.
        runBlocking { repo.updateTreatment(manual.copy(notes = "kept")) } // notes, which the form does not show
        with(rows().single { it.name == preset }) {
            assertEquals(listOf("EV", "ESE", 4.0, "mg", 46f, 100f, true),
                listOf(esterType, pkModel, doseAmount, doseUnit, absorptionHours, eliminationHalfLifeHours, isActive))
            assertEquals(AdministrationRoute.INJECTION_IM, route)
        }
        // Listed active first; the inactive one under its header.
        val t = texts(a)
        assertTrue(t.indexOf(preset) < t.indexOf("Manual"))
        // The inactive header is matched in upper case, which is the form in which the list's
        // texts contain it.
        assertTrue(a.getString(R.string.inactive).uppercase() in t)

        // Edit: the form is filled from the row, the row is updated, not duplicated.
        click(a, "Manual")
        // The amount typed as 2,5 now shows as 2.5, which shows the form is filled from the stored
        // number and not from the earlier input.
        Ui.waitFor { "2.5" in texts(a) && a.getString(R.string.edit_treatment) in texts(a) }
        type(a, a.getString(R.string.treatment_name), "Edited")
        click(a, a.getString(R.string.active))
        a.save()
        Ui.waitFor { rows().any { it.name == "Edited" } }
        // The whole row is compared by its id: only the name and the active flag change, notes
        // survive, and no second Edited row appears.
        assertEquals(manual.copy(name = "Edited", isActive = true, notes = "kept"), rows().single { it.id == manual.id })
        assertEquals(2, rows().size)

        // Delete after confirmation (the list shows again once the flow emits).
        Ui.waitFor { preset in texts(a) }
        click(a, preset)
        Ui.waitFor { a.getString(R.string.delete) in texts(a) }
        click(a, a.getString(R.string.delete))
        // The first Delete only opens the confirmation. The second press, on the same label,
        // confirms it.
        assertTrue(a.getString(R.string.confirm_delete_treatment) in texts(a))
        click(a, a.getString(R.string.delete))
        Ui.waitFor { add in texts(a) }
        Ui.waitFor { rows().map { it.name } == listOf("Edited") }
    }

    @Test
    fun formRefusesEmptyNameOrNonNumberFields() {
        val a = openTreatments()
        click(a, add)
        // The first refused case: a dose with no name.
        type(a, a.getString(R.string.dose_amount), "3")
        a.save(thenListed = false)
        type(a, a.getString(R.string.treatment_name), "Named")
        type(a, a.getString(R.string.dose_amount), "three")
        a.save(thenListed = false)
        type(a, a.getString(R.string.dose_amount), "3")
        type(a, a.getString(R.string.pk_halflife), "vingt")
        a.save(thenListed = false)
        // Extra idling lets any save that had been accepted reach the database before the row
        // count is read.
        Ui.idle(20)
        assertTrue(a.getString(R.string.add_treatment) in texts(a))
        assertEquals(0, rows().size)
        // The same form with numbers saves.
        type(a, a.getString(R.string.pk_halflife), "20")
        a.save()
        assertEquals(listOf("Named"), rows().map { it.name })
    }
}
