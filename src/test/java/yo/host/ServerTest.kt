/*
 * Base class for Robolectric tests that need the app's server and WorkManager. Before each test it
 * starts a LocalServer and points ServerUrls at it. It then marks the shadow network as validated
 * internet and installs a fresh WorkManagerImpl built from the app's own configuration, with a
 * listener that counts finished worker executions. After each test it cancels all work, drops the
 * WorkManager delegate, shuts down both executors and only then stops the server. waitUntil and
 * awaitWorkers poll by idling the main looper, since worker results are posted there.
 */
package yo.host

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.impl.ExecutionListener
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import k9.AppContext
import localserver.LocalServer
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.ServerUrls
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the app against the server stand-in on 127.0.0.1, with WorkManager as the app makes it.
 */
abstract class ServerTest {
    /**
     * Set in startServer; subclasses use it to register handlers, count requests and read served
     * files.
     */
    lateinit var server: LocalServer
    /**
     * Incremented from WorkManager's threads, hence atomic; never reset, so awaitWorkers only
     * compares against its current value.
     */
    private val workersRun = AtomicInteger()
    /**
     * Kept so stopServer can shut down exactly the executors this test's WorkManager was built
     * with.
     */
    private lateinit var configuration: Configuration

    @Before
    fun startServer() {
        // A new server for every test, so request counts and registered handlers start empty.
        server = LocalServer.start()
        ServerUrls.serverUrl = server.url()
        // The device's network is up and validated, as WorkManager's CONNECTED needs on API 26+.
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        // WorkManager and its constraint trackers outlive the Application Robolectric makes for each
        // test: each test gets its own, which see this test's network (the trackers' setter takes
        // null only from Java).
        Trackers::class.java.getMethod("setInstance", Trackers::class.java).invoke(null, null)
        // The cast requires the test application to be HostApplication; its configuration supplies
        // the executors and worker factory the app uses.
        val app = RuntimeEnvironment.getApplication() as HostApplication
        configuration = app.workManagerConfiguration
        // With the delegate set, every WorkManager.getInstance call in app and test code returns
        // this instance.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
        WorkManagerImpl.getInstance(app).processor
            .addExecutionListener(ExecutionListener { _, _ -> workersRun.incrementAndGet() })
        // Tests start only after the host has loaded against this server.
        waitUntil { AppContext.getInstance().isReady }
    }

    @After
    fun stopServer() {
        // This test's WorkManager stops with it; else its threads go on into later tests and start
        // this test's workers there, against that test's app and server. Its workers are stopped (a
        // weather worker cancels its download on the main thread) and what its threads still hand on
        // is dropped.
        WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork().result.get(10, TimeUnit.SECONDS)
        // Lets main-thread work posted by the cancelled workers run before the delegate is
        // cleared.
        shadowOf(Looper.getMainLooper()).idle()
        WorkManagerImpl.setDelegate(null)
        for (executor in listOf(configuration.executor, configuration.taskExecutor)) {
            (executor as ThreadPoolExecutor).rejectedExecutionHandler = ThreadPoolExecutor.DiscardPolicy()
            executor.shutdown()
            // check throws IllegalStateException if a thread is still running after 10 s.
            check(executor.awaitTermination(10, TimeUnit.SECONDS))
        }
        server.stop()
        // Cleared so no later code reaches the stopped server's address.
        ServerUrls.serverUrl = null
    }

    /**
     * Lets the main thread run until the condition holds; fails after 10 s.
     */
    fun waitUntil(condition: () -> Boolean) {
        // Each pass runs the main looper's queued tasks and then sleeps 5 ms so worker threads can
        // progress; a condition already true returns without idling, and a timeout throws
        // IllegalStateException("timed out").
        val deadline = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Waits until count more workers have finished a run.
     */
    fun awaitWorkers(count: Int) {
        // The target is taken before waiting, so runs that finished earlier don't count: with 3
        // runs done and count 1, it waits for a fourth.
        val target = workersRun.get() + count
        waitUntil { workersRun.get() >= target }
    }
}
