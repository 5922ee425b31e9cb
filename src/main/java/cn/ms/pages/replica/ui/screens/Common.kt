/*
 * Builds light-green rounded grid cells. cell sets the text, centring, a dark text colour, 13sp
 * size and padding, and takes its background from cellBackground.
 */
package cn.ms.pages.replica.ui.screens

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView

/** 屏页共用小工具 */
object Common {
    /** 格子的样式：淡绿圆角 */
    fun cellBackground(): GradientDrawable = GradientDrawable().apply {
        cornerRadius = 12f
        setColor(Color.parseColor("#F2CEEACA")) // 浅绿
    }

    /** 生成一个“格子”TextView */
    fun cell(context: Context, text: String): TextView = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextColor(Color.parseColor("#FF3A3A3A"))
        textSize = 13f
        // cellBackground returns a new GradientDrawable on every call, so no two cells share one
        // drawable and restyling one cell leaves the others unchanged.
        background = cellBackground()
        setPadding(8, 12, 8, 12)
    }
}
