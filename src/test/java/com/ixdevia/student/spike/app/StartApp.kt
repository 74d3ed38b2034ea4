package com.ixdevia.student.spike.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.StudentServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B test -Dtest=StartApp`): starts the app as its host does, AppActivity launched by
 * Robolectric with the local student server running and the server setting pointed at it, then saves a
 * screenshot of the first screen to target/start.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    /**
     * An empty rule hosts no content of its own; it attaches to whatever Compose content the
     * activity launched below sets up.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // These three steps run before the activity is launched, so the key store, the server and
        // its address are already in place when the app starts.
        AndroidKeyStoreStandIn.install()
        val server = StudentServer.start()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
        try {
            ActivityScenario.launch(AppActivity::class.java).use { scenario ->
                // The first screen is up once the shell has asked the start gate and shows a screen's texts.
                compose.waitUntil(20_000) { texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).isNotEmpty() }
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    // Compose's captureToImage waits for a frame callback Robolectric never sends, so the
                    // window is drawn straight into a bitmap (real Android graphics in NATIVE mode).
                    val view = activity.window.decorView
                    // The bitmap takes the decor view's laid-out size, so it covers the whole
                    // window rather than a single composable.
                    val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(shot))
                    val file = File("target/start.png").absoluteFile
                    file.parentFile.mkdirs()
                    file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screenshot: $file (${shot.width}x${shot.height})")
                }
                println("Texts on the first screen:")
                texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            }
        } finally {
            // This runs even when the wait above throws, so a failed start leaves no server
            // address set for the next test in the same JVM.
            System.clearProperty(StudentApi.URL_PROPERTY)
            server.stop()
        }
    }

    /**
     * Walks the tree depth-first, putting a node's own texts before its children's. The unmerged
     * tree keeps each child's text separate: a column holding "A" and a row of "B","C" yields [A,
     * B, C].
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
