/*
 * Simple page showing layout activity_gong_ju, titled "工具".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityGongJu : SimplePageActivity(R.layout.activity_gong_ju, "工具")
