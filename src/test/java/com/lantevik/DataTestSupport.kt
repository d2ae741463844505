/*
 * Shared helpers that reach the app's container through the Robolectric application, open Settings
 * as a user would, and act on Compose semantics nodes found by their labels. A card lookup starts
 * at the node labelled with the title and climbs to the nearest traversal-group ancestor, so
 * clicks, toggles and typing stay inside that card. Every action runs the node's semantics action
 * and then idles the UI, so its effects are visible to the next check.
 */
package com.lantevik

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.lantevik.Ui.label
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Data-layer helpers: the app's container, Settings opened as a user does, cards, pickers. */
object Dt {
    val app get() = RuntimeEnvironment.getApplication() as LanteVikApp
    val repo get() = app.container.repository
    val settings get() = app.container.settings

    fun clearTables() = runBlocking { repo.deleteAllDoseLogs(); repo.deleteAllLabResults(); repo.deleteAllTreatments() }

    /** Every row, and every setting a backup carries. */
    fun snapshot() = runBlocking {
        // Rows are sorted by id so the comparison does not depend on the order the repository
        // returns them in.
        listOf(repo.allTreatmentsOnce().sortedBy { it.id }, repo.allDoseLogsOnce().sortedBy { it.id },
            repo.allLabResultsOnce().sortedBy { it.id }, settings.tConfig.first(), settings.language.first(),
            settings.autoCalibrate.first(), settings.alertThresholds.first(), settings.troughTarget.first())
    }

    /** Runs [block] off the main thread while the main looper idles (the app's code posts to Main). */
    fun <T> onIo(block: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.IO).async { block() }
        Ui.waitFor { d.isCompleted }
        // await is reached only after the job has completed, so it returns at once and rethrows
        // any exception from block.
        return runBlocking { d.await() }
    }

    /** MainActivity (changelog already seen) → Home's settings icon → Settings. */
    fun openSettings(): Activity {
        // Marking the current version as seen keeps the changelog dialog from covering Home.
        runBlocking { settings.setChangelogSeenVersion(BuildConfig.VERSION_NAME) }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.idle()
        Ui.click(a, a.getString(R.string.settings))
        // The log card title serves as the sign that Settings has rendered.
        Ui.waitFor { a.getString(R.string.logs_section) in Ui.texts(a) }
        return a
    }

    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tree(it) }

    /** The nodes of the settings card titled [title]. */
    fun card(a: Activity, title: String): List<SemanticsNode> {
        val t = Ui.nodes(a).firstOrNull { it.label() == title } ?: error("no card '$title' in ${Ui.texts(a)}")
        // Climbs from the title node to the first ancestor marked as a traversal group and returns
        // that node with all its descendants. It throws if no such ancestor exists.
        return tree(generateSequence(t) { it.parent }.first { it.config.getOrNull(SemanticsProperties.IsTraversalGroup) == true })
    }

    private fun act(n: SemanticsNode) {
        // A text node inside a button carries no click action, so the nearest ancestor that has
        // one is clicked.
        generateSequence(n) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        Ui.idle()
    }

    fun clickIn(a: Activity, title: String, label: String) = act(card(a, title).first { it.label() == label })

    /** Flips the switch of the card titled [title]. */
    fun toggleIn(a: Activity, title: String) = act(card(a, title).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null })

    fun typeIn(a: Activity, title: String, field: String, value: String) {
        // Takes the first editable node whose own subtree holds the field label, since the label
        // text sits inside the text field.
        card(a, title).first { n -> n.config.getOrNull(SemanticsActions.SetText) != null && tree(n).any { it.label() == field } }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        Ui.idle()
    }

    /** Answers the document picker the screen opened last, as if the user chose [uri]. */
    fun pick(a: Activity, uri: Uri) {
        val sa = shadowOf(a)
        // Drains every recorded start-for-result request and keeps the last one whose action
        // contains DOCUMENT, so earlier pickers and other launches are skipped. Finding none
        // throws.
        val req = generateSequence { sa.nextStartedActivityForResult }.last { "DOCUMENT" in it.intent.action.orEmpty() }
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        Ui.idle()
    }
}
