/*
 * Orders files by name using case-sensitive String comparison, so "B.mp3" comes before "a.mp3".
 */
package cn.ms.pages.replica.ui.content

import java.io.File

/** 本地音乐文件按文件名排序。 */
class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
