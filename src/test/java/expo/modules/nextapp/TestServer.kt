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
    private val routes = ConcurrentHashMap<String, Pair<Int, ByteArray>>()

    init {
        HttpServer.create(InetSocketAddress("127.0.0.2", 8765), 0).apply {
            createContext("/") { exchange ->
                val (code, body) = routes[exchange.requestURI.path] ?: (404 to "missing".toByteArray())
                val head = exchange.requestMethod == "HEAD"
                exchange.sendResponseHeaders(code, if (head) -1 else body.size.toLong())
                exchange.responseBody.use { if (!head) it.write(body) }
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

    fun route(path: String, body: Any, code: Int = 200) {
        routes[path] = code to if (body is ByteArray) body else body.toString().toByteArray()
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
