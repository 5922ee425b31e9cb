/*
 * Sets up the app process by initializing ServiceLocator, restoring the sleep timer and seeding
 * demo data on an IO coroutine, so cold start does not wait on the seed. seedLatch opens when
 * seeding ends, whether it succeeded or failed, and awaitSeed lets other code block on that for a
 * bounded time.
 */
package cn.ms.pages.replica

import android.app.Application
import android.util.Log
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.seed.DemoSeed
import cn.ms.pages.replica.feature.playback.SleepTimer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

open class ReplicaApp : Application() {

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        // 恢复睡眠定时，出错时忽略
        runCatching { SleepTimer.restore(this) }
        // 种子入库挂到 IO 协程（不阻塞冷启动）
        // 失败仅记录日志，App 仍可正常启动。
        appScope.launch {
            val t0 = System.currentTimeMillis()
            runCatching { DemoSeed.seedIfEmpty(this@ReplicaApp) }
                .onSuccess { inserted ->
                    val total = runCatching { ServiceLocator.books(this@ReplicaApp).countSync() }.getOrDefault(0)
                    Log.i(TAG, "种子完成: 新灌 $inserted 本, 现有 $total 本, 耗时 ${System.currentTimeMillis() - t0}ms")
                }
                .onFailure { Log.e(TAG, "种子失败", it) }
                .also { seedLatch.countDown() }
        }
    }

    companion object {
        private const val TAG = "ReplicaApp"
        /** 种子入库完成闸：入库结束（成功或失败）后放行 */
        @Volatile private var seedLatch = CountDownLatch(1)
        /** 等待种子入库完成；超时后直接返回，不抛出 */
        fun awaitSeed(timeoutMs: Long = SEED_WAIT_MS) { runCatching { seedLatch.await(timeoutMs, TimeUnit.MILLISECONDS) } }
        /**
         * 15,000 ms, which is 15 seconds.
         */
        const val SEED_WAIT_MS = 15_000L
    }
}
