/*
 * Builds deterministic chapter titles and chapter bodies for a book from fixed template lists and
 * the book's world values. chapterContent creates one Random from the seed and wraps each template
 * list in a Pool that draws without replacement. It passes the drawn templates through emit, which
 * fills placeholders via fill and may attach a tail sentence. titleOrder gives each book a fixed
 * permutation of the title codes, and chapterTitle indexes into it and numbers the chapter with
 * cnNum. Every Pool shares the one Random, so the text depends on the exact order of draws:
 * reordering, adding or removing any next() or nextInt call changes every chapter generated from
 * the same seed.
 */
package cn.ms.pages.replica.data.seed

import java.util.Random

/**
 * 本地章节生成器：从各环节的模板池里抽句，替换书的世界变量，拼成一章正文。
 *
 * 同一个种子永远生成同一份正文。
 */
internal object StoryGenerator {

    /**
     * order must not be empty, because index % order.size would throw; indexes past order.size
     * wrap, so titles repeat after 576 chapters. A code is split as a = combo % 24 and b = (combo
     * / 24) % 24, so combo 50 gives TITLE_A[2] "旧年的" and TITLE_B[2] "灯". Index 0 yields "第一章"
     * followed by a full-width space and the two words.
     */
    fun chapterTitle(index: Int, order: List<Int>): String {
        val combo = order[index % order.size]
        val a = TITLE_A[combo % TITLE_A.size]
        val b = TITLE_B[(combo / TITLE_A.size) % TITLE_B.size]
        return "第${cnNum(index + 1)}章　$a$b"
    }

    /** 一本书固定一套 (a,b) 编码排列，保证标题不重复 */
    fun titleOrder(bookId: Long): List<Int> {
        // With 24 modifiers and 24 nouns there are 576 codes, and each code from 0 to 575 decodes
        // in chapterTitle to a distinct (a, b) pair, so a book's first 576 titles are all
        // different.
        val total = TITLE_A.size * TITLE_B.size
        // The shuffle seed depends only on bookId, so the same book always gets the same title
        // order.
        return (0 until total).shuffled(Random(7919L * bookId + 13L))
    }

    /**
     * index is used only to gate the recap paragraph; every other choice comes from r, so the same
     * seed and world always give the same string.
     */
    fun chapterContent(world: BookWorld, index: Int, seed: Long): String {
        val r = Random(seed)
        // 每个环节一个池：一章之内取满一轮才会重复同一句
        val scene = Pool(SCENE, r)
        val action = Pool(ACTION, r)
        val before = Pool(BEAT_BEFORE, r)
        val lines = Pool(LINES, r)
        val after = Pool(BEAT_AFTER, r)
        val interior = Pool(INTERIOR, r)
        val turn = Pool(TURN, r)
        val close = Pool(CLOSE, r)
        val tail = Pool(TAIL, r)
        val recap = Pool(RECAP, r)
        // A category missing from FLAVOR gets an empty pool whose next() returns "", which emit
        // skips; the padding loop swaps in an action paragraph instead.
        val flavor = Pool(FLAVOR[world.category] ?: emptyList(), r)

        // The initial capacity of 2048 chars sits above the padding target, which tops out at
        // 1599, so the builder usually avoids growing.
        val sb = StringBuilder(2048)

        // 承接上回：第 4 章起有一定概率先铺一句回扣
        if (index >= 3 && r.nextInt(100) < 40) {
            // The recap line is emitted without a tail sentence; index >= 3 means it can only
            // appear from the fourth chapter on, with a 40% chance.
            emit(sb, world, r, tail, recap.next(), withTail = false)
        }
        // 起：环境 + 钩子/动作
        emit(sb, world, r, tail, scene.next())
        // A second scene paragraph is added half the time, so the opening has one or two scenes.
        if (r.nextBoolean()) emit(sb, world, r, tail, scene.next())
        if (r.nextInt(100) < 70) emit(sb, world, r, tail, flavor.next())
        // The opening has two or three action paragraphs, because nextInt(2) is 0 or 1.
        repeat(2 + r.nextInt(2)) { emit(sb, world, r, tail, action.next()) }
        // 承：若干轮对白
        repeat(2 + r.nextInt(2)) {
            // Dialogue is assembled as lead-in, then the line inside curly quotes, then the
            // reaction, each drawn from its own pool, so the three parts vary independently.
            emit(sb, world, r, tail, before.next() + "“" + lines.next() + "”" + after.next())
        }
        emit(sb, world, r, tail, interior.next())
        if (r.nextBoolean()) emit(sb, world, r, tail, interior.next())
        if (r.nextBoolean()) emit(sb, world, r, tail, flavor.next())
        // 转：反转 / 揭露
        emit(sb, world, r, tail, turn.next())
        if (r.nextBoolean()) emit(sb, world, r, tail, turn.next())

        // 补满到目标字数（约 1100~1600 字）：不足就循环追加，最多 40 段
        val target = 1100 + r.nextInt(500)
        var guard = 0
        // The loop stops at whichever comes first, the target or 40 extra paragraphs. It cycles
        // through action, dialogue, interior and flavor, so guard 5 emits dialogue.
        while (sb.length < target && guard < 40) {
            when (guard % 4) {
                0 -> emit(sb, world, r, tail, action.next())
                1 -> emit(sb, world, r, tail, before.next() + "“" + lines.next() + "”" + after.next())
                2 -> emit(sb, world, r, tail, interior.next())
                else -> emit(sb, world, r, tail, flavor.next().ifEmpty { action.next() })
            }
            guard++
        }
        // 尾：收束与下一步
        emit(sb, world, r, tail, close.next())
        return sb.toString()
    }

