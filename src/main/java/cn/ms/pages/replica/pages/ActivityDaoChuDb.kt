/*
 * Simple page showing layout activity_dao_chu_db, titled "导出数据库".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityDaoChuDb : SimplePageActivity(R.layout.activity_dao_chu_db, "导出数据库")
