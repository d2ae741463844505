package com.lantevik

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Reaches Compose through the views' semantics (no ui-test library here). */
object Ui {
    fun idle(times: Int = 5) = repeat(times) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /** Idles until [cond] holds, letting background work (Room, DataStore) finish. */
    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(1); Thread.sleep(20)
        }
    }

    private fun roots(v: View): List<ViewRootForTest> = (if (v is ViewRootForTest) listOf(v) else emptyList()) +
        (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())

    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tree(it) }

    /** Every node of the activity and of the dialog on top, if one shows. */
    fun nodes(a: Activity): List<SemanticsNode> {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val views = listOfNotNull(dialog?.window?.decorView, a.window.decorView)
        return views.flatMap { roots(it) }.flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    fun SemanticsNode.label(): String? =
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            ?: config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()

    fun texts(a: Activity): List<String> = nodes(a).mapNotNull { it.label() }

    /** Clicks the first node labelled [label] that has a click action, or whose ancestor has one. */
    fun click(a: Activity, label: String) {
        val n = nodes(a).firstOrNull { it.label() == label } ?: error("no node '$label' in ${texts(a)}")
        var c: SemanticsNode? = n
        while (c != null && c.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
        checkNotNull(c) { "'$label' is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(a: Activity, label: String, value: String) {
        val field = nodes(a).firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null &&
                (n.label() == label || n.children.any { it.label() == label } ||
                    tree(n).any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true })
        } ?: error("no field '$label' in ${texts(a)}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
