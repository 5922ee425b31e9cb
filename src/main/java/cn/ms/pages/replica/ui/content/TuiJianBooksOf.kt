/*
 * Maps a category name to its book list through PageContent.applyTuiJianBooksOf, reading the
 * shared filter index at call time so later filter changes take effect.
 */
package cn.ms.pages.replica.ui.content

import cn.ms.pages.replica.data.db.BookEntity

import kotlin.jvm.internal.Ref

/** 按分类和当前筛选取书单。 */
class TuiJianBooksOf(
    private val p: PageContent.TuiJianPayload,
    private val filterIndex: Ref.IntRef,
) : (String) -> List<BookEntity> {
    override fun invoke(cat: String): List<BookEntity> =
        PageContent.applyTuiJianBooksOf(p, filterIndex, cat)
}
