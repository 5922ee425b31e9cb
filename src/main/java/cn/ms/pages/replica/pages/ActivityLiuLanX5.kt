package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.web.WebPageActivity

/** 浏览器网页。布局 @layout/activity_liu_lan_x5。 */
class ActivityLiuLanX5 : WebPageActivity(R.layout.activity_liu_lan_x5, "浏览器", "https://cn.bing.com")
