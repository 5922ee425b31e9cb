/*
 * Fills an empty Room database with a fixed demo library: six sources, 48 books in eight
 * categories with 30 to 60 generated chapters each, reading history for the first 12 books,
 * finished downloads for the first three chapters of the first 6 books, and default settings. The
 * Context entry point first copies bundled cover images from assets into filesDir/covers, then
 * hands off to the database overload. That overload does every write inside one Room transaction,
 * so an exception rolls all of them back. Book ids, chapter ids and timestamps are computed here
 * rather than read back from the database, so later rows can point at earlier ones without
 * queries. reseed clears books, history and downloads and then seeds again.
 */
package cn.ms.pages.replica.data.seed

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import cn.ms.pages.replica.data.db.AppDatabase
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.data.db.ChapterEntity
import cn.ms.pages.replica.data.db.DownloadEntity
import cn.ms.pages.replica.data.db.HistoryEntity
import cn.ms.pages.replica.data.db.SettingEntity
import cn.ms.pages.replica.data.db.SourceEntity
import java.io.File
import java.io.FileOutputStream
import java.util.Random

object DemoSeed {

    private const val TAG = "DemoSeed"
    /**
     * Fixed epoch-millisecond anchor that every seeded timestamp is offset from, so the same data
     * comes out whatever the device clock says.
     */
    private const val BASE_TIME = 1_760_000_000_000L
    /**
     * The chapter count per book is drawn from MIN_CHAPTERS to MAX_CHAPTERS, both ends included.
     */
    private const val MIN_CHAPTERS = 30
    private const val MAX_CHAPTERS = 60
    private const val BOOKS_PER_CATEGORY = 6

    /**
     * Returns the number of books inserted: 48 on a fresh database, or 0 when books already exist.
     */
    suspend fun seedIfEmpty(context: Context): Int {
        prepareCovers(context, 48)
        return seedIfEmpty(AppDatabase.get(context), File(context.filesDir, "covers"))
    }

    /**
     * Copies covers/b1.png to covers/b{count}.png from assets into filesDir/covers, so that book
     * id N finds its image as bN.png.
     */
    private fun prepareCovers(context: Context, count: Int) {
        val dir = File(context.filesDir, "covers")
        // If the directory is missing and cannot be created, no covers are copied and seeding
        // still goes on; every book then gets an empty cover path.
        if (!dir.exists() && !dir.mkdirs()) return
        for (i in 1..count) {
            val f = File(dir, "b$i.png")
            // Files that already exist with content are not copied again, while zero-length files
            // are copied over.
            if (!f.exists() || f.length() <= 0L) {
                // Any failure, such as a missing asset, is swallowed so that one bad cover does
                // not stop seeding.
                runCatching {
                    context.assets.open("covers/b$i.png").use { input ->
                        FileOutputStream(f).use { output -> input.copyTo(output) }
                    }
                }
            }
        }
    }

