/*
 * Orders files largest first by swapping the arguments to compareValues; a missing file reports
 * length 0 and sorts last.
 */
package cn.ms.pages.replica.ui.content

import java.io.File

/** 本地音乐文件按大小从大到小排序。 */
class FileSizeDescendingComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(b.length(), a.length())
}
