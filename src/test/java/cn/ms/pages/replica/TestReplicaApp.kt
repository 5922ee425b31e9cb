package cn.ms.pages.replica

import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.AppDatabase
import cn.ms.pages.replica.feature.playback.SleepTimer
import cn.ms.pages.replica.ui.playback.AudioEngine
import cn.ms.pages.replica.ui.playback.Playback
import cn.ms.pages.replica.ui.settings.Prefs
import java.util.concurrent.CountDownLatch

/**
 * Robolectric starts this in place of ReplicaApp (a class named Test + the application's name).
 * The app's singletons outlive a test in the shared sandbox, so each test first drops them and the
 * database, then runs the app's own start and waits for its seeding, as a fresh install would.
 */
class TestReplicaApp : ReplicaApp() {
    private var started = false

    override fun onCreate() {
        // a test that starts the app again gets the app's own second start
        if (started) return super.onCreate()
        started = true
        (field(AppDatabase::class.java, "INSTANCE").get(null) as AppDatabase?)?.close()
        for ((owner, name) in listOf(
            AppDatabase::class.java to "INSTANCE", ServiceLocator::class.java to "appContext",
            Prefs::class.java to "sp", AudioEngine::class.java to "controller", AudioEngine::class.java to "future",
            SleepTimer::class.java to "appContext", Playback::class.java to "appContext", Playback::class.java to "tts",
        )) field(owner, name).set(null, null)
        field(Playback::class.java, "index").set(null, -1)
        field(ReplicaApp::class.java, "seedLatch").set(null, CountDownLatch(1))
        deleteDatabase(AppDatabase.DB_NAME)
        super.onCreate()
        awaitSeed()
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
}
