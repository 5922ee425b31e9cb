/*
 * Simple page showing layout activity_ji_lu_delete, titled "记录删除".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityJiLuDelete : SimplePageActivity(R.layout.activity_ji_lu_delete, "记录删除")
