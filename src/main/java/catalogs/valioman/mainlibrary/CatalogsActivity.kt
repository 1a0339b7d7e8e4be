/*
 * Shows catalog groups in a navigation drawer and a grid of catalogs fetched over HTTP, along with
 * a banner ad, an interstitial ad and a favorites toggle. onCreate fetches the group list and puts
 * each group into either the favorites submenu or the regular submenu, depending on whether its id
 * is a key in the "favorites" preferences. It then loads the catalogs with no group filter.
 * Choosing a drawer item reloads the catalogs for that group, and the star action moves the
 * current group between the two submenus. CurrentGroup is shared by the request code, its response
 * handler and the star toggle, and network callbacks move to the UI thread before they touch any
 * view.
 */
package catalogs.valioman.mainlibrary

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.navigation.NavigationView

import java.io.IOException

import kotlin.random.Random

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class CatalogsActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Each key is a group id written as a decimal string. Only whether the key exists is checked;
     * the stored value is never read.
     */
    lateinit var FAVORITES: SharedPreferences
    lateinit var addsSettings: SharedPreferences

    lateinit var navigationView: NavigationView
    lateinit var progressBar: ProgressBar
    lateinit var rv: RecyclerView
    /**
     * Holds the group id most recently passed to loadCatalogs. A value of 0 means the catalogs
     * were requested without an idgroup parameter.
     */
    var CurrentGroup = 0
    /**
     * This stays null until onCreateOptionsMenu runs. A catalog response that arrives before then
     * skips the star icon update through the ?. calls.
     */
    var favoritesMenuItem: MenuItem? =null
    val okhttp: OkHttpClient = OkHttpClient()

    /**
     * Holds the last interstitial that loaded successfully, or null. loadBigAdd sets it and
     * onActivityResult shows it.
     */
    var adBigBaner: InterstitialAd? =null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_catalogs)

        // общие настройки приложения
        FAVORITES = getSharedPreferences("favorites", MODE_PRIVATE)
        addsSettings = getSharedPreferences("adds", MODE_PRIVATE)

        MobileAds.initialize(applicationContext)
        val adView1 = findViewById<AdView>(R.id.adView1)
        // The banner stays hidden until onAdLoaded shows it, so a banner that fails to load takes
        // up no space.
        adView1.visibility = View.GONE
        val request1: AdRequest = AdRequest.Builder().build()
        adView1.loadAd(request1)

        adView1.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adView1.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(p0: LoadAdError) {
                adView1.visibility = View.GONE
            }
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        rv = findViewById(R.id.RecycleView1)

        val background = findViewById<ImageView>(R.id.background)
        // nextInt(size) returns a value from 0 to size - 1, so with 19 drawables the index always
        // falls within the array.
        val randomNumber = Random.nextInt(backgrounds.size)
        background.setImageResource(backgrounds[randomNumber])

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState()

        progressBar = findViewById(R.id.progressBar)
        navigationView = findViewById(R.id.nav_view)

        // The endpoint name is appended straight to main_url, so main_url must already end with
        // any needed separator.
        val url1 = getString(R.string.main_url) + "get_group.php"

        val request = Request.Builder().url(url1).get().build()

        progressBar.visibility = View.VISIBLE
        // enqueue calls onFailure and onResponse on an OkHttp background thread, which is why
        // every view update below is wrapped in runOnUiThread.
        okhttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    showErr()
                }
            }

            @SuppressLint("NonConstantResourceId")
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // The body is read into a string on the background thread, because reading it
                    // is blocking I/O, and only the string is passed to the UI thread.
                    val strOfGroups = response.body?.string()
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        if (strOfGroups == null || strOfGroups.isEmpty()) {
                            AlertDialog.Builder(this@CatalogsActivity)
                                .setMessage(getString(R.string.lost_connection))
                                .setPositiveButton("OK") { _, _ -> finish() }.show()
                        } else {
                            // Records are separated by "~" and fields by "|". For example,
                            // "3|Books~5|Music" produces one item with id 3 and title Books and
                            // another with id 5 and title Music. fields[0] must parse as an Int
                            // and each record needs a second field.
                            val groups = strOfGroups.split("~").toTypedArray()
                            var fields: Array<String>
                            for (group in groups) {
                                fields = group.split("|").toTypedArray()
                                if (FAVORITES.contains(fields[0])) {
                                    val subMenu =
                                        navigationView.menu.findItem(
                                            R.id.catalog_menu_groups_favorite
                                        ).subMenu
                                    // The menu item id is the group id itself. This lets
                                    // onNavigationItemSelected pass itemId straight to
                                    // loadCatalogs and lets the star toggle remove the item by
                                    // CurrentGroup.
                                    val sub = subMenu?.add(
                                        R.id.catalog_menu_groups_group_favorite,
                                        fields[0].toInt(),
                                        0,
                                        fields[1]
                                    )
                                    sub?.isCheckable = true
                                } else {
                                    val subMenu =
                                        navigationView.menu.findItem(R.id.catalog_menu_groups).subMenu
                                    val sub = subMenu?.add(
                                        R.id.catalog_menu_groups_group,
                                        fields[0].toInt(),
                                        0,
                                        fields[1]
                                    )
                                    sub?.isCheckable = true
                                }
                            }
                        }
                    }
                } else {
                    // The successful branch needs no close call, because string() consumes and
                    // closes the body. The error branch closes the response explicitly.
                    response.close()
                    // showErr switches to the UI thread itself, so it can be called directly from
                    // this background callback.
                    showErr()
                }
            }
        })
        navigationView.setNavigationItemSelectedListener(this@CatalogsActivity)
        // This runs while the group request is still in flight. Both requests share progressBar,
        // so whichever finishes first hides the spinner.
        loadCatalogs(0)
    }


    /**
     * Safe to call from any thread because it posts its work to the UI thread. It hides the
     * spinner and shows the lost-connection toast.
     */
    private fun showErr() {
        runOnUiThread {
            progressBar.visibility =View.GONE
            val errMsg = getString(R.string.lost_connection)
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show()
        }
    }


    /**
     * A successful load replaces adBigBaner and a failed load clears it, so onActivityResult shows
     * only an ad that actually loaded.
     */
    fun loadBigAdd() {
        InterstitialAd.load(
            this,
            getString(R.string.banner2Big),
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    adBigBaner = ad
                }

                override fun onAdFailedToLoad(p0: LoadAdError) {
                    adBigBaner = null
                }
            }
        )
    }

    @SuppressLint("NonConstantResourceId")
    fun loadCatalogs(idgroup: Int) {
        // CurrentGroup is set before the request is sent so that a later call supersedes this one.
        // For example, if the user picks group 3 and then group 5, the response for 3 arrives
        // while CurrentGroup is 5 and is dropped.
        CurrentGroup = idgroup

        // An id of 0 or less requests every catalog with no query string. An id of 7 produces
        // "get_catalogs.php?idgroup=7".
        val p =if (idgroup > 0)  "?idgroup=$idgroup" else ""

        val urlC = getString(R.string.main_url) + "get_catalogs.php" + p

        val request = Request.Builder().url(urlC).get().build()

        progressBar.visibility = View.VISIBLE
        okhttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                showErr()
            }

            @SuppressLint("NonConstantResourceId")
            override fun onResponse(call: Call, response: Response) {

                if (response.isSuccessful) {
                    val catsstr = response.body?.string()


                    runOnUiThread{
                        // A group picked since this request was sent has its own load coming.
                        if (idgroup != CurrentGroup) return@runOnUiThread
                        progressBar.visibility = View.GONE
                        // When the body is empty, the spinner is hidden and the grid keeps its
                        // previous adapter.
                        if (catsstr == null || catsstr.isEmpty()) {
                            return@runOnUiThread;
                        }
                        // Landscape shows a single horizontally scrolling row, while portrait
                        // shows two vertical columns.
                        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                            rv.layoutManager = GridLayoutManager(
                                this@CatalogsActivity,
                                1,
                                GridLayoutManager.HORIZONTAL,
                                false
                            )
                        } else {
                            rv.layoutManager = GridLayoutManager(
                                this@CatalogsActivity,
                                2,
                                GridLayoutManager.VERTICAL,
                                false
                            )
                        }
                        // Each "~"-separated record becomes one entry handed to CatalogsAdapter.
                        rv.adapter = CatalogsAdapter(catsstr.split("~").toTypedArray())
                        // The star shows whether the group just loaded is a favorite, and it uses
                        // the same string key as the toggle.
                        if (FAVORITES.contains("$idgroup")) {
                            favoritesMenuItem?.setIcon(android.R.drawable.star_big_on)
                        } else {
                            favoritesMenuItem?.setIcon(android.R.drawable.star_big_off)
                        }
                    }
                }else {
                    response.close()
                    showErr()
                }
            }
        })
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)

        // Back first closes an open drawer. Only when the drawer is already closed does it ask
        // before finishing.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {

            AlertDialog.Builder(this@CatalogsActivity)
                .setMessage(R.string.app_exit_msg)
                .setPositiveButton("Yes") { _, _ -> finish() }
                .setNegativeButton("No", null).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.catalogs, menu)
        // The item with id catalogs_menu_refresh works as the favorites star that
        // onOptionsItemSelected toggles.
        favoritesMenuItem = menu.findItem(R.id.catalogs_menu_refresh)
        return true
    }

    @SuppressLint("NonConstantResourceId")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //  Handle action bar item clicks here. The action bar will
        //  automatically handle clicks on the Home/Up button, so long
        //  as you specify a parent activity in AndroidManifest.xml.
        return when (item.itemId) {
            R.id.catalogs_menu_refresh -> {
                var sub: MenuItem?
                    if (FAVORITES.contains("" + CurrentGroup)) {
                        FAVORITES.edit().remove("" + CurrentGroup).apply()
                        item.setIcon(android.R.drawable.star_big_off)
                        val subMenu = navigationView.menu.findItem(
                                R.id.catalog_menu_groups_favorite
                        ).subMenu
                        subMenu!!.removeItem(CurrentGroup)

                        val subMenu2 =
                            navigationView.menu.findItem(R.id.catalog_menu_groups).subMenu
                        sub = subMenu2?.add(
                            R.id.catalog_menu_groups_group, CurrentGroup, 0, title
                        )
                        sub?.isCheckable = true
                    } else {
                        // Only the key's presence matters; the value true is stored but never
                        // read.
                        FAVORITES.edit().putBoolean("" + CurrentGroup, true).apply()
                        item.setIcon(android.R.drawable.star_big_on)
                        val subMenu = navigationView.menu.findItem(R.id.catalog_menu_groups).subMenu
                        subMenu?.removeItem(CurrentGroup)
                        val subm = navigationView.menu.findItem(R.id.catalog_menu_groups_favorite).subMenu
                        sub = subm?.add(
                                R.id.catalog_menu_groups_group_favorite,
                                CurrentGroup, 0, title
                        )
                        sub?.isCheckable = true
                    }

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_rating -> {
                try {
                    // The market: URI opens a store app. When no app can handle it,
                    // ActivityNotFoundException sends the user to the web page instead.
                    val uri = Uri.parse("market://details?id=" + this.packageName)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    val uri = Uri.parse("https://play.google.com/store/apps/details?id="
                                + this.packageName)
                    val linkIntent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(linkIntent)
                }
            }

            R.id.nav_exit -> {
                finish()
            }
            else -> {
                // Any item other than rating or exit is treated as a group, with its item id used
                // as the group id.
                loadCatalogs(item.itemId)
                title = item.title
            }
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer is closed after every selection, exit included.
        drawer.closeDrawer(GravityCompat.START)
        return true
    }


    companion object {
        val backgrounds = intArrayOf(R.drawable.b1, R.drawable.b2, R.drawable.b3, R.drawable.b4,
            R.drawable.b5, R.drawable.b6, R.drawable.b7, R.drawable.b8, R.drawable.b9, R.drawable.b10,
            R.drawable.b11, R.drawable.b12, R.drawable.b13, R.drawable.b14, R.drawable.b15,
            R.drawable.b16, R.drawable.b17, R.drawable.b18, R.drawable.b19)

        @JvmField
        var PlayerCurPage = 0
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the request with this code returns, the background is picked again at random and
        // any loaded interstitial is shown.
        if (requestCode == 1111) {
            val background = findViewById<ImageView>(R.id.background)
            val randomNumber = Random.nextInt(backgrounds.size)

            background.setImageResource(backgrounds[randomNumber])

            adBigBaner?.show(this)
        }
    }


   }
