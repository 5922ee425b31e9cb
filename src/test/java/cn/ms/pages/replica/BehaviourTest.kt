/*
 * Robolectric tests that open pages with Robolectric.buildActivity, tap their buttons and
 * switches, and read back both the latest toast and the value kept in Prefs. The store is cleared
 * before each test, so every test starts from defaults. A value written by one page reaches the
 * next page only through Prefs.
 */
package cn.ms.pages.replica

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import androidx.test.core.app.ApplicationProvider
import cn.ms.pages.replica.pages.ActivityLiuLanX5
import cn.ms.pages.replica.pages.ActivitySheZhi
import cn.ms.pages.replica.pages.ActivityYueDu
import cn.ms.pages.replica.ui.settings.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The page handlers of BaseActivity / PageActions and the switch binding of SettingsBinder. */
@RunWith(RobolectricTestRunner::class)
class BehaviourTest {

    // Prefs keeps its SharedPreferences in a static, so each test starts from an empty store.
    @Before fun clearPrefs() { Prefs.init(ApplicationProvider.getApplicationContext()).edit().clear().commit() }

    /**
     * Builds the page through setup. The optional url rides in the "url" extra, which only the
     * browser test sets.
     */
    private fun <A : Activity> open(cls: Class<A>, url: String? = null): A {
        val i = android.content.Intent(ApplicationProvider.getApplicationContext(), cls)
        url?.let { i.putExtra("url", it) }
        return Robolectric.buildActivity(cls, i).setup().get()
    }

    @Test fun speedButtonsStepTheStoredSpeedWithinItsBounds() {
        val a = open(ActivityYueDu::class.java)
        button(a, "加速").performClick()
        assertEquals("滚动速度：4", ShadowToast.getTextOfLatestToast())   // starts from 3
        // Ten more taps would reach 14, but the speed stops at 10 and the stored int agrees.
        // Twelve slower taps from 10 likewise stop at 1.
        repeat(10) { button(a, "加速").performClick() }
        assertEquals("滚动速度：10", ShadowToast.getTextOfLatestToast())
        assertEquals(10, Prefs.getInt(a, "gunDongSuDu"))
        repeat(12) { button(a, "减速").performClick() }
        assertEquals("滚动速度：1", ShadowToast.getTextOfLatestToast())
        assertEquals(1, Prefs.getInt(a, "gunDongSuDu"))
    }

    @Test fun aToggledPrefIsStoredAndSeenByTheNextPage() {
        // The first page switches auto-scroll on. The second page, opened afterwards, can only see
        // that through Prefs.
        button(open(ActivityYueDu::class.java), "自动滚屏").performClick()
        assertEquals("自动滚屏：已开启", ShadowToast.getTextOfLatestToast())
        val again = open(ActivityYueDu::class.java)
        assertTrue(Prefs.getBool(again, "gunDong"))
        button(again, "自动滚屏").performClick()
        assertEquals("自动滚屏：已关闭", ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs.getBool(again, "gunDong"))
        // 退出自动 turns the same auto-scroll switch, not the auto-sync one.
        button(again, "自动滚屏").performClick()
        // Auto-scroll is on again after the tap above, so after 退出自动 both gunDong and ziDong read
        // false.
        button(again, "退出自动").performClick()
        assertEquals(false to false, Prefs.getBool(again, "gunDong") to Prefs.getBool(again, "ziDong"))
    }

    @Test fun aSwitchKeepsItsStateAcrossARecreateAndANewPage() {
        // The controller is kept so the same activity can be recreated, which brings back saved
        // view state as well as Prefs.
        val controller = Robolectric.buildActivity(ActivitySheZhi::class.java).setup()
        controller.get().findViewById<CompoundButton>(R.id.riZhiSwitchId).performClick()
        assertTrue(Prefs.getBool(controller.get(), "riZhi"))
        controller.recreate()
        assertTrue(controller.get().findViewById<CompoundButton>(R.id.riZhiSwitchId).isChecked)
        // A new page has no saved view state: only the stored preference can check the switch.
        assertTrue(open(ActivitySheZhi::class.java).findViewById<CompoundButton>(R.id.riZhiSwitchId).isChecked)
    }

    @Test fun forwardGoesForwardInTheBrowsersHistory() {
        // The page takes its start address from the url extra. With no forward history, 前进 only
        // shows the last-page toast.
        val a = open(ActivityLiuLanX5::class.java, "http://127.0.0.1/a")
        button(a, "前进").performClick()
        assertEquals("已经在最后一页", ShadowToast.getTextOfLatestToast())
        val web = a.findViewById<WebView>(R.id.forum_context)
        // The shadow WebView loads nothing: the test writes the history a visit to a, then b, leaves.
        listOf("http://127.0.0.1/a", "http://127.0.0.1/b").forEach { shadowOf(web).pushEntryToHistory(it) }
        // After going back to a, one 前进 must land on b and count exactly one goForward call.
        web.goBack()
        assertEquals("http://127.0.0.1/a", web.url)
        button(a, "前进").performClick()
        assertEquals("http://127.0.0.1/b", web.url)
        assertEquals(1, shadowOf(web).goForwardInvocations)
    }
}