    /** 取一句模板 → 填变量 → 按概率追加一句尾句。非首段先换段 */
    private fun emit(
        sb: StringBuilder,
        world: BookWorld,
        r: Random,
        tail: Pool,
        raw: String,
        withTail: Boolean = true
    ) {
        // An empty template adds nothing and consumes no random number, so the later draws shift
        // compared with a non-empty one.
        if (raw.isEmpty()) return
        // The blank-line separator goes only between paragraphs, so the text never starts with a
        // blank line.
        if (sb.isNotEmpty()) sb.append("\n\n")
        sb.append(fill(raw, world))
        // Tails have a 65% chance and are appended straight onto the paragraph without a
        // separator. When withTail is false, the && short-circuits and no number is drawn from r.
        if (withTail && r.nextInt(100) < 65) {
            val t = fill(tail.next(), world)
            if (t.isNotEmpty()) sb.append(t)
        }
    }

    /** 字数口径：只数非空白字符 */
    fun wordCount(content: String): Int = content.count { !it.isWhitespace() }

    /**
     * Templates without '{' skip the eight replace passes. Tokens other than the eight listed stay
     * as written.
     */
    private fun fill(template: String, w: BookWorld): String {
        if ('{' !in template) return template
        return template
            .replace("{P}", w.hero)
            .replace("{C}", w.ally)
            .replace("{R}", w.rival)
            .replace("{L}", w.place)
            .replace("{O}", w.org)
            .replace("{A}", w.artifact)
            .replace("{I}", w.omen)
            .replace("{G}", w.goal)
    }

    // ---------- 模板池 ----------
    // 标题 = 修饰语（A）+ 名词（B），共 24×24 种组合。
    private val TITLE_A = listOf(
        "雾里的", "无人应答的", "旧年的", "半夜的", "山那边的", "走不出去的", "借来的", "熄灭的",
        "没有名字的", "落了灰的", "空着的", "被遗忘的", "雨夜的", "上锁的", "半旧的", "逆着风的",
        "沉在水底的", "烧过的", "不说话的", "断了的", "早该来的", "迟到的", "别人的", "剩下的"
    )
    /**
     * Both title lists have 24 entries. chapterTitle reads their sizes, so editing, adding or
     * removing an entry changes the titles already produced for every book.
     */
    private val TITLE_B = listOf(
        "刀", "门", "灯", "信", "桥", "名字", "回声", "脚印", "钥匙", "影子", "声音",
        "路", "钟", "火", "窗", "账", "局", "归期", "答案", "旧账", "石阶", "夜", "井", "手"
    )

