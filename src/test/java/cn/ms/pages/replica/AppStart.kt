package cn.ms.pages.replica

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.ms.pages.replica.pages.DebugLauncher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The README's start command (not a test: its name does not end in Test):
 *   mvn -q test -Dtest=AppStart [-Dpage=<SimpleName> [-DbookId=N]]
 * Starts the app as Android does (ReplicaApp, then the launcher Intent, or DebugLauncher's Intent
 * with -Dpage), prints the texts its window shows and writes the window to target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ReplicaApp::class, qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val page = System.getProperty("page").orEmpty()
        val activity: Activity = if (page.isEmpty()) {
            Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup().get()
        } else {
            val intent = Intent(app(), DebugLauncher::class.java).putExtra(DebugLauncher.EXTRA_PAGE, page)
            System.getProperty("bookId")?.let { intent.putExtra(DebugLauncher.EXTRA_BOOK_ID, it.toLong()) }
            val launcher = Robolectric.buildActivity(DebugLauncher::class.java, intent).setup().get()
            val next = shadowOf(launcher).nextStartedActivity
            if (next == null) {
                println("DebugLauncher: ${ShadowToast.getTextOfLatestToast()}")
                return
            }
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<out Activity>
            Robolectric.buildActivity(cls, next).setup().get()
        }
        settle(3000)
        println("== ${activity.javaClass.simpleName}: texts shown ==")
        shownTexts(activity.window.decorView).forEach { println(it) }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d ->
            println("== dialog ==")
            shownTexts(d.window!!.decorView).forEach { println(it) }
        }
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val png = File(System.getProperty("build.dir") ?: "target", "app-start.png")
        png.parentFile?.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== window ${decor.width}x${decor.height} written to $png ==")
    }
}

internal fun app(): ReplicaApp = ApplicationProvider.getApplicationContext()

/** The Intent the home screen sends: the manifest's MAIN/LAUNCHER activity of this package. */
internal fun launcherIntent(): Intent = app().packageManager.getLaunchIntentForPackage(app().packageName)!!

/** Runs the main looper while the pages load their data on worker threads. */
internal fun settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Runs the main looper until [probe] gives a value (at most 20 s). */
internal fun <T : Any> waitFor(probe: () -> T?): T {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        probe()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Texts of the TextViews that are shown (visible up to the root), in tree order. */
internal fun shownTexts(v: View): List<String> = when {
    !v.isShown -> emptyList()
    v is ViewGroup -> (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
    v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
    else -> emptyList()
}
