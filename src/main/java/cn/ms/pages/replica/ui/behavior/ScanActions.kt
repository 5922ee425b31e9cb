package cn.ms.pages.replica.ui.behavior

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast

import cn.ms.pages.replica.pages.ActivitySaoMaErWei
import cn.ms.pages.replica.ui.settings.Prefs

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.MultiFormatWriter
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

import kotlin.math.max

/**
 * Scan helpers backing ActivitySaoMaErWei: decode a QR from a gallery image (ZXing reader),
 * render one (ZXing writer → Bitmap), open a photo picker, and remember the last result.
 */
object ScanActions {
    const val REQ_PICK_IMAGE = 4101
    const val KEY_RESULT = "scan_result"
    private const val PREF_RESULT = "scanResult"
    private const val MAX_SIDE = 1200 // cap on the longer side of the decode source

    /** Open a photo picker, trying each candidate intent until one starts. */
    fun pickImage(a: Activity) {
        Log.i("Scan", "pickImage called from ${a.javaClass.simpleName}")
        val candidates = listOf(
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            Intent(Intent.ACTION_PICK).setType("image/*"),
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        )
        for (i in candidates) {
            // startActivityForResult throws when no app handles the intent; runCatching turns that
            // into a failure so the next candidate is tried.
            val ok = runCatching { a.startActivityForResult(i, REQ_PICK_IMAGE) }.isSuccess
            Log.i("Scan", "intent $i ok=$ok")
            if (ok) return
        }
        // Reached only when all three intents failed to start.
        Toast.makeText(a, "没有可用的相册应用", Toast.LENGTH_SHORT).show()
    }

    /** Decode a QR/barcode out of a gallery image Uri; null if none found. */
    fun decodeFromUri(a: Activity, uri: Uri): String? {
        return runCatching {
            // A null bitmap returns null from decodeFromUri itself; a thrown read error becomes
            // null through the outer getOrNull.
            val src = MediaStore.Images.Media.getBitmap(a.contentResolver, uri) ?: return null
            // Shrinks only and keeps the aspect ratio: 4000x3000 gives 0.3 and a 1200x900 source,
            // while 800x600 gives 1.5, so the original is used.
            val scale = MAX_SIDE.toFloat() / max(src.width, src.height)
            val bmp = if (scale < 1f) Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true) else src
            val w = bmp.width; val h = bmp.height
            val pixels = IntArray(w * h)
            bmp.getPixels(pixels, 0, w, 0, 0, w, h)
            val source = RGBLuminanceSource(w, h, pixels)
            val binary = BinaryBitmap(HybridBinarizer(source))
            val hints = mapOf(DecodeHintType.TRY_HARDER to true)
            // The TRY_HARDER decode runs first. If it finds nothing or throws, a plain decode of
            // the same bitmap is the fallback.
            runCatching { MultiFormatReader().decode(binary, hints).text }.getOrNull()
                ?: runCatching { MultiFormatReader().decode(binary).text }.getOrNull()
        }.getOrNull()
    }

    /** Persist a scan result and hand off to the scan result page. */
    fun deliver(a: Activity, text: String) {
        // Saved before navigating, so lastResult holds this text apart from the intent extra.
        Prefs.setString(a, PREF_RESULT, text)
        a.startActivity(Intent(a, ActivitySaoMaErWei::class.java).putExtra(KEY_RESULT, text))
    }

    fun lastResult(a: Context): String? = Prefs.getString(a, PREF_RESULT)

    /** Render text as a QR Bitmap (ZXing writer). */
    fun encode(text: String, size: Int = 600): Bitmap? = runCatching {
        val matrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // Sized from the matrix rather than from size, because the writer's output dimensions are
        // what get drawn.
        val bmp = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width)
            bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        bmp
    }.getOrNull()

    /** Save a QR bitmap to the Pictures folder through MediaStore. */
    fun saveBitmap(a: Activity, bmp: Bitmap, name: String = "sample_qr_${System.currentTimeMillis()}.png"): String {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val resolver = a.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return "保存失败：相册不可写"
        val ok = runCatching {
            // ok is true when a stream was opened and compress ran without throwing. A null stream
            // or an exception gives false.
            resolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } != null
        }.getOrDefault(false)
        return if (ok) "已保存到相册：$name" else "保存失败"
    }

    /** Heuristic: does the scan result look like a URL. */
    fun looksLikeUrl(text: String): Boolean = text.startsWith("http://") || text.startsWith("https://")
}