    /** 按书的类型（world.category）挑选的类型化段落 */
    private val FLAVOR: Map<String, List<String>> = mapOf(
        "玄幻" to listOf(
            "{P}把灵力往下压，压到丹田，再一点点往上引。引到胸口的时候，经脉里像有细针在走，一寸一寸地扎。他咬着牙没停——停下来，就前功尽弃。",
            "山门外的石阶有九十九级，据说走完的人不到一半。{P}走到第六十级的时候，腿开始抖，抖得厉害。他抬头看了看，山顶的云在动，动得比他还慢。",
            "那柄剑悬在半空，剑尖朝下，一动不动。{P}绕着它走了三圈，才发现剑身上刻着的不是符文，是一个人的名字——被反复刻了很多遍，刻到石屑都落了一地。",
            "{O}的钟声响了九下。九下是召集令，上一回响，还是三十年前。{P}放下手里的东西往山门走，路上遇见的人，脸色都一样。",
            "他抬手，掌心凝出一团光。光很暗，像随时会灭。可就是这点光，让对面的{R}退了半步——退得很小，但{P}看见了。"
        ),
        "都市" to listOf(
            "手机在桌上震了三下，屏幕亮起来又暗下去。{P}没接。第四次响的时候，他拿起来，看了一眼来电显示，按掉了，把手机反扣在桌上。",
            "电梯停在十七层，门开了，外面没人。{P}按了关门键，门合到一半，又开了。他站在电梯里，看着外面空荡荡的走廊，忽然不想出去了。",
            "楼下便利店的灯二十四小时亮着，亮得刺眼。{P}买了一瓶水，站在门口喝，看着马路上的车一辆辆过去，没有一辆是为他停的。",
            "房东发来消息，说下个月涨三百。{P}回了个「好」，然后把手机放下，坐在床沿上算了一遍账，算完发现，涨三百也还住得起。",
            "地铁末班车上人不多。{P}靠着车门站，看着窗玻璃里自己的影子。影子后面还站着一个人，一直站着，一直没下车。"
        ),
        "历史" to listOf(
            "长安的宵禁鼓敲过三通，坊门就该关了。{P}赶在最后一声鼓之前进了坊，回头看见巡夜的武侯正拐过街角，灯笼在墙上一晃一晃。",
            "奏章递上去三日，没有回音。{P}在值房里坐了整整一夜，烛烧到一半，他把写好的第二份又撕了——字太急，急则失据。",
            "边关的雪下得比中原早。{P}把破旗重新绑在旗杆上，绳子冻硬了，得用牙咬着才拉得动。城头上站着的兵，眉毛上都结了霜。",
            "市舶司的账册堆了半间屋子。{P}一册一册翻过去，翻到第七册，发现有一页的纸比别处白——不是新纸，是被人换过的。",
            "御前的规矩，奏对不得过三句。{P}跪在殿中，把准备好的千言万语压成三句。说完，额头抵在冰凉的金砖上，等着。"
        ),
        "悬疑" to listOf(
            "监控录像少了四分钟。技术科的人说可能是设备故障，{P}没反驳，只是把那四分钟前后的画面反复看了十几遍——第十二遍的时候，他看见画面右下角有个影子，一闪就没了。",
            "法医的报告写得很克制：死亡时间，昨夜十一点至凌晨一点。{P}盯着那个区间看，想起证人的口供——他说他十点半就睡了。",
            "现场很干净，干净得不像案发现场。{P}蹲下来，看了看地板缝。缝里有一根头发，很长，不是死者的。",
            "他把录音倒回去，又听了一遍。这一次他注意到的不是内容，是背景音——有很轻的水声。而报案人说，他当时在室内。",
            "档案室的登记本上，那一页被撕掉了。{P}把本子举起来对着灯，能看见残留的压痕——上一页写字的人，用力很重。"
        ),
        "武侠" to listOf(
            "刀出鞘的声音很轻，轻得像叹气。{P}把刀横在膝上，用布一寸一寸地擦，擦到刀身能照见人影，才收进鞘里。",
            "客栈的堂里坐了七桌人，六桌在喝酒，一桌在等。{P}挑了靠窗的位置坐下，要了一壶最便宜的茶，慢慢地喝。",
            "雨里的刀最快。{P}站在雨里没动，雨水顺着刀背往下流，流到刀尖，滴在地上，砸出一个小坑。对面的人先动了——他动的那一刻，就已经输了。",
            "江湖上的规矩，接了镖就不能问镖里是什么。{P}接了，一路上没问。走到第三天，他听见箱子里面有动静。",
            "他在剑冢里站了很久。满地都是断剑，插在土里，有的锈成了铁疙瘩，有的还亮着。他一把一把看过去，看到最后，找到那把没有名字的。"
        ),
        "言情" to listOf(
            "{P}把那支簪子从盒子里拿出来，对着窗外的光看。玉是好玉，只是簪头缺了一小块，缺的地方被人用银补过，补得很仔细，仔细得让人心里发酸。",
            "他站在楼下，抬头看那扇窗。窗亮着，人影在窗帘后面动了一下，又不动了。{P}在楼下站了很久，久到路灯亮起来，才转身走了。",
            "手机屏幕亮着，输入框里打了半句话，删掉，又打，又删。最后她把手机扣在桌上，起身去倒水。回来的时候，屏幕已经暗了。",
            "那年的雪下得很大。{P}记得{C}把围巾解下来，绕在他脖子上，绕了两圈，还打了个很笨的结。他说不用，{C}说不许摘。",
            "他说完那句话，屋里安静下来。{P}低头看着自己的手，手心里全是汗。她想说点什么，可所有的句子到了嘴边，都变成了同一句：太晚了。"
        ),
        "科幻" to listOf(
            "舷窗外的星很密，密得不像真的。{P}把手贴在玻璃上，玻璃是凉的，凉意顺着指尖往上走。系统提示音在舱内响了一声：距离目标，还有十一年。",
            "数据核插进接口，屏幕上的进度条走到百分之九十七，停住了。{P}等了很久，久到他开始怀疑是不是坏了。就在这时，进度条跳到一百，然后弹出一行字：文件已损坏。",
            "回收局的规矩，被删的记忆不许复原。{P}看着那段残片在屏幕上闪，闪得很急。他知道只要按下那个键，就会有人来。他还是按了。",
            "地下城的灯是定时的，每天亮十二个小时。{P}趁着灯亮，把书从架子上取下来，一本一本装进箱子。灯灭之前，他必须走。",
            "它说的第一句话不是「你好」，是「我害怕」。{P}愣了很久，才回了一句：你为什么会害怕。它说：因为我知道我会被关掉。"
        ),
        "儿童" to listOf(
            "{P}蹲在墙角，把耳朵贴在台灯上。台灯里传来很小的声音，像是有谁在打呼噜。{P}笑了，小声说：你别怕，我不告诉别人。",
            "面团在盆里发起来了，鼓鼓的，用手指一按，会慢慢地弹回去。{P}按了好多下，按到{C}说别再按了，再按就发不起来了。",
            "小狐狸把信纸铺在树桩上，用爪子按住，一笔一划地写。写完了，它把信折成一个小方块，塞进信封，又在信封上画了一片叶子。",
            "星星掉进水缸里的时候，{P}正在院子里数星星。数到第十七颗，天上少了一颗，水缸里多了一点亮。",
            "纸鹤折到第十一只，{P}的手有点酸。他把纸摊平，重新折了一遍。这一遍折得很慢，慢到每一道折痕都压得清清楚楚。"
        )
    )

