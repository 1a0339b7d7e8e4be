/*
 * Tests CatalogsActivity against the local catalog server that ServerTest answers with, one
 * behaviour per test: the group menus, the grid in each orientation, picking a group, the favorite
 * star, rating, leaving and opening a catalog. The helpers look up views through activity on every
 * call, so they follow whichever activity start() built last. pick() and waitFor poll the looper
 * until the server's answers reach the views. The "favorites" and "adds" preferences are read and
 * written directly, to prepare or check what the activity stored.
 */
package catalogs.valioman.mainlibrary

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CatalogsActivityTest : ServerTest() {
    lateinit var activity: CatalogsActivity
    /**
     * These are getters, not stored values, so they find views in the activity most recently
     * built, including the second one in exitAndBack.
     */
    val grid get() = activity.findViewById<RecyclerView>(R.id.RecycleView1)
    val drawer get() = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
    val nav get() = activity.findViewById<NavigationView>(R.id.nav_view).menu

    /**
     * setup() returns before the requests finish, so this waits for both answers: catalogs for the
     * grid and groups for the drawer submenu.
     */
    fun start(): CatalogsActivity {
        activity = Robolectric.buildActivity(CatalogsActivity::class.java).setup().get()
        waitFor { grid.childCount > 0 && nav.findItem(R.id.catalog_menu_groups).subMenu!!.size() > 0 }
        return activity
    }

    /**
     * Titles of one drawer submenu in order; the menu item must have a submenu, or the !! throws.
     */
    fun titles(id: Int) = nav.findItem(id).subMenu!!.let { menu -> (0 until menu.size()).map { menu.getItem(it).title.toString() } }
    /**
     * Covers only the rows attached to the grid, not every adapter item, so the list can be
     * shorter than itemCount.
     */
    fun names() = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.textView).text.toString() }
    /**
     * A group pick puts in a new adapter once its catalogs arrive, so a different adapter instance
     * marks the load as done. If the instance never changes, waitFor fails after ten seconds.
     */
    fun pick(group: Int) {
        val shown = grid.adapter
        nav.performIdentifierAction(group, 0)
        waitFor { grid.adapter !== shown }
    }
    /**
     * computeScroll steps the drawer's settling animation, so polling this inside waitFor lets the
     * drawer finish closing on Robolectric's paused clock.
     */
    fun drawerClosed() = drawer.run { computeScroll(); !isDrawerOpen(GravityCompat.START) }
    fun star() = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.catalogs_menu_refresh)
    /**
     * createdFromResId names the resource the star icon was made from, so the checks can compare
     * it with star_big_on and star_big_off.
     */
    fun starIcon() = shadowOf(star().icon).createdFromResId

    @Test
    fun start_showsToolbarBackgroundAndNoBanner() {
        start()
        assertEquals("Catalogs", activity.supportActionBar!!.title)
        assertNotNull(activity.findViewById<ImageView>(R.id.background).drawable)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView1).visibility)
    }

    @Test
    fun groups_favoritesApart() {
        // Group id 2 is stored as a favorite before the activity starts, so the first load already
        // splits the menus: Music alone under favorites, Books and Travel below.
        RuntimeEnvironment.getApplication().getSharedPreferences("favorites", 0).edit().putBoolean("2", true).commit()
        start()
        assertEquals(listOf("Music"), titles(R.id.catalog_menu_groups_favorite))
        assertEquals(listOf("Books", "Travel"), titles(R.id.catalog_menu_groups))
    }

    @Test
    fun groups_emptyAnswerAsksToCloseAndFailureToasts() {
        // Every request gets status 200 and no body. That empty answer is expected to bring up the
        // lost-connection dialog, whose positive button finishes the activity.
        answerAll(200)
        activity = Robolectric.buildActivity(CatalogsActivity::class.java).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.lost_connection), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }

        // With null the exchange closes without any status, so the request fails outright; this
        // case is expected to toast instead of showing a dialog.
        answerAll(null)
        Robolectric.buildActivity(CatalogsActivity::class.java).setup()
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.lost_connection) }
    }

    @Test
    fun catalogs_twoColumnsInPortrait() {
        start()
        // itemCount counts every catalog in the first answer, six in the test data, while names()
        // sees only attached rows, hence take(2).
        assertEquals(6, grid.adapter!!.itemCount)
        assertEquals(listOf("Novels", "Poetry"), names().take(2))
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        waitFor { grid.getChildAt(0).findViewById<ImageView>(R.id.imageView2).drawable != null }
    }

    @Test
    @Config(qualifiers = "land")
    fun catalogs_oneHorizontalRowInLandscape() {
        start()
        val layout = grid.layoutManager as GridLayoutManager
        assertEquals(1, layout.spanCount)
        assertEquals(GridLayoutManager.HORIZONTAL, layout.orientation)
    }

    @Test
    fun pickGroup_loadsItsCatalogsAndClosesDrawer() {
        start()
        // Opened without animation, so the drawer is fully open at once and the pick must close
        // it.
        drawer.openDrawer(GravityCompat.START, false)
        // Group 3 is expected to be Travel: its catalogs replace the grid and its name becomes the
        // title.
        pick(3)
        assertEquals(listOf("Mountains", "Islands"), names())
        assertEquals("Travel", activity.title)
        waitFor { drawerClosed() }
    }

    @Test
    fun favoriteStar_togglesGroupBetweenSubMenus() {
        val favorites = start().getSharedPreferences("favorites", 0)
        pick(2)
        // The star starts off because no favorite is stored. Selecting it stores key "2" and moves
        // Music into the favorites submenu.
        assertEquals(android.R.drawable.star_big_off, starIcon())
        activity.onOptionsItemSelected(star())
        assertTrue(favorites.contains("2"))
        assertEquals(listOf("Music"), titles(R.id.catalog_menu_groups_favorite))
        assertEquals(listOf("Books", "Travel"), titles(R.id.catalog_menu_groups))
        assertEquals(android.R.drawable.star_big_on, starIcon())

        // Leaving for group 1 and coming back checks that the star follows the shown group, not
        // the last tap.
        pick(1)
        assertEquals(android.R.drawable.star_big_off, starIcon())
        pick(2)
        assertEquals(android.R.drawable.star_big_on, starIcon())
        // A second tap removes the key and leaves the favorites submenu empty.
        activity.onOptionsItemSelected(star())
        assertFalse(favorites.contains("2"))
        assertEquals(listOf<String>(), titles(R.id.catalog_menu_groups_favorite))
        assertEquals(android.R.drawable.star_big_off, starIcon())
    }

    @Test
    fun rate_opensMarketOrStorePage() {
        start()
        // Robolectric does not check activities by default, so the market link is recorded even
        // though nothing handles it.
        nav.performIdentifierAction(R.id.nav_rating, 0)
        assertEquals(Uri.parse("market://details?id=info.talbetor"), shadowOf(activity).nextStartedActivity.data)

        val page = Uri.parse("https://play.google.com/store/apps/details?id=info.talbetor")
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, page),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // checkActivities(true) makes starting an unresolvable intent throw. With only the https
        // page resolvable, the market intent fails, and the activity is expected to fall back to
        // the store page.
        shadowOf(activity.application).checkActivities(true)
        nav.performIdentifierAction(R.id.nav_rating, 0)
        assertEquals(page, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun exitAndBack() {
        start()
        drawer.openDrawer(GravityCompat.START, false)
        // The first back press only closes the open drawer and shows no dialog. The second asks to
        // exit: negative keeps the activity, positive finishes it.
        activity.onBackPressed()
        waitFor { drawerClosed() }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.app_exit_msg), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { !dialog.isShowing }
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }

        start()
        // The exit item in the drawer finishes at once, with no dialog.
        nav.performIdentifierAction(R.id.nav_exit, 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openCatalog_startsPlayerCountsClicksAndNewBackground() {
        val adds = start().getSharedPreferences("adds", 0)
        // The third row is expected to be Jazz, id 21. The tap starts Player for a result with
        // request code 1111 and raises bigadd in "adds" from 0 to 1.
        grid.getChildAt(2).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Player::class.java.name, started.intent.component!!.className)
        assertEquals(21, started.intent.getIntExtra("id", 0))
        assertEquals("Jazz", started.intent.getStringExtra("name"))
        assertEquals(1111, started.requestCode)
        assertEquals(1, adds.getInt("bigadd", 0))

        // With bigadd preset to 51, one tap leaves 50 rather than adding one.
        adds.edit().putInt("bigadd", 51).commit()
        grid.getChildAt(0).performClick()
        assertEquals(50, adds.getInt("bigadd", 0))

        val background = activity.findViewById<ImageView>(R.id.background)
        val before = background.drawable
        // A cancelled result for the Player request is expected to set a new background drawable.
        // assertNotSame compares identity, not the picture.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNotSame(before, background.drawable)
    }
}