    /**
     * When coverDir is null, no book gets a cover path.
     */
    suspend fun seedIfEmpty(db: AppDatabase, coverDir: File? = null): Int {
        // Only the book table is checked, so the other tables are not looked at when deciding to
        // skip.
        val existing = db.bookDao().countSync()
        if (existing > 0) {
            Log.i(TAG, "库中已有 $existing 本书，跳过种子")
            return 0
        }
        // The elapsed time covers the whole transaction and is used only in the completion log.
        val started = System.currentTimeMillis()
        var books = 0
        var chapters = 0
        var words = 0L
        // Because everything runs in one transaction, a failure partway leaves the book count at
        // 0, and the next call tries the whole seed again.
        db.withTransaction {
            val sources = buildSources()
            db.sourceDao().insertAllSync(sources)
            // Source ids are assumed to be 1 to n in list order, which matches the explicit ids
            // given in buildSources.
            val sourceIds = sources.indices.map { (it + 1).toLong() }
            // The capacities are only sizing hints; with up to 60 chapters per book the chapter
            // list can reach 2880 entries and simply grows.
            val allBooks = ArrayList<BookEntity>(48)
            // 先生成全部章节（章节 id 全局递增），再统一写入。
            val allChapters = ArrayList<ChapterEntity>(2400)
            // Chapter ids are assigned here instead of by the database, so the history and
            // download rows below can reference them directly.
            var nextChapterId = 1L
            var globalBookIndex = 0
            // CATALOG keeps insertion order, so book ids are stable: the first category gets 1 to
            // 6, the second 7 to 12, and so on up to 48.
            CATALOG.forEach { (category, seeds) ->
                seeds.forEachIndexed { i, seed ->
                    globalBookIndex++
                    val bookId = globalBookIndex.toLong()
                    val world = seed.toWorld(bookId, category)
                    // java.util.Random with a fixed seed gives the same sequence on every run; for
                    // book 1 the seed is 104729.
                    val rand = Random(bookId * 104_729L)
                    // nextInt(31) returns 0 to 30, so every book gets 30 to 60 chapters.
                    val trackCount = MIN_CHAPTERS + rand.nextInt(MAX_CHAPTERS - MIN_CHAPTERS + 1)
                    val order = StoryGenerator.titleOrder(bookId)
                    var bookWords = 0L
                    val bookChapters = ArrayList<ChapterEntity>(trackCount)
                    for (n in 0 until trackCount) {
                        // Each chapter gets its own seed; book 2, chapter 3 uses 2 × 1000003 + 3 ×
                        // 7919 = 2023763.
                        val content = StoryGenerator.chapterContent(world, n, bookId * 1_000_003L + n * 7_919L)
                        val wc = StoryGenerator.wordCount(content)
                        bookWords += wc
                        bookChapters += ChapterEntity(
                            id = nextChapterId++,
                            bookId = bookId,
                            index = n,
                            title = StoryGenerator.chapterTitle(n, order),
                            content = content,
                            wordCount = wc
                        )
                    }
                    // These running totals feed only the completion log.
                    chapters += bookChapters.size
                    words += bookWords
                    // Offsets are in minutes before BASE_TIME; book 1 (i = 0) gets 37 minutes, and
                    // book 2 (i = 1) gets 74 + 1013 = 1087 minutes.
                    val updatedAt = BASE_TIME - (bookId * 37L + i * 1013L) * 60_000L
                    // Books whose id is a multiple of 3 are finished, and only those are marked
                    // favorite.
                    val serial = bookId % 3L != 0L
                    // lastChapter uses last(), which always finds an element because every book
                    // has at least 30 chapters. The cover path is set only when bN.png actually
                    // exists in coverDir. The source cycles through the six sources, so books 1
                    // and 7 both get source 1 and book 6 gets source 6.
                    allBooks += BookEntity(
                        id = bookId,
                        title = seed.title,
                        author = seed.author,
                        narrator = seed.narrator,
                        coverPath = coverDir?.let { File(it, "b$bookId.png") }?.takeIf { it.exists() }?.absolutePath.orEmpty(),
                        intro = world.intro,
                        isSerial = serial,
                        tracks = bookChapters.size,
                        lastChapter = bookChapters.last().title,
                        sourceId = sourceIds[((bookId - 1L).toInt()) % sourceIds.size],
                        isFavorite = !serial,
                        category = category,
                        wordCount = bookWords,
                        updatedAt = updatedAt
                    )
                    // A book's chapters are appended only after its own list is complete, which
                    // keeps the global list grouped by book in id order.
                    allChapters += bookChapters
                }
            }
            // Books and chapters are each written in one batch, books first.
            db.bookDao().insertAllSync(allBooks)
            db.chapterDao().insertAllSync(allChapters)
            books = allBooks.size

            // 听书进度：前 12 本各有一条记录，停在约三分之一处的章节（章节不足 6 时停在首章）。
            val sampleHistories = allBooks.take(12).mapIndexed { i, book ->
                val chapter = allChapters.first { it.bookId == book.id && it.index == (if (book.tracks > 5) book.tracks / 3 else 0) }
                // The chapter index is recomputed with the same rule used to find the chapter.
                // Even i gets a duration of 0; odd i gets 600000 + i × 137000 ms, for example
                // 737000 for i = 1. Each record is one hour older than the one before.
                HistoryEntity(
                    bookId = book.id,
                    chapterId = chapter.id,
                    chapterIndex = (if (book.tracks > 5) book.tracks / 3 else 0),
                    position = chapter.wordCount / 4,  // 用"字数/4"模拟播放位置
                    durationMs = if (i % 2 == 0) 0L else 600_000L + i * 137_000L,
                    updatedAt = BASE_TIME - i * 3_600_000L
                )
            }
            // All twelve history rows are written in one batch.
            db.historyDao().saveAllSync(sampleHistories)

            // 为前 6 本各下载前 3 章
            val downloads = ArrayList<DownloadEntity>(18)
            // Each of the first 6 books contributes chapters 0 to 2, which gives 18 rows.
            allBooks.take(6).forEach { book ->
                allChapters.filter { it.bookId == book.id && it.index < 3 }.forEach { ch ->
                    val bytes = ch.content.length * 3L
                    // totalBytes equals bytes, so each row describes a finished download. The path
                    // is relative, and the row is stamped one minute after its book's updatedAt.
                    downloads += DownloadEntity(
                        chapterId = ch.id,
                        bookId = book.id,
                        state = DownloadEntity.STATE_DONE,
                        totalBytes = bytes,
                        bytes = bytes,
                        path = "download/${book.id}/${ch.id}.txt",
                        updatedAt = book.updatedAt + 60_000L
                    )
                }
            }
            // Downloads are upserted rather than plainly inserted.
            db.downloadDao().upsertAllSync(downloads)

            // 应用默认设置
            db.settingDao().putAllSync(defaultSettings())
        }
        val cost = System.currentTimeMillis() - started
        Log.i(TAG, "种子完成：$books 本书 / $chapters 章 / $words 字 / ${cost}ms")
        // Set inside the transaction from the book list, so this is 48 when the catalog is
        // unchanged.
        return books
    }