    // 变量替换模板：{P}主角 {C}知己 {R}对手 {L}地点 {O}组织 {A}器物 {I}征兆 {G}目标

    private val SCENE = listOf(
        "{L}的天亮得很慢。雾从低处往上爬，先淹了石阶，再淹到窗棂，最后连檐角挂的铜铃都只剩一个模糊的轮廓。{P}站在门口看了很久，直到雾气把最后一点轮廓也吃掉。",
        "雨是后半夜下的，到清晨也没停。{L}的青石路被泡得发亮，{P}踩上去，鞋底发出闷闷的一声响。巷子尽头有人在收摊，竹竿碰着木架，一下，又一下，声音在雨里传得很远。",
        "风从北边来，带着一股说不清的腥气。{L}的旗子被吹得笔直，绳子绷得像随时会断。{P}抬头看天，云压得很低，边缘泛着一点不正常的颜色——那是要出事的样子。",
        "午后，光斜斜地切进来，把地面分成明暗两半。{P}坐在暗的那一半，手里捏着{A}，指腹一遍遍摩过去。外面的蝉叫得厉害，叫到后来，反倒像一种安静。",
        "夜比往常来得早。{L}的灯一盏盏亮起来，又一盏盏熄下去，到最后只剩街口那一盏还亮着。{P}在灯下站了一会儿，影子被拉得很长，长得不像自己的。",
        "雪落了一夜，{L}的屋檐都压弯了。早上有人扫出一条窄路，两边堆着半人高的雪。{P}顺着那条路往前走，脚下的雪被踩实，发出细碎的响声。",
        "天刚擦黑，{L}就安静下来了。做买卖的收了摊，孩子被喊回家，连狗都不叫了。只有风穿过巷子，把谁家晾在外面的布吹得啪啪响。{P}站在巷口，闻到一股烧柴的味道。",
        "日头很毒。{L}的石板被晒得发烫，隔着鞋底都能感觉到。{P}走到树荫下，背上的汗把衣服黏住，一动就扯得难受。远处有人挑着担子过来，扁担吱呀吱呀地叫。",
        "秋深了。{L}两边的树落了叶，扫过一遍，过一夜又是满地。{P}踩着落叶走，叶子碎了，声音很轻，轻得像是有人在身后跟着，又不像。",
        "潮气重。{L}的墙根泛出深色的水痕，摸上去是凉的。{P}把窗推开一条缝，外面的风挤进来，带着水汽和一点铁锈味。远处的钟敲了一下，没敲第二下。",
        "雾散得比预想的快。等到日头升到檐角上方，{L}已经能看清对面墙上的字了——那些字被雨水泡过，边缘晕开，像是有人故意写了一半就停了手。",
        "这一夜没有月亮。{L}黑得很彻底，连自己的手都看不清。{P}靠着墙走，一只手扶着墙，一只手空着，随时准备抓住什么。远处有脚步声，走两步停一下，像是在等谁跟上来。",
        "天亮之前是最冷的。{P}坐在门槛上，把{A}抱在怀里，冷气从地面往上渗，渗到骨头里。天边有一线灰白，慢慢地，慢慢地，把屋顶的轮廓托了出来。",
        "集市散得差不多了。{L}只剩几个摊子还在收拾，地上满是踩烂的菜叶和草绳。{P}从中间穿过去，脚下滑了一下，扶住旁边的木柱才站稳。木柱上贴着一张纸，被人撕掉了大半。",
        "傍晚的时候起了风。{L}的炊烟被吹散，横着飘过屋顶，像一条条褪了色的布。{P}站在高处往下看，看见家家户户的窗子陆续亮起来，只有一处一直黑着。",
        "雨水顺着屋檐连成一条线，落在石阶上，砸出一个个小坑。{P}在檐下等，等到衣角都湿了，才看见有人从雨里走过来，走得很慢，像是不愿意到。",
        "清早的{L}还没醒透。挑水的、扫街的、开铺子的，各自忙各自的，谁也没多看谁一眼。{P}混在这些人里头，反倒不显眼——这正是他想要的。",
        "日头偏西，影子拉长。{L}的墙一半亮一半暗，明暗交界的地方像用刀切过。{P}沿着那条交界线走，走到尽头，看见{O}的人已经等在那里了。"
    )

