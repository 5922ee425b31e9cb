/*
 * Simple page showing layout activity_dao_ru_db, titled "导入数据库".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityDaoRuDb : SimplePageActivity(R.layout.activity_dao_ru_db, "导入数据库")
