/*
 * Loads covers into ImageViews with Coil. Blank paths skip Coil: load shows the fallback drawable,
 * while loadOrKeepIcon clears the image. Other paths pass to Coil with the fallback as placeholder
 * and error image.
 */
package cn.ms.pages.replica.ui.adapter

import android.widget.ImageView

import cn.ms.pages.replica.R

import coil.load

import java.io.File

/**
 * 统一封面装载。支持本地路径、content://、file://、http(s)://。
 */
object Covers {

    val FALLBACK = R.drawable.tu_pian

    /** path 为可加载的封面资源；为空或加载失败时回落占位。 */
    fun load(target: ImageView?, path: String?, fallback: Int = FALLBACK) {
        if (target == null) return
        if (path.isNullOrBlank()) {
            target.setImageResource(fallback)
            return
        }
        val data: Any = when {
            path.startsWith("http://") || path.startsWith("https://") -> path
            path.startsWith("content://") || path.startsWith("file://") -> path
            else -> File(path) // 本地路径
        }
        target.load(data) {
            placeholder(fallback)
            error(fallback)
            crossfade(true)
        }
    }

    /** path 为空时清除图片，否则按 [load] 装载。 */
    fun loadOrKeepIcon(target: ImageView?, path: String?) {
        if (target == null) return
        if (path.isNullOrBlank()) {
            target.setImageDrawable(null)
            return
        }
        load(target, path)
    }
}
