package cn.ms.pages.replica.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * [设置] —— 键值对设置（表 setting）。
 */
@Entity(tableName = "setting")
data class SettingEntity(
    @PrimaryKey val key: String,
    val value: String,
)
