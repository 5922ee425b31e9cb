/*
 * Simple page showing layout activity_jing_hua_guan_li, titled "净化管理".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityJingHuaGuanLi : SimplePageActivity(R.layout.activity_jing_hua_guan_li, "净化管理")
