/*
 * Simple page showing layout activity_huan_cun_guan_li, titled "缓存管理".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityHuanCunGuanLi : SimplePageActivity(R.layout.activity_huan_cun_guan_li, "缓存管理")
