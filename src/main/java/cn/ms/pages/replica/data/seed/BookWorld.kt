package cn.ms.pages.replica.data.seed

/**
 * 内置的实体世界观设定：每本书一份。
 */
data class BookWorld(
    val bookId: Long,
    val title: String,
    /** 原书作者 */
    val author: String,
    val narrator: String,
    val category: String,
    /** 操控的实体主角 */
    val hero: String,
    /** 可联类存在（同伴 / 故人 / 异代知音） */
    val ally: String,
    /** 对手势力 */
    val rival: String,
    /** 冲突核心地点 */
    val place: String,
    /** 参与的组织 / 势力 */
    val org: String,
    /** 贯穿全书的关键物件 */
    val artifact: String,
    /** 风险 / 代价 */
    val omen: String,
    /** 主角最终要达成的长远目标 */
    val goal: String,
    /** 简介 */
    val intro: String,
)
