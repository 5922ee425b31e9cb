/*
 * Simple page showing layout activity_ke_fu, titled "客服".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityKeFu : SimplePageActivity(R.layout.activity_ke_fu, "客服")
