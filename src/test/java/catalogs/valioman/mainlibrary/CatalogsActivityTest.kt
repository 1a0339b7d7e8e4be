package catalogs.valioman.mainlibrary

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogsActivityTest : ServerTest() {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(CatalogsActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.RecycleView1)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        waitFor { rv.adapter != null && menu.findItem(R.id.catalog_menu_groups).subMenu!!.size() == 3 }
        assertEquals(6, rv.adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView1).visibility)
    }
}
