@file:JvmName("DataMapKt")

package cn.ms.pages.replica.ui.content

import android.content.Context
import android.view.View
import android.widget.GridView
import android.widget.ListView

import androidx.recyclerview.widget.RecyclerView

/** 是否为列表类视图（ListView / GridView / RecyclerView） */
internal val View.isListLike: Boolean
    get() = this is ListView || this is GridView || this is RecyclerView

/**
 * toInt truncates toward zero, so 0.4dp at density 2.0 becomes 0px.
 */
internal fun Context.dp(v: Float): Int = (v * this.resources.displayMetrics.density).toInt()
