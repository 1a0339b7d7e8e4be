/*
 * Tests Player, built directly with the id and name extras a grid tap sends, against ServerTest's
 * server: one page per URL, failed loads, the two pager modes and their saved choice, and
 * navigation by spinner, swipe, touch and back. open() waits for the horizontal pager's adapter,
 * which is set once the page list arrives. The pager and mode getters re-read the current player,
 * so they follow a reopened one. The mode lives in the "player" preferences under Hmode, true by
 * default.
 */
package catalogs.valioman.mainlibrary

import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import com.emoiluj.doubleviewpager.HorizontalViewPager
import com.emoiluj.doubleviewpager.VerticalViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest : ServerTest() {
    lateinit var player: Player
    val pagerH get() = player.findViewById<HorizontalViewPager>(R.id.ViewPagerHorz)
    val pagerV get() = player.findViewById<VerticalViewPager>(R.id.ViewPagerVert)
    val hmode get() = player.getSharedPreferences("player", 0).getBoolean("Hmode", true)

    /** Opens Player as CatalogsAdapter does and lets its pages load. */
    fun open(id: Int, load: Boolean = true): Player {
        player = Robolectric.buildActivity(Player::class.java, Intent(RuntimeEnvironment.getApplication(), Player::class.java)
            .putExtra("id", id).putExtra("name", "Jazz")).setup().get()
        // Passing load = false skips this wait, for cases where the page list fails and no adapter
        // ever appears.
        if (load) waitFor { pagerH.adapter != null }
        return player
    }

    fun choose(id: Int) = player.findViewById<Toolbar>(R.id.toolbar2).menu.performIdentifierAction(id, 0)
    fun icon(item: android.view.MenuItem) = shadowOf(item.icon).createdFromResId

    @Test
    fun pages_onePerUrlWithTitleAndSpinner() {
        open(21)
        // For id 21 the server answers get_cat.php with three URLs joined by ';', and each URL
        // gives one page.
        assertEquals(3, pagerH.adapter!!.count)
        assertEquals("Jazz", player.title)
        assertEquals(View.GONE, player.findViewById<View>(R.id.progressBar).visibility)
        val page = pagerH.getChildAt(0)
        assertEquals("http://127.0.0.1:8089/files/p21-1.png", shadowOf(page.findViewById<WebView>(R.id.webView1)).lastLoadedUrl)
        // Nothing has reported the page as finished, so its progress bar is still shown.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.progressBar1).visibility)
        assertEquals(listOf("1 of 3", "2 of 3", "3 of 3"), (0 until 3).map { player.page_spinner.getItemAtPosition(it) })

        // A picture inside the page failing to load leaves the loaded page as it is.
        val web = page.findViewById<WebView>(R.id.webView1)
        // An error for a subresource (isForMainFrame false) must neither load replacement data
        // into the page nor toast.
        shadowOf(web).webViewClient.onReceivedError(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://127.0.0.1:8089/files/gone.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        })
        assertNull(shadowOf(web).lastLoadData)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun pages_failedNon2xxOrEmptyAnswerToastsAndCloses() {
        // Status 0 keeps the normal answers. Catalog 99 is expected to have no page rows, so
        // get_cat.php answers 200 with an empty body. 500 is an error status, and null closes
        // without answering. Each case must toast lost_connection and finish.
        for (status in listOf(0, 500, null)) {
            if (status != 0) answerAll(status)
            // Clears the previous round's toast, so each round checks its own.
            ShadowToast.reset()
            open(99, load = false)
            waitFor { player.isFinishing }
            assertEquals(player.getString(R.string.lost_connection), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun modes_switchPagersIconsAndSavedMode() {
        open(21)
        assertEquals(View.VISIBLE, pagerH.visibility)
        // Vertical mode hides the horizontal pager, swaps the checked icons and stores Hmode
        // false.
        choose(R.id.player_vertical_act)
        assertEquals(View.GONE, pagerH.visibility)
        assertEquals(View.VISIBLE, pagerV.visibility)
        assertEquals(R.drawable.player_vertical_checked, icon(player.menu_V))
        assertEquals(R.drawable.player_horizontal, icon(player.menu_H))
        assertFalse(hmode)

        // Reopening reads the stored mode, so the new player starts vertical.
        open(21)
        assertEquals(View.VISIBLE, pagerV.visibility)
        choose(R.id.player_horizontal_act)
        assertEquals(View.VISIBLE, pagerH.visibility)
        assertEquals(R.drawable.player_horizontal_checked, icon(player.menu_H))
        assertEquals(R.drawable.player_vertical, icon(player.menu_V))
        assertTrue(hmode)
    }

    @Test
    @Config(qualifiers = "land")
    fun modes_landscapeForcesHorizontalHalfPages() {
        // In landscape the stored vertical mode is ignored: only the horizontal pager shows and
        // the vertical item is hidden. The stored value stays false, and each page takes half the
        // width, so two pages show side by side.
        RuntimeEnvironment.getApplication().getSharedPreferences("player", 0).edit().putBoolean("Hmode", false).commit()
        open(21)
        assertEquals(View.VISIBLE, pagerH.visibility)
        assertEquals(View.GONE, pagerV.visibility)
        assertFalse(player.menu_V.isVisible)
        assertFalse(hmode)
        assertEquals(0.5f, pagerH.adapter!!.getPageWidth(0))
    }

    @Test
    fun navigation_spinnerPagerAndActionBar() {
        open(21)
        // Choosing in the spinner moves the pager. A page change moves the spinner back in step,
        // stores the index in CatalogsActivity.PlayerCurPage and hides the action bar.
        player.page_spinner.setSelection(2)
        assertEquals(2, pagerH.currentItem)
        assertTrue(player.supportActionBar!!.isShowing)

        pagerH.setCurrentItem(1, false)
        assertEquals(1, player.page_spinner.selectedItemPosition)
        assertEquals(1, CatalogsActivity.PlayerCurPage)
        assertFalse(player.supportActionBar!!.isShowing)

        // An ACTION_UP touch anywhere on the player brings the bar back.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 0f, 0))
        assertTrue(player.supportActionBar!!.isShowing)
    }

    @Test
    fun leaving_backShowsBarAndUpCloses() {
        open(21)
        pagerH.setCurrentItem(1, false)
        // Back while the bar is hidden only shows the bar and resets PlayerCurPage to 0; the
        // player does not finish.
        player.onBackPressed()
        assertTrue(player.supportActionBar!!.isShowing)
        assertFalse(player.isFinishing)
        assertEquals(0, CatalogsActivity.PlayerCurPage)

        pagerH.setCurrentItem(2, false)
        // Up (android.R.id.home) finishes at once and also resets the shared page to 0.
        shadowOf(player).clickMenuItem(android.R.id.home)
        assertTrue(player.isFinishing)
        assertEquals(0, CatalogsActivity.PlayerCurPage)
    }
}
