/*
 * Room entity for table source; SourceDao lists these rows by sort and then id, and a new row
 * defaults to the audio type and enabled.
 */
package cn.ms.pages.replica.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * [解析源/书源] —— 表 source。
 *
 * ruleJson 保存规则 JSON；enabled 控制是否启用；sort 控制排序。
 */
@Entity(tableName = "source")
data class SourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val url: String,
    val type: String = TYPE_AUDIO,
    val enabled: Boolean = true,
    val ruleJson: String = "",
    val sort: Int = 0,
) {
    /**
     * The type column stores these literal strings, and byTypeSync must match them exactly.
     */
    companion object {
        /** 书源类型：听书。 */
        const val TYPE_AUDIO = "听书"

        /** 书源类型：看书。 */
        const val TYPE_TEXT = "看书"
    }
}
