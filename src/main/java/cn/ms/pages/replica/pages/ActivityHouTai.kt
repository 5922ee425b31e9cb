/*
 * Simple page showing layout activity_hou_tai, titled "后台管理".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityHouTai : SimplePageActivity(R.layout.activity_hou_tai, "后台管理")