    /**
     * Deletes books, history and downloads; chapters, sources and settings are not cleared here
     * before seeding runs again.
     */
    suspend fun reseed(db: AppDatabase): Int {
        db.bookDao().deleteAll()
        db.historyDao().deleteAll()
        db.downloadDao().deleteAll()
        // Passing null means the reseeded books get no cover paths, even if cover files exist.
        return seedIfEmpty(db, null)
    }

    // ---------- 48 本故事世界：8 品类 × 6 本 ----------

    private data class SeedBook(
        val title: String, val author: String, val narrator: String,
        val hero: String, val ally: String, val rival: String,
        val place: String, val org: String, val artifact: String,
        val omen: String, val goal: String
    ) {
        /**
         * Copies the seed fields into a BookWorld for the given id and category, and builds the
         * intro by filling place, hero, omen, org, artifact and goal into a fixed Chinese
         * template.
         */
        fun toWorld(bookId: Long, category: String) = BookWorld(
            bookId = bookId, title = title, author = author, narrator = narrator,
            category = category, hero = hero, ally = ally, rival = rival,
            place = place, org = org, artifact = artifact, omen = omen, goal = goal,
            intro = "${place}一带近来不太平。${hero}原本只想把手头的事做完，可${omen}这件事，" +
                "把他和${org}一起卷了进去。他手里那件$artifact，是唯一的线索，也是唯一的麻烦。" +
                "至于他要做的$goal——说起来简单，做起来，得先活着走到那一步。"
        )
    }

