package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.web.WebPageActivity

/** 浏览看书网页。布局 @layout/activity_liu_lan_x5_kanshu。 */
class ActivityLiuLanX5KanShu : WebPageActivity(R.layout.activity_liu_lan_x5_kanshu, "浏览 · 看书", "https://cn.bing.com")
