/*
 * Launches the app against the stub backend under Robolectric, waits for Compose to settle, then
 * draws the window's root view into a bitmap and writes it as a PNG.
 */
package rs.lorrero.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (README: `mvn -B test -Dtest=BuboStart`): the stub backend,
 * the Local backend pointed at it, MainActivity launched and a screenshot saved to target/start.png.
 * The test run leaves this class out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BuboStart {
    /**
     * An empty rule launches no activity itself. ActivityScenario starts MainActivity, and the
     * rule only waits for Compose to go idle.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        BuboTestBackend.launchApp().onActivity { activity ->
            rule.waitForIdle()
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, which is why waitForIdle comes
            // first: createBitmap rejects a zero width or height.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // use closes the stream even if compress fails. The path is relative to the working
            // directory, and PNG ignores the quality of 100 because it is lossless.
            FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
