package catalogs.valioman.mainlibrary

import CatalogServer
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Runs the catalog server replacement at main_url's port around each test. */
abstract class ServerTest {
    var server: HttpServer? = null

    @Before fun startServer() { server = CatalogServer.start(8089) }
    @After fun stopServer() { server?.stop(0) }

    /** Puts a server that answers every request with [status] and no body in its place, or none. */
    fun replaceServer(status: Int?) {
        server?.stop(0)
        server = status?.let { code ->
            HttpServer.create(InetSocketAddress("127.0.0.1", 8089), 0).apply {
                createContext("/") { it.sendResponseHeaders(code, -1); it.close() }
                start()
            }
        }
    }

    /** Lets the app's requests answer and its main thread run, frames included, until [done]. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertTrue(done())
    }
}