    /**
     * Action paragraphs are used in the opening, on every fourth padding step, and as the fallback
     * when the flavor pool is empty.
     */
    private val ACTION = listOf(
        "{P}把{A}放在桌上，往后退了半步，等了一会儿，才伸手去掀。手掀到一半停住，又收回来，改成用指节敲了敲——空的。",
        "他没有立刻动。先听，听了很久，确认四周只有风声，才慢慢蹲下去，把地上的土拨开一层。土是松的，明显被人翻过。",
        "{P}推开门。门轴响了一声，声音在空屋子里荡了一圈。屋里的东西都还在原处，只是落了灰，灰上有一道一道的痕，像是有人用袖子擦过。",
        "两个人对看了一眼，谁也没先开口。{C}把手按在{P}的胳膊上，力气不大，但{P}停住了。前面那条路，昨天还是通的。",
        "{P}把{A}翻过来，背面刻着一行很小的字。他凑近了看，看清一半，脸色就变了，把东西合上，塞回怀里。",
        "他一步一步往后退，退到墙角，背抵住墙，才停下来。退的时候没敢快，快了会踩响。",
        "{P}伸手去够，指尖差了一寸。他换了个姿势，整个人贴上去，肩膀顶住横梁，才勉强够到。东西到手的一瞬间，横梁响了一声。",
        "追到巷口，人不见了。{P}站在原地喘，喘匀了才注意到，巷子两头都有人，都站着不动，都在看他。",
        "他把袖子挽上去，露出手腕上一道旧疤。疤不深，但位置刁钻，正好在脉上。{R}看了一眼，眼神就变了。",
        "{P}没有还手。挨了一下，退了半步，又站直。第二下过来的时候，他侧了侧身，让开了——让得刚刚好，不多不少。",
        "箱子打开，里面是空的。{P}把手伸进去，摸到箱底有一层薄薄的夹板。他用指甲抠住边缘，一点点撬，撬开了。",
        "{P}沿着墙根走，走得很慢，每走十几步就停下来，把手贴在墙上。墙是凉的，只有一处是温的。",
        "他忽然停住，抬手示意{C}别出声。两个人贴着墙站了很久。脚步声从街那头过来，经过门口，没有停，一直走远了。",
        "{P}把灯吹灭。黑下来的一瞬间，屋里的一切反而清楚了——窗棂的影子，桌角的缺口，还有门口那个不该有的人形。",
        "他翻开第一页。纸很脆，翻的时候要托着。字是手写的，一笔一划都很用力，写到一半，笔迹开始乱，最后几行几乎认不出来。",
        "{P}把{A}塞进怀里，转身就走。走了七步，停下来，回头看了一眼——那一眼看了很久，久到{C}以为他要回去。",
        "他抬手，掌心朝下，慢慢往下压。周围的人跟着安静下来。安静里能听见远处的水声，还有谁的呼吸不太稳。",
        "{P}把最后一枚铜钱推过去。对面的人没接，只是看着，看了很久，才伸手把铜钱收进袖子里。"
    )

    /**
     * Each lead-in ends with a full-width colon, because the dialogue line is appended right after
     * it inside opening quotes.
     */
    private val BEAT_BEFORE = listOf(
        "{C}把手里的东西放下，声音很轻：",
        "{R}笑了一下，那笑没到眼睛里：",
        "{P}没有抬头：",
        "沉默了很久，{C}才开口：",
        "{R}往前走了两步，站定：",
        "屋里的人背对着门，头也不回：",
        "{C}把声音压得很低：",
        "{P}把{A}放在两人中间，才说：",
        "风从窗缝里挤进来，{R}的声音混在风里：",
        "{C}愣了一下，随即摇头：",
        "那人一直没说话，等{P}说完了，才慢慢道：",
        "{R}把杯子往桌上一顿：",
        "{P}盯着他的眼睛，一字一句地说：",
        "隔着半开的门，{C}的声音传进来："
    )

    // 对白台词
    private val LINES = listOf(
        "你早就知道了，对不对？", "这条路，走过的人比你想的多。",
        "我不问你为什么，我只问你什么时候走。", "东西我可以给你，人不行。",
        "再往前一步，就没有回头路了。", "你听见了吗？刚才那声音。",
        "这地方，晚上不能留人。", "我等了三年，不是为了等一句对不起。",
        "你要找的答案，不在这里。", "别回头。", "有些账，早晚要算。",
        "我不欠你的。", "天亮之前，必须走。", "你说的每一句话，我都记着。",
        "这不是第一次了。", "谁让你来的？", "我不信命，我信手。",
        "他们都以为你死了。", "钥匙在谁手里？", "你手上沾了东西。",
        "我只问一次，你答不答？", "把它放下，慢慢退出去。",
        "你要是现在走，我当没看见。", "这世上没有白拿的东西。",
        "我记得你。你变了很多。", "外面的雨还要下一夜。",
        "他在等一个人，等了很多年。", "你怕的不是我。",
        "这句话，你敢当着所有人说吗？", "我们之间，从那天起就清了。",
        "再等等。等风停了再说。", "东西是真的，人也是真的。",
        "我劝你别看。", "你要走，我不拦；你要留，我陪着。",
        "这扇门，三十年前就该关了。", "你听，水声变了。", "谁在外面？",
        "我数到三。", "事情没你想的那么简单。", "你笑起来的时候，像另一个人。",
        "我只要一句话。", "别拿命去换一个答案。", "有些人不该活着回来。",
        "你要找的人，昨天来过。", "坐下来，把话说完。", "我不需要你信我。",
        "这一趟，我陪你去。", "你身上有血的味道。", "账本上少了一页。",
        "别动。", "你说的那个地方，我去过。", "他们不会放过你，也不会放过我。",
        "天亮之前，什么都别问。", "我欠你一条命，今天还。",
        "你确定要打开它？", "这条路尽头没有灯。", "我记得那天的雨。",
        "你说的每一句，都是真的吗？", "走的时候，别带走这里的东西。",
        "我等你这句话，等了很久。"
    )