    /**
     * Eight categories of six entries each. The position of an entry fixes its book id, so
     * reordering or inserting entries changes ids, covers, source assignment and generated
     * content.
     */
    private val CATALOG: Map<String, List<SeedBook>> = linkedMapOf(
        "玄幻" to listOf(
            SeedBook("剑起苍梧", "柳三更", "青衫客", "沈砚", "阿箬", "裴无咎", "苍梧山", "玄枢阁", "断锋", "山腹里的钟声", "找到第九柄剑"),
            SeedBook("九夜灯", "寒山雪", "夜航船", "顾长明", "苏见微", "烛九阴", "灯市口", "守灯人", "九夜灯", "灯芯自己燃起", "点亮最后一盏"),
            SeedBook("坠星纪", "陆无涯", "云间鹤", "姜别", "叶青梧", "赤霄君", "落星原", "观星台", "星盘", "白昼里的流星", "补全残缺的星图"),
            SeedBook("长生渡", "南屏生", "听雨轩主", "谢无衣", "白蘅", "渡主", "忘川渡", "彼岸楼", "渡船令", "河面上的倒影不对", "渡一个不该渡的人"),
            SeedBook("铁骨山河", "关山月", "铁衣", "霍野", "柳七娘", "屠岸", "雁回关", "镇北军", "断枪", "关外的鼓声", "守住最后一道关"),
            SeedBook("青冥问道", "玄同子", "清微道人", "林素问", "云娘", "问天君", "青冥峰", "问道宫", "玉简", "雪线上的脚印", "问出那三个字")
        ),
        "都市" to listOf(
            SeedBook("晚风便利店", "周小满", "温言", "陈屿", "林晓", "老徐", "城南旧街", "便利店", "过期便当", "凌晨三点的客人", "把店撑过这个冬天"),
            SeedBook("十七层", "顾准", "冷杉", "沈河", "许安宁", "程总", "写字楼", "甲方公司", "门禁卡", "电梯多停了一层", "查清那四分钟"),
            SeedBook("末班地铁", "苏枕书", "夜声", "何以", "白露", "戴帽子的男人", "地铁三号线", "运营部", "旧车票", "车厢里没人却有人按铃", "找出那个乘客"),
            SeedBook("租来的房子", "阿木", "小满", "余安", "房东太太", "中介小刘", "老小区", "中介门店", "备用钥匙", "门锁被人换过", "拿回自己的东西"),
            SeedBook("四月的雨", "程一", "林间", "周砚", "温书", "陆明", "巷子口", "旧书店", "借书卡", "有人在书里夹了信", "把那封信送到"),
            SeedBook("加班到黎明", "梁夜", "沙洲", "郑野", "阿岚", "项目总监", "软件园", "创业公司", "工牌", "服务器在半夜重启", "把项目交出去")
        ),
        "历史" to listOf(
            SeedBook("长安十二坊", "韦执", "老书生", "李砚", "阿史那", "裴相", "长安西市", "御史台", "鱼符", "宵禁鼓只敲了三通", "查清那本账"),
            SeedBook("北境无雪", "燕十三", "戍边人", "顾北", "阿蛮", "拓跋烈", "雁门", "北境军", "断箭", "雪落在不该落的地方", "守到开春"),
            SeedBook("漕运", "沈渡", "江上客", "钱塘", "柳娘", "漕帮主", "扬州码头", "市舶司", "货单", "账册少了一页", "把漕运的账理清"),
            SeedBook("奏章", "苏彻", "翰林", "周执", "内侍小满", "权相", "宫城", "中书省", "半枚印", "奏章第三日仍无回音", "把话递到御前"),
            SeedBook("边城纪事", "李破", "关外人", "霍连", "阿依", "胡商", "凉州", "都护府", "通关文牒", "驼队少了一个人", "把人带回来"),
            SeedBook("旧朝旧事", "陈拾", "说书人", "程婴", "阿芷", "前朝余党", "旧都", "修史馆", "残卷", "史书里多出一个名字", "补全那一行")
        ),
        "悬疑" to listOf(
            SeedBook("第七个证人", "秦昭", "低语者", "陆沉", "法医老周", "嫌疑人", "旧城区", "刑侦队", "笔录", "证词里有一处矛盾", "找到第七个人"),
            SeedBook("无声回廊", "白鸦", "午夜电台", "江晚", "技术科小陈", "院长", "疗养院", "院方", "病历", "走廊尽头有回声", "查清那间空房"),
            SeedBook("镜中缺失的四分钟", "顾深", "静水", "沈砚", "搭档阿良", "内鬼", "监控室", "技术科", "硬盘", "画面右下角有影子", "补上那四分钟"),
            SeedBook("雨夜报案", "程默", "夜雨", "周同", "接线员", "报案人", "老城区", "派出所", "录音", "背景里有水声", "核对那份口供"),
            SeedBook("档案室", "苏眠", "纸页声", "何以安", "档案员老丁", "前任科长", "地下一层", "档案科", "登记本", "那一页被撕掉了", "找出被删的名字"),
            SeedBook("最后一位乘客", "林深", "回声", "江野", "列车长", "无票乘客", "终点站", "铁路局", "车票存根", "车厢多出一个人", "确认乘客名单")
        ),
        "武侠" to listOf(
            SeedBook("刀不留名", "古三", "刀客", "傅七", "阿绣", "无面刀", "临江镇", "刀盟", "无名刀", "刀鞘上多了道痕", "问出刀的名字"),
            SeedBook("客栈夜话", "温酒", "闲人", "程九", "掌柜娘子", "灰衣人", "打尖客栈", "镖局", "镖箱", "箱里有动静", "把镖送到"),
            SeedBook("雨刀", "寒鸦", "雨声", "沈刀", "小满", "断刀客", "雨花巷", "刀行", "断刃", "雨里有人跟着", "了结一桩旧债"),
            SeedBook("剑冢", "柳无剑", "守冢人", "顾三", "阿箬", "剑冢主人", "剑冢", "剑派", "无字剑", "断剑夜里发亮", "拔出那把剑"),
            SeedBook("江湖旧账", "陈七", "说剑", "燕来", "阿虎", "债主", "渡口", "漕帮", "欠条", "账上多了一笔", "把账还清"),
            SeedBook("山门之外", "释空", "木鱼", "慧真", "小沙弥", "山门执事", "少林下院", "山门", "度牒", "山门外的脚印", "下山走一趟")
        ),
        "言情" to listOf(
            SeedBook("簪子", "沈青", "细语", "温软", "顾清和", "母亲", "老宅", "绸缎庄", "玉簪", "簪头缺了一块", "问清那段旧事"),
            SeedBook("楼下的灯", "林一", "夜读", "苏念", "周砚", "前任", "梧桐里", "设计院", "旧照片", "那扇窗亮到很晚", "把话说清楚"),
            SeedBook("雪落那年", "顾雪", "浅唱", "江雪", "程野", "程母", "北方小城", "中学", "围巾", "雪比往年来得早", "赴一场约"),
            SeedBook("未发出的消息", "周迟", "耳语", "温言", "何以", "公司同事", "出租屋", "广告公司", "草稿箱", "输入框删了又写", "把那条发出去"),
            SeedBook("春日迟", "苏禾", "和风", "柳青", "沈砚", "柳父", "春水镇", "药铺", "药方", "药方上多了一味", "等一个人回来"),
            SeedBook("旧信封", "程晚", "暖灯", "余温", "顾南", "房东", "老楼", "邮局", "信封", "信被退回来了", "找到收信人")
        ),
        "科幻" to listOf(
            SeedBook("十一年", "陆星野", "航行日志", "沈星", "A-7", "舰长", "深空号", "舰队", "数据核", "进度条卡在九十七", "抵达目标星"),
            SeedBook("回收局", "顾数", "电子音", "何以", "同事K", "局长", "地下城", "回收局", "记忆残片", "残片自己播放了", "把记忆还回去"),
            SeedBook("它说它害怕", "苏机", "冷读", "林一", "它", "研发主管", "实验室", "研究所", "核心模块", "它主动说了话", "决定它的去留"),
            SeedBook("地下十二小时", "陈昼", "夜航", "周野", "阿蛮", "巡查队", "地下城", "市政", "通行证", "灯提前灭了", "把书带出去"),
            SeedBook("备份", "白枢", "静默", "江白", "阿零", "主机", "数据中心", "网络署", "备份盘", "备份多了一份", "找出那一份"),
            SeedBook("最后一次唤醒", "苏眠", "休眠", "程一", "护士型机器人", "董事会", "休眠舱", "殖民站", "唤醒码", "唤醒提前了十年", "弄清为什么")
        ),
        "儿童" to listOf(
            SeedBook("台灯里的小人", "米小圈", "甜豆", "小米", "奶奶", "坏脾气的猫", "老房子", "小屋", "台灯", "台灯里有呼噜声", "帮小人回家"),
            SeedBook("会发面的盆", "麦子", "面团", "阿麦", "妈妈", "隔壁阿姨", "厨房", "面包店", "面粉盆", "面团自己鼓起来", "烤出第一炉"),
            SeedBook("小狐狸的信", "柚子", "软糖", "小狐狸", "兔子", "老狼", "树林", "邮局", "信纸", "信被风吹走了", "把信送到"),
            SeedBook("水缸里的星星", "南瓜", "星星", "阿星", "爷爷", "大鹅", "院子", "小学", "水缸", "天上少了一颗星", "把星星送回去"),
            SeedBook("十一只纸鹤", "橙子", "纸鹤", "小橙", "同桌", "体育老师", "教室", "手工社", "彩纸", "纸鹤自己动了", "折完一千只"),
            SeedBook("云上的邮差", "云朵", "风铃", "小云", "白鸽", "雷公公", "云层", "邮局", "邮包", "邮包里没有信", "送完最后一封")
        )
    )

