/*
 * Simple page using layout activity_gong_ju3 and title shared with ActivityGongJu3Wp123.
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityGongJu3Xm : SimplePageActivity(R.layout.activity_gong_ju3, "工具 3")
