/*
 * Opens one catalogued page for debugging. The class's simple name comes from the "page" extra and
 * is looked up in PageCatalog.all, with optional flags that hide the announcement dialog and
 * forward a book ID. The launcher finishes on every path, so it never stays on the back stack.
 */
package cn.ms.pages.replica.pages

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.ms.pages.replica.ui.AnnounceDialog
import cn.ms.pages.replica.ui.content.PageArgs

/**
 * 按类名打开页面的调试入口。
 * 用法：adb shell am start -n <包>/.pages.DebugLauncher --es page ActivityMain
 */
class DebugLauncher : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = intent?.getStringExtra(EXTRA_PAGE)
        if (name.isNullOrEmpty()) {
            Toast.makeText(
                this,
                "共 ${PageCatalog.all.size} 个页面，用 --es page <类名> 打开",
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }
        // The match is exact and case-sensitive; with duplicate simple names, the first catalog
        // entry wins.
        val entry = PageCatalog.all.firstOrNull { it.cls.simpleName == name }
        if (entry == null) {
            Toast.makeText(this, "未知页面: $name", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // This is set before startActivity so the target page already sees it, and it is never
        // reset here.
        if (intent?.getBooleanExtra(EXTRA_NO_ANNOUNCE, false) == true) {
            // 不显示公告弹窗
            AnnounceDialog.suppressed = true
        }
        val target = Intent(this, entry.cls)
        // 传入了书 ID 时，把它附加到目标页面的 Intent
        val bookId = intent?.getLongExtra(EXTRA_BOOK_ID, 0L) ?: 0L
        if (bookId > 0) PageArgs.toBook(target, bookId)
        startActivity(target)
        finish()
    }

    companion object {
        const val EXTRA_PAGE = "page"
        const val EXTRA_BOOK_ID = "bookId"

        /** 为 true 时不显示公告弹窗。 */
        const val EXTRA_NO_ANNOUNCE = "noAnnounce"
    }
}
