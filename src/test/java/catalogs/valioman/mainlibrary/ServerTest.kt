package catalogs.valioman.mainlibrary

import CatalogServer
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf

/** Starts the catalog server replacement at main_url's port for a test class. */
abstract class ServerTest {
    companion object {
        var server: HttpServer? = null

        @BeforeClass @JvmStatic fun startServer() { server = CatalogServer.start(8089) }
        @AfterClass @JvmStatic fun stopServer() { server?.stop(0) }
    }

    /** Lets the app's background requests answer and their main-thread work run. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }
}
