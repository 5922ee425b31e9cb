/*
 * Simple page showing layout activity_dao_chu_file, titled "导出文件".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityDaoChuFile : SimplePageActivity(R.layout.activity_dao_chu_file, "导出文件")
