/*
 * Test helpers that find and drive Compose UI through the semantics trees of the Compose roots in
 * the activity and in any shown dialogs, with Robolectric's main looper paused. nodes gathers
 * every node, label reads a node's visible text, and click and type act on a node by its label
 * through semantics actions, idling after each. Idling both advances the looper and runs Compose's
 * dispatcher by hand. waitFor repeats that idling, with real sleeps between rounds, until its
 * condition holds.
 */
package com.lantevik

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** Reaches Compose through the views' semantics (no ui-test library here). */
object Ui {
    /**
     * Each round runs Compose's frame callback and then advances the looper by 50 ms, so the
     * default five rounds move the clock by 250 ms.
     */
    fun idle(times: Int = 5) = repeat(times) { kick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /**
     * Robolectric drops the main looper's messages at the end of each test, and Compose's dispatcher
     * (one per JVM) then believes its dispatch is still posted and runs nothing again: run it here.
     */
    private fun kick() {
        // The callback is read from a private field by reflection, so this throws if
        // AndroidUiDispatcher has no field of that name or if it is not a
        // Choreographer.FrameCallback.
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val cb = d.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(d)
        (cb as Choreographer.FrameCallback).doFrame(System.nanoTime())
    }

    /**
     * Idles until [cond] holds, letting background work (Room, DataStore, the engine) finish. It counts
     * real time (100 ms a step), since Robolectric's clock only moves as the looper is idled.
     */
    fun waitFor(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        // With the default 20 000 ms this makes 200 attempts, each idling once and sleeping 100
        // ms. The final check throws if the condition still fails.
        repeat((timeoutMs / 100).toInt()) { if (cond()) return; idle(1); Thread.sleep(100) }
        check(cond()) { "timed out" }
    }

    /**
     * Searches the view hierarchy depth first for Compose roots, which may sit inside ordinary
     * view groups.
     */
    private fun roots(v: View): List<ViewRootForTest> = (if (v is ViewRootForTest) listOf(v) else emptyList()) +
        (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())

    /**
     * Flattens a node and its descendants in pre-order, each parent before its children.
     */
    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tree(it) }

    /** Every node of the showing dialogs, the newest first, then of the activity. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun nodes(a: Activity): List<SemanticsNode> {
        // Shown dialogs are reversed so the newest comes first. click then picks a dialog's node
        // over one with the same label underneath it.
        val dialogs: List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()
        val views = dialogs.mapNotNull { it.window?.decorView } + a.window.decorView
        // Robolectric draws nothing, so lazy lists compose new items only on this explicit layout pass.
        return views.flatMap { roots(it) }.onEach { it.measureAndLayoutForTest() }
            .flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Text is preferred, then editable text, then content description. Multi-part values are
     * joined with joinToString's default ", ".
     */
    fun SemanticsNode.label(): String? =
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            ?: config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()

    fun texts(a: Activity): List<String> = nodes(a).mapNotNull { it.label() }

    /** Clicks (or [long]-clicks) the first node labelled [label] that has that action, or whose ancestor has it. */
    fun click(a: Activity, label: String, long: Boolean = false) {
        val act = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        // Labels must match exactly. An empty match fails with the visible texts in the message.
        val ns = nodes(a).filter { it.label() == label }.ifEmpty { error("no node '$label' in ${texts(a)}") }
        val c = ns.firstNotNullOfOrNull { n ->
            generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(act) != null }
        }
        checkNotNull(c) { "'$label' is not clickable" }.config[act].action!!.invoke()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(a: Activity, label: String, value: String) {
        // A node matches if it accepts SetText and its own label, a child's label, or any
        // descendant's text equals the label. This covers a label drawn inside the field.
        val field = nodes(a).firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null &&
                (n.label() == label || n.children.any { it.label() == label } ||
                    tree(n).any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true })
        } ?: error("no field '$label' in ${texts(a)}")
        // SetText replaces the field's whole content, so earlier input is not kept.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
