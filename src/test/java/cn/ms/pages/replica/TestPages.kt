package cn.ms.pages.replica

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import androidx.test.core.app.ApplicationProvider
import cn.ms.pages.replica.ui.adapter.ItemAdapter
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/* Helpers the Robolectric tests share. */

/** Pages load on a worker thread and apply on the main looper: run it until [done]. */
internal fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (runCatching(done).getOrDefault(false)) return
        Thread.sleep(20)
    }
    fail("not done in time")
}

/** Opens a page once the app's start has seeded the database. */
internal fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(ApplicationProvider.getApplicationContext(), cls)): T {
    ReplicaApp.awaitSeed()
    return Robolectric.buildActivity(cls, intent).setup().get()
}

@Suppress("UNCHECKED_CAST")
internal fun <T> items(list: ListView?): List<T> = (list!!.adapter as ItemAdapter<T>).items

/** [v] and every view below it. */
internal fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** The first Button on [a]'s page labelled exactly [text]. */
internal fun button(a: Activity, text: String): Button =
    views(a.window.decorView).filterIsInstance<Button>().first { it.text.toString() == text }