    // ---------- 源 / 设置 ----------

    private fun buildSources(): List<SourceEntity> = listOf(
        SourceEntity(1, "龙牛听书", "https://audio.example.com/rule.json", "听书", true,
            "{\"search\":\"/search?q={kw}\",\"book\":\"/book/{id}\",\"chapter\":\"/chapter/{id}\"}", 0),
        SourceEntity(2, "青柠音源", "https://lime.example.com/rule.json", "听书", true,
            "{\"search\":\"/api/search\",\"book\":\"/api/book\",\"chapter\":\"/api/chapter\"}", 1),
        SourceEntity(3, "回声书库", "https://echo.example.com/rule.json", "听书", false,
            "{\"search\":\"/s\",\"book\":\"/b\",\"chapter\":\"/c\"}", 2),
        SourceEntity(4, "本地导入", "file://local", "看书", true, "", 3),
        SourceEntity(5, "纸页书源", "https://paper.example.com/rule.json", "看书", true,
            "{\"search\":\"/search\",\"content\":\"#content p\"}", 4),
        SourceEntity(6, "墨香源", "https://ink.example.com/rule.json", "看书", true,
            "{\"search\":\"/q\",\"content\":\".read-content\"}", 5)
    )

    /**
     * Stored as string key–value pairs; app.seed.books is written as a literal 48 rather than
     * counted from the catalog.
     */
    private fun defaultSettings(): List<SettingEntity> = listOf(
        SettingEntity("app.seed.version", "1"),
        SettingEntity("app.seed.books", "48"),
        SettingEntity("reader.fontSize", "18"),
        SettingEntity("reader.lineHeight", "1.6"),
        SettingEntity("reader.theme", "paper"),
        SettingEntity("reader.turnMode", "scroll"),
        SettingEntity("reader.nightMode", "false"),
        SettingEntity("player.speed", "1.0"),
        SettingEntity("player.autoPlayNext", "true"),
        SettingEntity("player.sleepTimer", "0"),
        SettingEntity("download.concurrent", "3"),
        SettingEntity("download.onlyWifi", "true"),
        SettingEntity("sync.enabled", "false"),
        SettingEntity("ui.gridColumns", "4")
    )
}