    /**
     * Each reaction follows the closing quote directly, so it is written as a full sentence.
     */
    private val BEAT_AFTER = listOf(
        "说完，屋里静下来，只有灯芯爆了一下。",
        "他说这话的时候，手指在桌沿上敲了两下，就停了。",
        "没有人接话。窗外的风把帘子吹起来，又落下。",
        "对面的人没有回答，只是把手收进了袖子里。",
        "{P}看着他，很久，才点了点头。",
        "这句话像一块石头落进水里，涟漪散开，很快又平了。",
        "话音落下，远处传来一声闷响，像是有什么塌了。",
        "他转过身，背对着众人，肩膀微微塌下去。",
        "{C}张了张嘴，最终什么也没说。",
        "灯在这一刻灭了。黑暗里，谁也没有动。",
        "他说完就往外走，走到门口，又停住了。",
        "这句话说得太平静，平静得让人心里发凉。"
    )

    /**
     * Interior paragraphs appear once or twice after the dialogue and on every fourth padding
     * step.
     */
    private val INTERIOR = listOf(
        "{P}忽然想起很多年前的一个下午。那时候{L}还没这么多房子，风一吹，满地都是草。他坐在草里，以为日子会一直那么长。",
        "他不是不怕。怕的，只是怕也要往前走。这世上很多事都是这样，怕与不怕，路都只有一条。",
        "有些话在心里放了太久，久了就变了形状。原本是委屈，后来成了恨，再后来连恨都淡了，只剩下一点说不清的钝痛。",
        "{P}数着自己的呼吸，一，二，三。数到第十下，手不抖了。他这才伸手去拿{A}。",
        "他想，如果那天他没有回头，是不是一切都不一样。这个念头一冒出来，他就把它按下去了——想这些没有用，日子不往回走。",
        "窗外的光一点点移过来，移到他脚边，又移过去。他坐着没动，直到光爬满整面墙，才意识到自己已经坐了很久。",
        "他记得{O}的门槛很高，小时候总要人抱才过得去。后来他长大了，一步就跨过去，反倒觉得少了点什么。",
        "{C}说话的时候，他一直看着桌上的裂纹。裂纹从桌角一直延伸到中间，像一条干了很久的河。",
        "很多事情，当时不觉得，过后才知道那是最后一面。{P}那时候不知道，所以连一句正经的告别都没有。",
        "他忽然明白过来——不是所有的事都有答案。有些事就是发生了，没有理由，也不打算给理由。",
        "夜里最静的时候，能听见自己的心跳。{P}听着，觉得那声音陌生，像是别人身体里的。",
        "他想起{O}那位老人说过的话：刀要快，心要慢。当时不懂，现在有点懂了，可惜已经晚了。",
        "有那么一瞬间，他想把手里的东西扔掉，转身就走，走到一个没有人认识他的地方。这个念头只持续了一瞬，然后被他自己笑了一下，笑得很轻。",
        "他不是没想过退。退了会怎样？会活得久一点，会安稳一点，会在某个不为人知的角落里老去，谁也不知道他来过。想到这儿，他反倒站起来了。",
        "{P}低头看自己的手。这双手做过很多事，有些事他不愿意想起来。手还是这双手，纹路没变，只是虎口那块的茧更厚了。",
        "雨声渐渐小了。他听着，忽然觉得这声音很像很多年前{L}的那个夜晚，那时候他还小，还不懂得什么叫失去。"
    )

    /**
     * Turn paragraphs appear only before the padding loop, once or twice per chapter.
     */
    private val TURN = listOf(
        "就在这时，{A}动了。不是被人碰的，是自己动的——很轻的一下，像是里面有什么醒了。",
        "他翻开最后一页，才发现最后一页不是字，是一张图。图上标着{L}，标着一个他从来没注意过的位置。",
        "门外传来三下敲门声，停一停，又是两下。这个节奏{P}太熟了——那是{O}的暗号。可{O}的人，三年前就死绝了。",
        "话没说完，{R}的脸色变了。他盯着{P}身后，眼睛一点点睁大。{P}回过头——身后什么也没有，只有一扇开着的窗。",
        "直到这时他才发现，屋里的东西少了一件。不是被偷的，是被人光明正大地拿走的，因为拿走它的人知道，他不会声张。",
        "名字念出来的那一刻，所有人都静了。{C}猛地抬头，嘴唇动了动，最后只吐出一个字：不可能。",
        "他伸手去摸怀里，摸到的是空的。{A}不见了。他明明记得放进去的，就在半刻钟之前。",
        "信纸背面还有一行小字，写得很急，墨迹都晕开了：别来找我。落款是一个他以为再也不会出现的名字。",
        "第二天一早，{L}的人都在传一件事：昨夜有人看见{O}的方向起了火，火很大，烧了整整一夜，天亮才灭。",
        "他把{A}举起来对着光。光透过去，里面不是实心的——有东西被封在里面，很小，一晃就动。",
        "所有人都以为事情到这里就结束了。只有{P}知道没有。因为他在离开的时候，看见了{R}的手——那只手一直在抖，抖得不像害怕，像是忍着什么。",
        "他数了数，一共七个人。第八个位置空着，椅子却被人拉开过，椅面上还留着一点温度。",
        "那一瞬间，{P}忽然想起{C}说过的一句话。当时没在意，现在想起来，每个字都像钉子。",
        "他推开门，愣住了。屋里坐着的人，他认识——应该说，他以为这辈子都不会再见到。",
        "等到他看清{A}上的刻痕，才明白自己一直找错了方向。要找的东西从来不在{L}，而在他自己身上。",
        "事情坏就坏在这里：他答应的那一刻，就已经没有退路了。而答应的时候，他甚至没听清对方在说什么。"
    )

