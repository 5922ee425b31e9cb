/*
 * Imports book sources from a user-chosen file. pick opens the system document picker with request
 * code 4321. importFromUri reads the chosen document as UTF-8, passes it to SourceStore.importText
 * and shows a toast with the result. The two calls are linked only through the activity's result
 * handling for that request code.
 */
package cn.ms.pages.replica.feature.source

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** 从文件导入书源：系统文件选择器选 JSON，结果回到 BaseActivity.onActivityResult（请求码 4321）。 */
object SourceIo {

    fun pick(activity: Activity) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        activity.startActivityForResult(intent, 4321)
    }

    /** 读出文件文本交给 [SourceStore.importText]，返回导入条数；读不出按 0 算。 */
    fun importFromUri(activity: Activity, uri: Uri): Int {
        // A failure to open or read the file, or a null stream, becomes empty text, which
        // importText turns into 0.
        val text = runCatching {
            activity.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull().orEmpty()
        val added = SourceStore.importText(activity, text)
        // The toast reports the number of distinct source keys imported, or a no-sources message
        // when that number is 0.
        Toast.makeText(activity, if (added > 0) "已导入 $added 个书源" else "这个文件里没有可用的书源", Toast.LENGTH_SHORT).show()
        return added
    }
}
