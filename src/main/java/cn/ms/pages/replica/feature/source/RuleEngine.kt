/*
 * RuleEngine evaluates '@'-separated rules against a jsoup element tree. Each selector segment is
 * applied to every element in the current list, and the results are concatenated. An optional
 * trailing value token then picks which string is read from the first match. string() and
 * element() go through firstElement, while elements() keeps the whole list. The engine holds only
 * an immutable token set and two regexes, so calls may come in any order.
 */
package cn.ms.pages.replica.feature.source

import org.jsoup.nodes.Element

/**
 * 书源规则引擎 —— 只覆盖"列表页/目录页/正文页"最常见的三类规则:
 *
 *  1. 选择器类 : 带类型前缀的单段选择器, 可带下标 `.N` / `[N]`
 *  2. 文本类   : 以取值 token(文本 / html / 属性名)结尾的规则
 *  3. 元素集合 : 不带末尾 token 的规则 => 返回所有匹配元素,供后续迭代
 */
object RuleEngine {

    /** 末尾 token:结束选择器链,真正取值 */
    private val extractors = setOf("text", "ownText", "textNodes", "html", "outerHtml", "all")

    /**
     * 返回规则作用于 `root` 后取得的字符串值,找不到时返回空串。
     */
    fun string(root: Element, rule: String): String {
        if (rule.isBlank()) return ""
        val steps = split(rule)
        val last = steps.last()
        // A trailing value token is dropped from selection: for "class.title@href", class.title is
        // selected and then the href attribute is read.
        val selectorSteps = if (isExtractor(last)) steps.dropLast(1) else steps
        val el = firstElement(root, selectorSteps) ?: return ""
        val raw = when {
            !isExtractor(last) -> el.text()           // 默认取文本
            last == "text"     -> el.text()
            last == "all"      -> el.text()
            last == "ownText"  -> el.ownText()
            last == "textNodes"-> el.textNodes().joinToString("") { it.text() }
            last == "html"     -> el.html()
            last == "outerHtml"-> el.outerHtml()
            else               -> el.attr(last)
        }
        // Non-breaking and ideographic spaces become plain spaces first, so trim() also strips
        // them at the ends.
        return raw.replace('\u00A0', ' ').replace('\u3000', ' ').trim()
    }

    /**
     * 返回首个匹配的 `Element`,规则中的取值 token 会被忽略。
     */
    fun element(root: Element, rule: String): Element? {
        // Every segment that isExtractor accepts is removed, wherever it sits; if none remain,
        // firstElement returns root itself.
        val steps = split(rule).filterNot { isExtractor(it) }
        return firstElement(root, steps)
    }

    /** 返回 `root` 里所有匹配的元素(遇到末尾 token 即停止) */
    fun elements(root: Element, rule: String): List<Element> {
        if (rule.isBlank()) return emptyList()
        var list = listOf(root)
        for (step in split(rule)) {
            // Segments after the first value token are ignored.
            if (isExtractor(step)) break
            list = list.flatMap { applySelector(it, step) }
            if (list.isEmpty()) return emptyList()
        }
        return list
    }

    /**
     * This returns null as soon as a step matches nothing, and returns root when there are no
     * steps.
     */
    private fun firstElement(root: Element, steps: List<String>): Element? {
        var list = listOf(root)
        for (step in steps) {
            list = list.flatMap { applySelector(it, step) }
            if (list.isEmpty()) return null
        }
        return list.firstOrNull()
    }

    private fun split(rule: String): List<String> =
        rule.split('@').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Only the part before '[' is judged. "children", a dotted name with a type prefix, an empty
     * head and a head containing a space are all selectors. Anything else counts as a value token,
     * so "href" is a token but "tag.div" and "div p" are not.
     */
    private fun isExtractor(step: String): Boolean {
        // 只看下标括号之前的部分
        val head = step.substringBefore('[')
        if (head in extractors) return true
        if (head == "children") return false
        // 裸属性名作为末段时也属于取值 token;但带类型前缀(`tag.div`)的是选择器,不是属性名。
        if (head.indexOf('.') > 0) return false
        if (head.isEmpty()) return false
        if (' ' in head) return false
        return true
    }

    /**
     * 把形如 `tag.foo.0` / `class.a.1` / `children[2]` 的单段规则解析并应用到 `el` 上。
     */
    private fun applySelector(el: Element, step: String): List<Element> {
        // 数组索引 `.N` / `[N]` 可能位于选择器后缀,负数从末尾数起
        var s = step
        var idx: Int? = null
        // "children[2]" becomes s="children" with idx=2; a dot before the bracket is trimmed as
        // well.
        indexBracket.find(s)?.let { m ->
            s = m.groupValues[1].trimEnd('.')
            idx = m.groupValues[2].toIntOrNull()
        }
        if (idx == null) {
            indexDot.find(s)?.let { m ->
                val body = m.groupValues[1]
                // The dot index is taken only if the body still holds a dot: "class.a.1" becomes
                // "class.a" with idx 1, while "li.0" stays whole.
                if (body.contains('.')) {
                    s = body
                    idx = m.groupValues[2].toIntOrNull()
                }
            }
        }

        val firstDot = s.indexOf('.')
        // A leading dot gives an empty type, so ".foo" falls through to a CSS select.
        val type = if (firstDot > 0) s.substring(0, firstDot) else ""
        val value = if (firstDot > 0) s.substring(firstDot + 1) else s
        val matched: List<Element> = when {
            s == "children"      -> el.children()
            type == "class"      -> el.getElementsByClass(value)
            type == "id"         -> el.select("#" + cssEscape(value))
            type == "tag"        -> el.getElementsByTag(value)
            // This matches el and all its descendants whose own text contains value.
            type == "text"       -> el.allElements.asSequence()
                .filter { it.ownText().contains(value) }.toList()
            // An unparsable CSS query yields an empty list instead of throwing.
            type.isEmpty()       -> runCatching { el.select(value) }.getOrElse { emptyList() }
            else                 -> runCatching { el.select(s) }.getOrElse { emptyList() }
        }

        if (idx != null) {
            val i = idx!!
            // With 3 matches, idx -1 resolves to 2; an index out of range gives an empty list.
            val resolved = if (i < 0) matched.size + i else i
            return listOfNotNull(matched.getOrNull(resolved))
        }
        return matched
    }

    private val indexBracket = Regex("""^(.*)\[(-?\d+)]$""")
    private val indexDot     = Regex("""^(.*)\.(-?\d+)$""")

    /**
     * Any character other than a letter, digit, '_' or '-' is backslash-escaped, so the id "a.b"
     * becomes "#a\.b".
     */
    private fun cssEscape(v: String): String =
        v.map { if (it.isLetterOrDigit() || it == '_' || it == '-') "$it" else "\\$it" }.joinToString("")
}