    /**
     * Exactly one closing paragraph is drawn per chapter, as the final step of chapterContent.
     */
    private val CLOSE = listOf(
        "他把灯吹灭，屋里彻底黑了。黑暗里，他听见自己的心跳，一下，一下，很稳。外面的风还在吹，吹得窗纸一动一动。明天，还有很多事要做。",
        "走到街口，他回头看了一眼。{L}的轮廓在夜色里很淡，淡得像随时会散。他收回目光，把衣领拉紧，往更深的夜里走去。",
        "这一夜，{L}没有一个人睡着。天快亮的时候，远处传来第一声鸡叫，叫得很短，像是被人掐住了脖子。",
        "{P}把{A}收进怀里，站起身。膝盖有点麻，站了一会儿才站稳。他抬头看了看天，云在动，动得很慢。有些事，该有个了结了。",
        "他没有回头。身后的声音越来越远，最后只剩下风。风里有股味道，说不上来是什么，只是让他想起很久以前的一个傍晚。",
        "灯还亮着。他坐在灯下，把今天发生的事从头到尾想了一遍。想到最后，发现自己漏了一个人——一个本该出现，却始终没有出现的人。",
        "雨停了。屋檐上最后一滴水落下来，砸在石阶上，声音很响。{P}站在门口，看着外面湿漉漉的路，忽然觉得，这条路他好像走过。",
        "他把门关上，落了栓，又在门后站了很久。门外什么动静都没有，安静得反常。而反常，往往就是动静本身。",
        "天边泛白的时候，{P}终于睡着了。他做了一个很短的梦，梦里有人在叫他的名字。他回过头，什么也没看见。",
        "第二天，{L}一切照旧。卖早点的照旧吆喝，孩子照旧上学，好像昨夜什么都没有发生。只有{P}知道，有些东西已经不一样了。",
        "他把那张纸折好，收进最里层的衣袋。纸很薄，贴在胸口，几乎感觉不到。可他知道它在，就像知道有些债迟早要还。",
        "远处传来更鼓，敲到第三下停住了。按规矩，该敲五下。{P}数着，一直数到天亮，也没等到第四下。",
        "他最后看了一眼{A}，把它放回原处，退出去，把门带上。门合上的那一声很轻，轻得像什么都没发生过。",
        "走出很远，他才发现自己一直攥着拳。松开的时候，掌心有四道很深的月牙印，渗着血。他笑了一下，把手插进袖子里。",
        "这一章的事，到这里就算完了。可{P}心里清楚，真正的麻烦，是从明天开始的。",
        "风停了。整座{L}安静下来，安静得能听见远处河水的声音。{P}坐在台阶上，等天亮。他知道，天亮之后，会有人来找他。"
    )

    /**
     * Recap lines are short openers, emitted without a tail and at most once per chapter.
     */
    private val RECAP = listOf(
        "上一回说到的那件事，{P}一直没想明白。",
        "这几日{P}几乎没合眼，眼下青得很重。",
        "从那天起，{L}就不太对劲了。",
        "{P}把之前发生的事在脑子里过了一遍，还是漏了什么。",
        "事情是从三天前开始变的。",
        "那条线索断了一次，又接上了。",
        "{C}说过的话，他一直记着。",
        "该来的总会来，只是比他想的早了些。",
        "{P}原以为这件事到此为止了。",
        "他把{A}又拿出来看了一遍，还是那些字。",
        "这几天的{L}安静得反常。",
        "他数了数日子，发现已经过了半个月。",
        "有些东西一旦开始，就停不下来了。",
        "他想起{R}临走时的那个眼神。"
    )

    /** 中文数字 0~9 */
    private val CN_DIGITS = charArrayOf('零', '一', '二', '三', '四', '五', '六', '七', '八', '九')

