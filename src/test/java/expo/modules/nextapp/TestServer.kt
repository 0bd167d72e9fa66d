package expo.modules.nextapp

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The local server that the test app.config names (127.0.0.2:8765): each path answers as routed. */
object TestServer {
    private val routes = ConcurrentHashMap<String, Triple<Int, ByteArray, Long>>()

    init {
        HttpServer.create(InetSocketAddress("127.0.0.2", 8765), 0).apply {
            createContext("/") { exchange ->
                val (code, body, pause) = routes[exchange.requestURI.path] ?: Triple(404, "missing".toByteArray(), 0L)
                val head = exchange.requestMethod == "HEAD"
                // A route with a pause waits that long before its headers and again before the second half of its body.
                Thread.sleep(pause)
                exchange.sendResponseHeaders(code, if (head) -1 else body.size.toLong())
                exchange.responseBody.use {
                    if (!head) {
                        it.write(body, 0, body.size / 2)
                        it.flush()
                        Thread.sleep(pause)
                        it.write(body, body.size / 2, body.size - body.size / 2)
                    }
                }
            }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    /** Clears the routes and the singletons that hold an earlier test's application. */
    fun reset(vararg newRoutes: Pair<String, Any>) {
        routes.clear()
        newRoutes.forEach { (path, body) -> route(path, body) }
        listOf("expo.modules.nextapp.backupDomain.BackupDomainManager" to "sharedPrefsUtil",
            "expo.modules.nextapp.backupDomain.AssetsDomainHelper" to "instance").forEach { (name, field) ->
            Class.forName(name).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    fun route(path: String, body: Any, code: Int = 200, pause: Long = 0) {
        routes[path] = Triple(code, if (body is ByteArray) body else body.toString().toByteArray(), pause)
    }

    val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until the check holds, for at most ten seconds. */
    fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", check())
    }
}
