/*
 * Simple page showing layout activity_kong_bai, titled "空白页".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityKongBai : SimplePageActivity(R.layout.activity_kong_bai, "空白页")
