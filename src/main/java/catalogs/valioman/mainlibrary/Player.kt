/*
 * Shows one catalog as a swipeable gallery of page images, fetched over HTTP with the catalog id
 * from the launching intent. The reply is a semicolon-separated list that feeds both a horizontal
 * and a vertical pager, and only one pager is visible at a time. The visible pager, a page spinner
 * in the toolbar and the static CatalogsActivity.PlayerCurPage are kept in step, and PlayerCurPage
 * is reset to 0 when the screen closes. The reply handler needs menu_H, menu_V and page_spinner,
 * which onCreateOptionsMenu assigns, and the chosen scroll direction persists in the "player"
 * preferences under "Hmode".
 */
package catalogs.valioman.mainlibrary

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.emoiluj.doubleviewpager.HorizontalViewPager
import com.emoiluj.doubleviewpager.VerticalViewPager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.io.IOException
import kotlin.random.Random
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class Player : AppCompatActivity() {
    /**
     * Filled by splitting the server reply; the page listeners read its size to tell whether the
     * current page is the last one.
     */
    var images: Array<String>? = emptyArray()
    lateinit var progressBar: ProgressBar

    lateinit var settings: SharedPreferences
    /**
     * Both are lateinit and assigned in onCreateOptionsMenu, so reading them before the menu
     * exists throws UninitializedPropertyAccessException.
     */
    lateinit var menu_H: MenuItem
    lateinit var menu_V: MenuItem

    /**
     * Assigned in onCreate before the request starts, so later code dereferences them with !!.
     */
    var pagerV: VerticalViewPager? = null
    var pagerH: HorizontalViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // API 30 and later hide the status bar through the insets controller; older releases fall
        // back to the fullscreen window flag.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                window.insetsController?.hide(WindowInsets.Type.statusBars())
            }
            else -> {
                @Suppress("DEPRECATION")
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }

        settings = getSharedPreferences("player", MODE_PRIVATE)

        val toolbar = findViewById<Toolbar>(R.id.toolbar2)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDefaultDisplayHomeAsUpEnabled(true); // show back button
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setShowHideAnimationEnabled(true)


        progressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        val iv = findViewById<ImageView>(R.id.player_background)
        // Random.nextInt(size) picks an index from 0 to size-1, so an empty backgrounds array
        // would throw IllegalArgumentException.
        iv.setImageResource(CatalogsActivity.backgrounds[Random.nextInt(CatalogsActivity.backgrounds.size)])


        val adView1 = findViewById<AdView>(R.id.adView1)
        // The banner stays GONE until onAdLoaded, so a failed load leaves no empty space.
        adView1.visibility = View.GONE
        val adRequest1 = AdRequest.Builder().build()
        adView1.loadAd(adRequest1)
        adView1.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adView1.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(errorCode: LoadAdError) {
                adView1.visibility = View.GONE
            }
        }


        pagerH = findViewById<HorizontalViewPager>(R.id.ViewPagerHorz)
        pagerV = findViewById<VerticalViewPager>(R.id.ViewPagerVert)



        // For an intent extra "id" of 12 the URL ends in "get_cat.php?idcat=12"; a missing extra
        // sends idcat=0.
        val request = Request.Builder()
            .url("${resources.getString(R.string.main_url)}get_cat.php?idcat=${intent.getIntExtra("id", 0)}")
            .get()
            .build()

        val client = OkHttpClient()

        client.newCall(request).enqueue(object : Callback {

            // OkHttp runs this on a background thread, which is why the error helper switches to
            // the UI thread.
            override fun onFailure(call: Call, e: IOException) {
                showErrAndFinishActivity()
            }

            override fun onResponse(call: Call, response: Response) {
                
                // Only 2xx replies are parsed; any other status closes the body and ends the
                // screen.
                if (response.isSuccessful){
                    val s = response.body?.string()
                    // OkHttp calls onResponse on a background thread, so every view change here is
                    // posted to the UI thread through the toolbar, which runs it after the toolbar's
                    // menu is created; the body is read before posting because it can be consumed
                    // only once.
                    toolbar.post {
                        progressBar.visibility = View.GONE
                        if (s == null || s.isEmpty()){
                            showErrAndFinishActivity()
                            return@post
                        }else{
                            // The split keeps every piece, so "a.jpg;b.jpg" gives two pages and
                            // "a.jpg;b.jpg;" gives three, the last one empty.
                            images = s.split(";").toTypedArray()
                            if (images == null || images!!.isEmpty()) {
                                showErrAndFinishActivity()
                                return@post
                            }
                            // Each pager gets its own adapter over the same list.
                            pagerH!!.adapter = PagesAdapter(this@Player, images!!)
                            pagerV!!.adapter = PagesAdapter(this@Player, images!!)
                            // The vertical pager starts hidden; the orientation branch below picks
                            // the visible one.
                            pagerV!!.visibility = View.GONE
                            pagerH!!.clipToPadding = false
                            pagerV!!.clipToPadding = false
                            pagerH!!.pageMargin = 20
                            pagerV!!.setPageMargin(20)

                            // On every page change the spinner is moved and the shared page is
                            // stored. The toolbar is hidden on middle pages and shown on the first
                            // and last: with 5 images, positions 0 and 4 show it and 1 to 3 hide
                            // it.
                            pagerH!!.setOnPageChangeListener(object : HorizontalViewPager.SimpleOnPageChangeListener() {
                                override fun onPageSelected(position: Int) {
                                    super.onPageSelected(position)
                                    page_spinner.setSelection(position)
                                    CatalogsActivity.PlayerCurPage = position
                                    if (position + 1 != images!!.size && position != 0){
                                        supportActionBar!!.hide()
                                    }else{
                                        supportActionBar!!.show()
                                    }
                                }
                            })

                            pagerV!!.setOnPageChangeListener( object : VerticalViewPager.SimpleOnPageChangeListener() {
                                override fun onPageSelected(position: Int) {
                                    super.onPageSelected(position)
                                    page_spinner.setSelection(position)
                                    CatalogsActivity.PlayerCurPage = position
                                    if (position + 1 != images!!.size && position != 0){
                                        supportActionBar!!.hide()
                                    }else{
                                        supportActionBar!!.show()
                                    }
                                }
                            })
                            // Labels are 1-based: with 3 images the format string gets (1,3),
                            // (2,3) and (3,3).
                            val pager_items_page_arr = Array<String>(images!!.size){i -> getString(R.string.player_page_x_of_y, i+1, images!!.size)}
                            val spinnerAdapter = PageSpinnerAdapter(this@Player, android.R.layout.simple_spinner_dropdown_item,  pager_items_page_arr)
                            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            page_spinner.adapter = spinnerAdapter
                            // Restoring the shared page through the spinner fires its listener,
                            // which moves the visible pager to that page.
                            page_spinner.setSelection(CatalogsActivity.PlayerCurPage)

                            title = intent.getStringExtra("name")

                            // Landscape always uses the horizontal pager and hides the vertical
                            // option; the stored Hmode is neither read nor changed.
                            if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                pagerH!!.visibility = View.VISIBLE
                                pagerV!!.visibility = View.GONE
                                menu_H.setIcon(R.drawable.player_horizontal_checked)
                                menu_V.setIcon(R.drawable.player_vertical) // change icon here
                                menu_V.isVisible = false
                            } else {
                                // In portrait the stored "Hmode" choice (horizontal by default) is
                                // applied by calling the menu handler directly, so the pager,
                                // icons and saved preference go through one path; menu_H and
                                // menu_V are set, as this runs after the options menu is created.
                                onOptionsItemSelected(if (settings.getBoolean("Hmode", true)) menu_H else menu_V)
                            }
                        }
                    }
                }else{
                    response.close()
                    showErrAndFinishActivity()
                }
            }
        })
    }

    /**
     * Wrapped in runOnUiThread so the OkHttp callbacks can call it directly.
     */
    private fun showErrAndFinishActivity(){
        runOnUiThread {
            progressBar.visibility = View.GONE
            Toast.makeText(this, getString(R.string.lost_connection), Toast.LENGTH_LONG).show()
            this@Player.finish()
        }
    }

    // Auto-hiding panel
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The superclass runs first so the pagers and toolbar still get the event. Afterwards, a
        // finger lifted within the action bar's height from the top reveals the bar that the page
        // listeners hid.
        super.dispatchTouchEvent(ev)
        if(ev.action == MotionEvent.ACTION_UP){
            if (ev.y <= supportActionBar!!.height) {
                if(!supportActionBar!!.isShowing){
                    supportActionBar!!.show()
                }
            }
        }

        return false
    }


    /**
     * Assigned in onCreateOptionsMenu; the page listeners and the reply handler use it.
     */
    lateinit var page_spinner: Spinner

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.player_actions, menu)

        menu_H = menu.findItem(R.id.player_horizontal_act)
        menu_V = menu.findItem(R.id.player_vertical_act)

        val spinner = menu.findItem(R.id.player_spinner1)
        // The menu item's action view must be a Spinner, or this cast throws ClassCastException.
        page_spinner = spinner.actionView as Spinner

        page_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Whichever pager is not hidden receives the jump. The horizontal one counts as
                // active whenever the vertical one is GONE.
                if (pagerV!!.visibility == View.GONE) {
                    pagerH!!.setCurrentItem(position, true)
                } else pagerV!!.setCurrentItem(position, true)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Matches the landscape branch in the reply handler, which also hides this item.
        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            menu_V.isVisible = false
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Also called directly from the reply handler to apply the saved mode. A mode item shows its
     * pager and hides the other, jumps to the shared page, swaps both icons to mark the choice and
     * saves Hmode.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when(item.itemId){
            android.R.id.home ->{
                // finish is overridden below, so leaving through the up button also resets the
                // shared page.
                finish()
                return true
            }
            R.id.player_horizontal_act ->{
                pagerH!!.visibility = View.VISIBLE
                pagerV!!.visibility = View.GONE
                pagerH!!.setCurrentItem(CatalogsActivity.PlayerCurPage,true)
                item.setIcon(R.drawable.player_horizontal_checked) // change icon here
                menu_V.setIcon(R.drawable.player_vertical) // change icon here
                settings.edit().putBoolean("Hmode", true).apply()
                return true
            }
            R.id.player_vertical_act ->{
                pagerH!!.visibility = View.GONE
                pagerV!!.visibility = View.VISIBLE
                pagerV!!.setCurrentItem(CatalogsActivity.PlayerCurPage,true)
                item.setIcon(R.drawable.player_vertical_checked) // change icon here
                menu_H.setIcon(R.drawable.player_horizontal) // change icon here
                settings.edit().putBoolean("Hmode", false).apply()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Recolours only the collapsed spinner view; dropdown rows use ArrayAdapter's default
     * getDropDownView and keep their default look.
     */
    class PageSpinnerAdapter(private val ctx: Context, resourceId: Int, items: Array<String>) : ArrayAdapter<String>(ctx, resourceId, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val position_view: View = super.getView(position, convertView, parent)

            val selected_tv = position_view.findViewById<TextView>(android.R.id.text1)
            selected_tv.setTextColor(ContextCompat.getColor(ctx, R.color.common_google_signin_btn_text_dark))
            return position_view
        }
    }


    /**
     * Resets the shared page and brings back a hidden toolbar. The superclass is not called, so
     * the default back handling does not run here.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        CatalogsActivity.PlayerCurPage = 0
        if(!supportActionBar!!.isShowing){
            supportActionBar!!.show()
        }
    }

    /**
     * Every exit through finish, including the error path and the up button, resets the shared
     * page so the next catalog opens at its first page.
     */
    override fun finish() {
        CatalogsActivity.PlayerCurPage = 0
        super.finish()
    }
}
