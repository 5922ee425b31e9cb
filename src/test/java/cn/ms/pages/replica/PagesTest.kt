/*
 * Checks every page in PageCatalog by starting it the way DebugLauncher does and comparing what it
 * shows with a fresh inflation of its layout. It then presses a few buttons to reach their
 * handlers. launch builds DebugLauncher with the page's simple name and asserts that it started
 * the page's class, so a name the launcher cannot resolve fails before any layout check. The
 * layout id is read through reflection from BaseActivity's getLayoutId. Once every page is up,
 * idle runs the main looper for about four seconds, so worker-thread binders have time to log any
 * ClassCastException under the PageContent tag.
 */
package cn.ms.pages.replica

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.ms.pages.replica.activity.BaseActivity
import cn.ms.pages.replica.pages.ActivityDengLu
import cn.ms.pages.replica.pages.ActivityLingPai
import cn.ms.pages.replica.pages.ActivityLingZanZhu
import cn.ms.pages.replica.pages.ActivityYaoQingMa
import cn.ms.pages.replica.pages.DebugLauncher
import cn.ms.pages.replica.pages.PageCatalog
import cn.ms.pages.replica.ui.settings.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Every page of the catalogue shows its layout; a page's buttons reach their handlers. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** Opens [cls] the way DebugLauncher does: by its simple name, through the Intent it starts. */
    private fun <T : Activity> launch(cls: Class<T>): T {
        val launcher = Robolectric.buildActivity(DebugLauncher::class.java,
            Intent(app, DebugLauncher::class.java)
                .putExtra(DebugLauncher.EXTRA_PAGE, cls.simpleName)
                .putExtra(DebugLauncher.EXTRA_NO_ANNOUNCE, true)).setup().get()
        // The Intent the launcher started is reused as-is, so the page sees the same extras it
        // would get on a device.
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(cls.name, next?.component?.className)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /**
     * Loops until ms of wall-clock time have passed. Each step advances the main looper by 50 ms
     * and then sleeps 20 ms of real time, so worker threads can post back between steps; idle(100)
     * gives about five steps.
     */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * getLayoutId is declared on BaseActivity, not on the page class, so the method is looked up
     * there and made accessible before it is called on the page.
     */
    private fun layoutOf(page: Activity): Int =
        BaseActivity::class.java.getDeclaredMethod("getLayoutId").apply { isAccessible = true }.invoke(page) as Int

    /** The Button of [page] labelled exactly [label]. */
    private fun button(page: Activity, label: String): Button =
        views(page.window.decorView).filterIsInstance<Button>().single { it.text.toString() == label }

    @Test
    fun everyCatalogPageStartsThroughDebugLauncherAndShowsItsLayout() {
        ShadowLog.clear()
        // All pages are launched before any is checked, so the later log scan covers binding for
        // every page.
        val pages = PageCatalog.all.map { launch(it.cls) }
        for (page in pages) {
            val name = page.javaClass.simpleName
            val layout = LayoutInflater.from(page).inflate(layoutOf(page), null)
            val shown = page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            // The content view's root must have the same class as the inflated layout's root; the
            // page's name is the message.
            assertEquals(name, layout.javaClass, shown.javaClass)
            // Each view of the layout that has an id is there, as the same class.
            for (v in views(layout).filter { it.id != View.NO_ID }) {
                val found = shown.findViewById<View>(v.id)
                // The message names the page and the view's resource entry, so a failure points at
                // the view that differs.
                assertEquals("$name ${app.resources.getResourceEntryName(v.id)}", v.javaClass, found?.javaClass)
            }
            // Each fixed label (a TextView without an id) is there.
            val texts = views(shown).filterIsInstance<TextView>().map { it.text.toString() }
            // Only blank-free labels without an id are compared, by text; their position on the
            // page is not checked.
            for (t in views(layout).filterIsInstance<TextView>().filter { it.id == View.NO_ID && it.text.isNotBlank() }) {
                assertTrue("$name: ${t.text}", t.text.toString() in texts)
            }
        }
        // The pages' contents bind on worker threads; no binder meets a view of another class.
        idle(4000)
        // Only ClassCastExceptions whose message mentions an android. class are counted, that is,
        // a binder that met a view of another class.
        val wrongViews = ShadowLog.getLogsForTag("PageContent").filter { e ->
            e.throwable is ClassCastException && e.throwable.message.orEmpty().contains("android.")
        }
        // Mapped to strings so a failure prints each log message with its exception.
        assertEquals(emptyList<String>(), wrongViews.map { it.msg + ": " + it.throwable })
    }

    @Test
    fun logoutButtonOnTheLoginPageClearsTheSavedAccount() {
        val page = launch(ActivityDengLu::class.java)
        // An account is saved first, so clearing it can be seen.
        Prefs.setString(page, "zhangHao", "reader01")
        button(page, "注销").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Logging out waits for the dialog's positive button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        assertEquals("", Prefs.getString(page, "zhangHao"))
        assertEquals("已注销", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun confirmOnTheInviteCodePageSavesTheCodeAndCloses() {
        val page = launch(ActivityYaoQingMa::class.java)
        page.findViewById<EditText>(R.id.editTextId)!!.setText("AB12")
        button(page, "确定").performClick()
        // The code is saved under the key Prefs.keyOf gives for the field's id name.
        assertEquals("AB12", Prefs.getString(page, Prefs.keyOf("editTextId")))
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        assertTrue(page.isFinishing)
    }

    @Test
    fun buyButtonOnTheTokenPageOpensTheSponsorPage() {
        val page = launch(ActivityLingPai::class.java)
        button(page, "购买").performClick()
        assertEquals(ActivityLingZanZhu::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
    }
}
