/*
 * Robolectric tests under native graphics cover the settings activity, the search-engine buttons
 * on the browser page, the announce dialog, the QR scan and result pages, and the data self check.
 * Preferences are cleared before each test, so switches start from their defaults. The QR tests
 * feed ZXing-encoded bitmaps through the album picker. A shadow makes
 * MediaStore.Images.Media.getBitmap decode the picked file, and the scan page then starts the
 * result page. That page's save button writes into an output stream registered for the next
 * MediaStore insert, whose bytes can be decoded and scanned again.
 */
package cn.ms.pages.replica

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.ms.pages.replica.data.DataSelfCheck
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.pages.ActivityAppErWeiMa
import cn.ms.pages.replica.pages.ActivityLiuLanX5
import cn.ms.pages.replica.pages.ActivitySaoMa
import cn.ms.pages.replica.pages.ActivitySaoMaErWei
import cn.ms.pages.replica.pages.ActivitySheZhi
import cn.ms.pages.replica.ui.AnnounceDialog
import cn.ms.pages.replica.ui.settings.Prefs
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings page, QR scan/result pages, the engine handlers, the announce dialog and DataSelfCheck. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsQrTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * commit() clears synchronously before each test, so a switch turned on in one test cannot
     * carry into the next.
     */
    @Before fun clearPrefs() { Prefs.init(app).edit().clear().commit() }

    /**
     * Applies the extras to the intent before setup, so the activity sees them in onCreate.
     */
    private fun <A : Activity> open(cls: Class<A>, extras: Intent.() -> Unit = {}): A =
        Robolectric.buildActivity(cls, Intent(app, cls).apply(extras)).setup().get()

    private fun sw(a: Activity, id: Int) = a.findViewById<CompoundButton>(id)

    /** The settings page once SettingsContent has bound it (it fills the night-pause hour). */
    private fun settings(): ActivitySheZhi = open(ActivitySheZhi::class.java).also { a ->
        until { a.findViewById<TextView>(R.id.xiaoShiTextId).text.isNotEmpty() }
    }

    @Test fun resetRestoresTheDefaultsAndARecreateKeepsThem() {
        // The controller is kept so the same page can be recreated later.
        val page = Robolectric.buildActivity(ActivitySheZhi::class.java, Intent(app, ActivitySheZhi::class.java)).setup()
        val a = page.get()
        until { a.findViewById<TextView>(R.id.xiaoShiTextId).text.isNotEmpty() }
        // The click stores the new value at once under the key Prefs.keyOf gives for the view id
        // name.
        sw(a, R.id.riZhiSwitchId).performClick()
        assertTrue(Prefs.getBool(app, Prefs.keyOf("riZhiSwitchId")))
        button(a, "重置设置").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the reset confirmation finish its posted work before the toast is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("设置已重置", ShadowToast.getTextOfLatestToast())
        // recreate rebuilds the page from stored preferences. An unchecked switch afterwards shows
        // the reset was persisted, not only shown.
        page.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Prefs.getBool(app, Prefs.keyOf("riZhiSwitchId")))
        assertFalse(sw(page.get(), R.id.riZhiSwitchId).isChecked)
    }

    @Test fun pageTurnSwitchesStayExclusive() {
        val a = settings()
        // Turning on youBianSwitchId turns zuoBianSwitchId off, and diBuSwitchId then turns
        // youBianSwitchId off.
        sw(a, R.id.zuoBianSwitchId).performClick()
        sw(a, R.id.youBianSwitchId).performClick()
        assertFalse(sw(a, R.id.zuoBianSwitchId).isChecked)
        sw(a, R.id.diBuSwitchId).performClick()
        assertFalse(sw(a, R.id.youBianSwitchId).isChecked)
        // A new settings page reads the stored values, so only the last choice, diBuSwitchId, is
        // still on.
        val again = settings()
        assertEquals(listOf(false, false, true),
            listOf(R.id.zuoBianSwitchId, R.id.youBianSwitchId, R.id.diBuSwitchId).map { sw(again, it).isChecked })
    }

    @Test fun anEngineButtonOpensTheBrowserWithTheEncodedKeyword() {
        // The keyword holds a space, non-ASCII text and an ampersand; an unencoded URL would break
        // the wd query at the &.
        val a = open(ActivityLiuLanX5::class.java) { putExtra("url", "http://127.0.0.1/a"); putExtra("keyword", "三体 小说&1") }
        button(a, "百度").performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ActivityLiuLanX5::class.java.name, next.component?.className)
        // URLEncoder uses form encoding, so the space becomes + and the & becomes %26, with the
        // Chinese characters percent-encoded as UTF-8.
        assertEquals("https://www.baidu.com/s?wd=" + URLEncoder.encode("三体 小说&1", "UTF-8"), next.getStringExtra("url"))
    }

    @Test fun theAnnounceDialogShowsOncePerProcess() {
        // The shown flag is a field of the AnnounceDialog object and lasts for the whole process.
        // Reflection resets it so that whether an earlier test already showed the dialog does not
        // matter.
        AnnounceDialog::class.java.getDeclaredField("shown").apply { isAccessible = true }.setBoolean(AnnounceDialog, false)
        fun homeDialogs(): Int {
            // Resetting the shadow's list means each call counts only the dialogs of its own home
            // page.
            ShadowDialog.reset()
            val home = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
            // Waits for the tuiJianQuYuId grid to fill, then idles, so a dialog posted after
            // loading is counted too.
            until { (home.findViewById<android.widget.GridView>(R.id.tuiJianQuYuId)?.adapter?.count ?: 0) > 0 }
            shadowOf(Looper.getMainLooper()).idle()
            return ShadowDialog.getShownDialogs().size
        }
        // The first home page shows the dialog; a second one in the same process shows none.
        assertEquals(1, homeDialogs())
        assertEquals(0, homeDialogs())
    }

    /** Robolectric's MediaStore.Images.Media.getBitmap hands back a blank 100x100 bitmap; this reads the picture as the platform does. */
    @Implements(MediaStore.Images.Media::class)
    class PictureReadingMediaStore {
        companion object {
            @JvmStatic @Implementation
            fun getBitmap(cr: ContentResolver, uri: Uri): Bitmap? = cr.openInputStream(uri)?.use(BitmapFactory::decodeStream)
        }
    }

    /** The host has no media provider: the next image inserted into the gallery is written here. */
    private fun gallery(): ByteArrayOutputStream = ByteArrayOutputStream().also {
        // The counter set here and the id 1 in the registered URI are paired, so the next image
        // insert's URI is the one bound to this stream.
        shadowOf(app.contentResolver).setNextDatabaseIdForInserts(0)
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), it)
    }

    /** A PNG picture in the cache folder, as an album would hand it back. */
    private fun picture(bmp: Bitmap): Uri = File(app.cacheDir, "album_${System.nanoTime()}.png").let { f ->
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // PNG is lossless and ignores the quality argument. The nanoTime name keeps two picks in
        // one test from writing the same file.
        Uri.fromFile(f)
    }

    /** Taps 相册 on the scan page and answers the picker (request 4101) with the picture. */
    private fun pickFromAlbum(bmp: Bitmap): ActivitySaoMa {
        val scan = open(ActivitySaoMa::class.java)
        button(scan, "相册").performClick()
        val pick = shadowOf(scan).nextStartedActivityForResult
        // The album button must start the picker for result with request 4101. The answer is fed
        // back with the file URI as its data.
        assertEquals(4101, pick.requestCode)
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture(bmp)))
        // Idling lets the decode finish, followed by either the result-page start or the toast.
        shadowOf(Looper.getMainLooper()).idle()
        return scan
    }

    /**
     * Drains started intents in order and returns the first one aimed at the given class, or null
     * once the queue is empty. Intents before it are consumed.
     */
    private fun started(a: Activity, cls: Class<*>): Intent? =
        generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }

    /** The result page from its intent, once applySaoMaErWei has bound it. */
    private fun resultPage(intent: Intent): ActivitySaoMaErWei =
        Robolectric.buildActivity(ActivitySaoMaErWei::class.java, intent).setup().get().also { r ->
            until { r.findViewById<TextView>(R.id.textId).text.isNotEmpty() }
        }

    @Config(shadows = [PictureReadingMediaStore::class])
    @Test fun anAlbumPictureWithACodeOpensTheResultPageWhichSavesItsImage() {
        // The text mixes a URL query with non-ASCII characters, so the round trip also checks the
        // UTF-8 character-set hint.
        val text = "https://example.org/book?id=3&章=第一章"
        val matrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        val qr = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        // Paints each cell of the 400×400 matrix as one black or white pixel.
        for (y in 0 until 400) for (x in 0 until 400) qr.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        val scan = pickFromAlbum(qr)
        val result = resultPage(started(scan, ActivitySaoMaErWei::class.java)!!)
        assertEquals(text, result.findViewById<TextView>(R.id.textId).text.toString())
        assertEquals("扫码结果 · 网址", result.findViewById<TextView>(R.id.boSearchTitleId).text.toString())
        // The result page renders its own code 600 pixels wide, whatever the size of the picked
        // image.
        assertEquals(600, (result.findViewById<ImageView>(R.id.erWeiMaId).drawable as android.graphics.drawable.BitmapDrawable).bitmap.width)
        // The gallery stream is registered before the save click so that the insert writes into
        // it.
        val saved = gallery()
        result.findViewById<View>(R.id.baoCunId).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已保存到相册："))
        // The saved image, picked from the album again, gives the same text.
        val again = pickFromAlbum(BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()))
        // scan_result carries the decoded text to the result page; an equal string shows the saved
        // image is itself a readable code.
        assertEquals(text, started(again, ActivitySaoMaErWei::class.java)?.getStringExtra("scan_result"))
    }

    @Config(shadows = [PictureReadingMediaStore::class])
    @Test fun anAlbumPictureWithoutACodeOnlyToasts() {
        // A plain white 300×300 bitmap holds no code.
        val blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val scan = pickFromAlbum(blank)
        assertEquals("没识别到二维码或条形码", ShadowToast.getTextOfLatestToast())
        // Only the toast appears; no result page is started.
        assertEquals(null, started(scan, ActivitySaoMaErWei::class.java))
    }

    @Test fun theAppQrPageGeneratesACodeToSave() {
        val page = open(ActivityAppErWeiMa::class.java)
        button(page, "生成二维码").performClick()
        // 生成二维码 opens the same result page, so it is bound the same way before saving.
        val result = resultPage(started(page, ActivitySaoMaErWei::class.java)!!)
        val saved = gallery()
        result.findViewById<View>(R.id.baoCunId).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已保存到相册："))
        // The generated code is saved at 600 pixels wide, the same as a scanned one.
        assertEquals(600, BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()).width)
    }

    @Test fun dataSelfCheckReportsTheSeededCounts() {
        // Each table line in the report is its name padded to 12 characters followed by its row
        // count, so the DAO counts can be compared line by line.
        val report = DataSelfCheck.run(app)
        val db = ServiceLocator.database(app)
        val books = db.bookDao().countSync()
        assertTrue(books > 0)
        assertTrue(report, report.lines().contains("book".padEnd(12) + books))
        assertTrue(report, report.lines().contains("chapter".padEnd(12) + db.chapterDao().countSync()))
        // A report that passes ends with this marker line.
        assertTrue(report, report.endsWith("=== 通过 ==="))
    }
}
