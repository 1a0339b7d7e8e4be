package catalogs.valioman.mainlibrary

import CatalogServer
import android.os.Looper
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/**
 * Runs the catalog server replacement at main_url's port for all tests. It is never stopped, so
 * that no load of one test is left hanging on it; each test starts with its answers.
 */
abstract class ServerTest {
    companion object {
        /**
         * The server starts once per JVM, when a test first touches it, on port 8089, which
         * main_url points at.
         */
        val server: HttpServer by lazy { CatalogServer.start(8089) }
    }

    @Before fun answerAsReplacement() = answerWith(CatalogServer::answer)

    fun answerWith(handler: HttpHandler) {
        // createContext throws for a path that already has a context, so the old handler goes
        // first.
        server.removeContext("/")
        server.createContext("/", handler)
    }

    /** Answers every request with [status] and no body, or with no answer at all (null). */
    fun answerAll(status: Int?) = answerWith { exchange ->
        status?.let { exchange.sendResponseHeaders(it, -1) }
        exchange.close()
    }

    /** Lets the app's requests answer and its main thread run, frames included, until [done]. */
    fun waitFor(done: () -> Boolean) {
        // Each pass sleeps 20 ms of real time for the server thread and runs 20 ms of main-looper
        // time. After 10 s the assertion fails the test.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertTrue(done())
    }
}
