package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.web.WebPageActivity

/** 浏览单页网页。布局 @layout/activity_liu_lan_x5_sing。 */
class ActivityLiuLanX5Single : WebPageActivity(R.layout.activity_liu_lan_x5_sing, "浏览 · 单页", "https://cn.bing.com")
