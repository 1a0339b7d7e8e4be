package catalogs.valioman.mainlibrary

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Spinner
import org.robolectric.RuntimeEnvironment
import com.emoiluj.doubleviewpager.HorizontalViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest : ServerTest() {
    fun open(id: Int) = Robolectric.buildActivity(Player::class.java,
        Intent(RuntimeEnvironment.getApplication(), Player::class.java).putExtra("id", id).putExtra("name", "Jazz")).setup().get()

    @Test
    fun pages() {
        val player = open(21)
        val pager = player.findViewById<HorizontalViewPager>(R.id.ViewPagerHorz)
        waitFor { pager.adapter != null }
        assertEquals(3, pager.adapter!!.count)
        assertEquals("Jazz", player.title)
        val web = pager.getChildAt(0).findViewById<WebView>(R.id.webView1)
        assertEquals("http://127.0.0.1:8089/files/p21-1.png", shadowOf(web).lastLoadedUrl)
        assertEquals("1 of 3", player.page_spinner.adapter.getItem(0))
    }
}
