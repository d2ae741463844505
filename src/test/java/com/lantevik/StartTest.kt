/*
 * Launches MainActivity on a fixed 411 by 891 dp screen with native graphics, dismisses the
 * changelog dialog with its OK button, and checks that the app name and the Home tab label are
 * showing. It then draws the window into a PNG at target/home.png. The texts are printed before
 * and after the dismissal, and the image size afterwards, so the command's output shows what
 * appeared.
 */
package com.lantevik

import android.graphics.Bitmap
import android.graphics.Canvas
import com.lantevik.Ui.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start command: launches the app on Home, prints its texts and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @Test
    fun startsOnHome() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ok = activity.getString(R.string.ok)
        // The OK label is waited for because the changelog shows at launch, and Home's texts are
        // only read after that dialog is dismissed.
        Ui.waitFor { ok in texts(activity) }
        println("CHANGELOG: ${texts(activity)}")
        Ui.click(activity, ok)
        val home = texts(activity)
        println("HOME: $home")
        assertTrue(home.containsAll(listOf(activity.getString(R.string.app_name), activity.getString(R.string.nav_home))))
        val decor = activity.window.decorView
        // The bitmap takes its size from the laid-out decor view, and native graphics mode lets
        // the draw call below actually render pixels into it.
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        // The path is relative to the working directory, so the image lands under wherever the
        // test runs from.
        File("target").mkdirs()
        File("target/home.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT target/home.png ${decor.width}x${decor.height}")
    }
}
