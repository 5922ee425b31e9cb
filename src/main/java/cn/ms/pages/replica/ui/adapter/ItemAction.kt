/*
 * String keys passed as the second argument of adapter onAction callbacks, naming which row
 * control was used.
 */
package cn.ms.pages.replica.ui.adapter

object ItemAction {
    const val MORE = "more"
    const val BACK = "back"
    const val SELECT = "select"
    const val DOWNLOAD = "download"
    const val DELETE = "delete"
    const val EDIT = "edit"
    const val IMPORT = "import"
    const val DISABLE = "disable"
    const val TRANSFER = "transfer"
}