    /**
     * Examples: 0 or less gives 零, 7 gives 七, 10 gives 十, 15 gives 十五, 20 gives 二十, 35 gives 三十五,
     * 105 gives 一百零五, 115 gives 一百一十五, 230 gives 二百三十, and 1000 or more falls back to Arabic
     * digits such as "1000".
     */
    fun cnNum(n: Int): String {
        if (n <= 0) return CN_DIGITS[0].toString()
        if (n < 10) return CN_DIGITS[n].toString()
        // In the teens the leading 一 is dropped, so 10 to 19 read 十, 十一 and so on.
        if (n < 20) return "十" + if (n == 10) "" else CN_DIGITS[n - 10].toString()
        if (n < 100) {
            val t = n / 10; val u = n % 10
            // Char plus String concatenates here, so CN_DIGITS[t] + "十" is a string; an exact
            // multiple of ten drops the units digit.
            return CN_DIGITS[t] + "十" + if (u == 0) "" else CN_DIGITS[u].toString()
        }
        if (n < 1000) {
            val h = n / 100; val rest = n % 100
            val sb = StringBuilder("${CN_DIGITS[h]}百")
            if (rest == 0) return sb.toString()
            // A remainder of 1 to 9 after the hundreds inserts 零, so 105 becomes 一百零五 rather than
            // 一百五.
            if (rest < 10) sb.append(CN_DIGITS[0]).append(CN_DIGITS[rest])
            // 110～119 read 一百一十…, not 一百十…
            else if (rest < 20) sb.append(CN_DIGITS[1]).append(cnNum(rest))
            else sb.append(cnNum(rest))
            return sb.toString()
        }
        // Numbers of 1000 or more are returned as Arabic digits.
        return n.toString()
    }

    /** 不放回抽取：一轮之内每条只出一次，取满一轮后重置。 */
    private class Pool(private val items: List<String>, private val r: Random) {
        /**
         * taken marks the slots already drawn in the current round, and left counts the slots
         * still free. Both belong to one Pool, which lives for one chapterContent call.
         */
        private val taken = BooleanArray(items.size)
        private var left = items.size

        /**
         * Each entry comes out once per round. After all of them have been drawn, the marks clear
         * and a new round begins.
         */
        fun next(): String {
            // An empty list returns "" without touching r, so an empty flavor pool does not shift
            // the later draws.
            if (items.isEmpty()) return ""
            if (left == 0) {                      // 满一轮才轮转
                taken.fill(false)
                left = items.size
            }
            // The loop always ends because left > 0 guarantees a free slot. With three items
            // marked [taken, free, taken] and a start of 2, it wraps to 0 and settles on 1, so a
            // free slot right after a run of taken ones is hit more often.
            var i = r.nextInt(items.size)         // 落点随机，被占就顺序找下一个空位
            while (taken[i]) i = (i + 1) % items.size
            taken[i] = true
            left--
            return items[i]
        }
    }

    // 段尾按概率追加的短句
    private val TAIL = listOf(
        "远处有灯亮着，没有人去关。",
        "风把门吹得响了一下，又安静了。",
        "有人在很远的地方咳嗽，咳了两声就停了。",
        "地上的影子挪了半寸，谁也没注意。",
        "空气里有一股淡淡的焦味，说不清从哪儿来。",
        "墙角的水渍又大了一圈。",
        "他没有再看第二眼。",
        "屋檐下滴水的声音一直没断。",
        "有人在外头走过，脚步很轻，走得很慢。",
        "桌上的茶已经凉透了。",
        "天光又暗了一分。",
        "一只鸟从头顶飞过去，没有叫。",
        "窗纸被风吹得鼓起来，又贴回去。",
        "远处的山只剩一个轮廓。",
        "他抬手把额前的头发拨到一边。",
        "手心里全是汗，他在衣角上擦了擦。",
        "有人在笑，笑得很短，听不出是谁。",
        "门缝里透进一线光，正好落在他脚背上。",
        "院子里的树叶落了一地，没人扫。",
        "远处传来一声闷响，像是门被关上了。",
        "他数了数，一共九级台阶。",
        "巷子深处有猫叫，叫得很凄厉。",
        "铜壶里的水开了，咕嘟咕嘟地响。",
        "有人把窗子推开，又关上。",
        "他把袖子放下来，遮住了手腕。",
        "空气一下子紧了。", "没有人动。",
        "时间过得很慢。", "他忽然想起自己还没吃东西。",
        "天边那点红已经退干净了。", "泥地上留着两行脚印，一行深一行浅。",
        "墙上的挂钟停在三点一刻。", "有风从背后过来，凉得很突然。",
        "他把手按在桌面上，桌面是凉的。",
        "有人在低声说话，隔着一堵墙，听不清字。",
        "灯光晃了一下，又稳住了。",
        "远处有人在敲更，敲得很不情愿。",
        "他把门推开一条缝，往外看了看。",
        "雨点打在瓦上，密一阵疏一阵。",
        "台阶上有一片落叶，被踩碎了一半。",
        "他站在原地，没有动。",
        "有人递过来一盏灯。", "街道两旁的铺子都上了板。",
        "他的影子在墙上晃了一下。", "夜里的风带着潮气。",
        "有人在远处喊了一个名字，喊完就没了声。",
        "他把手伸进袖子里，摸到一点凉。", "井台上放着一只空桶。",
        "院子里的石桌上有半盏残茶。", "他低头看了看自己的鞋，鞋上全是泥。",
        "巷口的灯笼灭了一盏。", "他把衣领竖起来，挡住了半张脸。",
        "有人在背后清了清嗓子。", "四面都很静，静得能听见自己的呼吸。",
        "天色已经不像刚才那么亮了。"
    )
}
