/*
 * Tests the chart screen on a large canvas with real drawing: range chips, a pinch with the
 * forecast shown, and a slow pinch. chart seeds a weekly EV treatment with three doses and waits
 * for the ESE legend, which confirms the curve card is on screen. Visual changes are found by
 * drawing the decor view into a bitmap and comparing the card's pixels before and after an action.
 * pinch builds raw two-finger MotionEvents and sends them to the Compose root view, idling after
 * each one. The zoom state is then read from the Selected property of the 24 h chip.
 */
package com.lantevik.screens

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.lantevik.R
import com.lantevik.Ui
import com.lantevik.Ui.label
import com.lantevik.Ui.texts
import com.lantevik.data.model.DoseLog
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes drawing produce real pixels for cardPixels, and the 1000dp square
 * screen gives the card room for the gestures.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1000dp-h1000dp")
class ChartTest {
    /** Opens the chart of a weekly EV treatment with three doses, once its ESE curve is drawn. */
    private fun chart(): Activity {
        val a = open(R.string.nav_chart) {
            val id = insertTreatment(ev(7.0))
            // Doses 3, 10 and 17 days ago, one week apart.
            for (d in 3L..17L step 7) insertDoseLog(DoseLog(treatmentId = id, doseAmount = 5.0,
                timestamp = System.currentTimeMillis() - d * DAY))
        }
        Ui.waitFor { a.getString(R.string.legend_ese_e2) in texts(a) }
        return a
    }

    /** The chart card: the node holding the curve legend. */
    private fun Activity.card() = Ui.nodes(this).first { it.label() == getString(R.string.legend_ese_e2) }.parent!!

    /**
     * Finds a chip by its label and reads Selected from its parent node; the tests read false on
     * the 24 h chip as the window no longer matching that preset.
     */
    private fun Activity.selected(res: Int) = Ui.nodes(this).first { it.label() == getString(res) }
        .parent!!.config.getOrNull(SemanticsProperties.Selected)

    /**
     * Draws the whole window into a bitmap and copies only the card's rectangle, row by row, so
     * two snapshots can be compared with contentEquals.
     */
    private fun Activity.cardPixels(): IntArray {
        val d = window.decorView
        val bmp = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888)
        d.draw(Canvas(bmp))
        val r = card().boundsInRoot
        return IntArray(r.width.toInt() * r.height.toInt()).also {
            bmp.getPixels(it, 0, r.width.toInt(), r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
        }
    }

    @Test
    fun curvesAreDrawnAndRangeChipsChangeTheWindow() {
        val a = chart()
        assertFalse(a.getString(R.string.no_data) in texts(a))
        // Each preset redraws the curves over its own window (24 h → 7 days → 30 days).
        for (chip in listOf(R.string.range_7d, R.string.range_30d)) {
            val before = a.cardPixels()
            Ui.click(a, a.getString(chip))
            // Waits until the card's pixels differ from the snapshot taken before the click.
            Ui.waitFor { !a.cardPixels().contentEquals(before) }
            // The extra idle lets the redraw settle before the next snapshot is taken.
            Ui.idle(10)
        }
    }

    /** A pinch at the right edge with the forecast on keeps the window's end: no pan, so no "now" button. */
    @Test
    fun pinchWithForecastKeepsTheInstantUnderTheFingers() {
        val a = chart()
        Ui.click(a, a.getString(R.string.show_forecast))
        Ui.waitFor { a.getString(R.string.legend_forecast_dose) in texts(a) }
        // Fingers 80 px apart, centred 42 px left of the right edge, spread to 160 px: zoom 2 (24 h → 12 h)
        // about an instant ~1 h before the window's end. The end moves by under an hour, so no pan may
        // result (the old code turned the forecast extension into one).
        a.pinch(a.card().boundsInRoot.right - 42f, 40f, 80f)
        assertFalse("zoomed", a.selected(R.string.range_24h)!!)
        assertFalse(a.getString(R.string.jetzt) in texts(a))
    }

    /** A slow pinch whose every step is under an hour of range still widens the 24 h window (300 → 150 px apart). */
    @Test
    fun slowPinchWidensTheRange() {
        val a = chart()
        // 76 half-distances from 150 down to 75 px, one pixel per step, so the fingers close from
        // 300 to 150 px apart in small moves.
        a.pinch(a.card().boundsInRoot.center.x, *FloatArray(76) { 150f - it })
        assertFalse("zoomed out", a.selected(R.string.range_24h)!!)
    }

    /** Two fingers about [c] on the card, [halves] apart from it: down at the first, moved through the rest, up. */
    private fun Activity.pinch(c: Float, vararg halves: Float) {
        val y = card().boundsInRoot.top + 40f
        // Events go straight to the Compose root view found under the decor view.
        val v = compose(window.decorView)!!
        // The whole gesture shares one down time t, while each event is stamped with the current
        // uptime.
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, h: Float, n: Int = 2) {
            // Pointer 0 lies [h] left of [c] and pointer 1 lies [h] right of it; with n = 1 only
            // pointer 0 is sent.
            val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(n) { i -> MotionEvent.PointerCoords().apply { x = if (i == 0) c - h else c + h; this.y = y; pressure = 1f; size = 1f } }
            v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, n, props, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
            Ui.idle(1)
        }
        // Pointer index 1 shifted into the action's index bits, which marks the second finger as
        // the one going down or up.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        // The order is first finger down, second down, the moves, second up, first up; the
        // single-pointer events at each end carry only pointer 0.
        send(MotionEvent.ACTION_DOWN, halves.first(), 1)
        send(MotionEvent.ACTION_POINTER_DOWN or second, halves.first())
        halves.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_POINTER_UP or second, halves.last())
        send(MotionEvent.ACTION_UP, halves.last(), 1)
        Ui.idle()
    }

    /**
     * Depth-first search for the first view that implements ViewRootForTest.
     */
    private fun compose(v: View): View? = if (v is ViewRootForTest) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
}
