/*
 * Lists the four tabs with their display labels and origin page names.
 */
package cn.ms.pages.replica.ui

/** 四页:显示标签与对应的原页面名。 */
enum class Tab(val label: String, val origin: String) {
    HOME("首页", "FrameShouYe"),
    RECOMMEND("推荐", "FremeTuiJian"),
    RECORD("记录", "FrameJiLu"),
    ACCOUNT("账号", "FrameZhangHao")
}
