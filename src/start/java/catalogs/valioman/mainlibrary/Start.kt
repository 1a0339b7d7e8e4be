/*
 * Drives CatalogsActivity and then Player through Robolectric as one scripted run, printing what
 * each screen holds and saving its picture. Each stage first polls with ServerTest's waitFor until
 * the server's answers have filled the views, then idles the main looper one more simulated
 * second, so the printout and PNG show settled screens. The Player is built from the intent that
 * the grid tap recorded.
 */
package catalogs.valioman.mainlibrary

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.emoiluj.doubleviewpager.HorizontalViewPager
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the catalog server replacement and CatalogsActivity under Robolectric, prints
 * what the screen shows and writes target/catalogs.png; then taps the first catalog, opens the
 * Player that the tap asks for and does the same for it (target/player.png).
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start : ServerTest() {
    /**
     * Draws the whole decor view into an ARGB bitmap the size of the window and writes it as a PNG
     * at quality 100. The activity must already be laid out, as setup() does, since a zero width
     * or height makes createBitmap throw. The target folder must exist, or opening the stream
     * throws.
     */
    fun picture(activity: Activity, name: String) {
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: target/$name")
    }

    @Test
    fun start() {
        val catalogs = Robolectric.buildActivity(CatalogsActivity::class.java).setup().get()
        val grid = catalogs.findViewById<RecyclerView>(R.id.RecycleView1)
        val drawer = catalogs.findViewById<NavigationView>(R.id.nav_view).menu
        // Both the grid rows and the groups submenu come from server answers, so the run waits for
        // both before reading anything.
        waitFor { grid.childCount > 0 && drawer.findItem(R.id.catalog_menu_groups).subMenu!!.size() > 0 }
        // Row pictures arrive after row text, so this second wait holds until every attached row's
        // image is set; otherwise the saved picture shows empty cells.
        waitFor { (0 until grid.childCount).all { grid.getChildAt(it).findViewById<ImageView>(R.id.imageView2).drawable != null } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Title: ${catalogs.title}")
        // Favorites print before the other groups; each is a submenu of the drawer menu.
        for (id in intArrayOf(R.id.catalog_menu_groups_favorite, R.id.catalog_menu_groups)) {
            val item = drawer.findItem(id)
            println("${item.title}: " + (0 until item.subMenu!!.size()).map { item.subMenu!!.getItem(it).title })
        }
        println("Grid: " + (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.textView).text })
        picture(catalogs, "catalogs.png")

        // Under Robolectric the tap does not launch Player; the shadow only records the intent,
        // which is replayed here to build Player as the app would.
        grid.getChildAt(0).performClick()
        val player = Robolectric.buildActivity(Player::class.java, shadowOf(catalogs).nextStartedActivity).setup().get()
        val pager = player.findViewById<HorizontalViewPager>(R.id.ViewPagerHorz)
        // The pager gets its adapter once the page list has come back from the server, so this
        // marks the point where Player can be read.
        waitFor { pager.adapter != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Player title: ${player.title}")
        println("Pages: ${pager.adapter?.count}")
        println("Spinner: " + (0 until player.page_spinner.count).map { player.page_spinner.getItemAtPosition(it) })
        picture(player, "player.png")
    }
}
