/*
 * Simple page showing layout activity_kong_bai2, titled "空白页 2".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityKongBai2 : SimplePageActivity(R.layout.activity_kong_bai2, "空白页 2")
