/*
 * Keeps a lock-guarded stack of shown dialogs so the newest live one can be closed, pruning
 * dismissed ones on every call.
 */
package cn.ms.pages.replica.ui.behavior

import android.app.Dialog

object Dialogs {
    private val open = mutableListOf<Dialog>()

    fun track(d: Dialog) {
        synchronized(open) {
            open.removeAll { !it.isShowing }
            // A dialog tracked twice keeps its first position rather than moving to the top.
            if (!open.contains(d)) open.add(d)
        }
    }

    /** Dismisses the most recently tracked live dialog. Returns true if one was closed. */
    fun dismissTop(): Boolean {
        synchronized(open) {
            open.removeAll { !it.isShowing }
            val top = open.lastOrNull() ?: return false
            top.dismiss()
            open.remove(top)
            return true
        }
    }

    fun hasOpen(): Boolean = synchronized(open) { open.removeAll { !it.isShowing }; open.isNotEmpty() }
}
