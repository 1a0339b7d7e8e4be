/*
 * Supplies a ViewPager with one page per URL. Each page is an inflated layout holding a WebView
 * and a progress bar. The constructor copies the array into links, which fixes the page count.
 * instantiateItem builds and wires each page, starts loading its URL, attaches it to the container
 * and returns the view itself as the page key. destroyItem and isViewFromObject both rely on that
 * view being the key.
 */
package catalogs.valioman.mainlibrary

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.viewpager.widget.PagerAdapter

/**
 * Each entry of data is a URL loaded into one WebView page.
 */
class PagesAdapter constructor(ctx: Context, data: Array<String>): PagerAdapter()  {
    var inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var links = mutableListOf<String>()
    var ctx_: Context = ctx

    /**
     * Entries are copied into a separate list, so reassigning an element of the passed array later
     * does not change which URL a page loads.
     */
    init {
        for (arg in data) {
            this.links.add(arg)
        }
    }

    override fun getCount(): Int {
        return links.count();
    }

    /**
     * The value is a fraction of the pager width: 0.5 in landscape puts two pages side by side,
     * and any other orientation gives full-width pages.
     */
    override fun getPageWidth(position: Int): Float {
        var pW = 1f
        if (ctx_.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pW = 0.5f
        }
        return pW
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated without a parent; container.addView further down is what attaches it.
        val itemView: View = inflater.inflate(R.layout.page_image, null)
        val bar = itemView.findViewById<ProgressBar>(R.id.progressBar1)
        // The bar is reset to a determinate 0 to 100 range so that onProgressChanged can fill it
        // directly with the WebView's percentage.
        bar.isIndeterminate = false
        bar.progress = 0
        bar.max = 100
        bar.visibility = View.VISIBLE
        val webView: WebView = itemView.findViewById(R.id.webView1)
        val webClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // A failed main page is replaced by an empty dark page and a toast, so a broken
                // site is never left on screen.
                view.loadData("<html> <body bgcolor=\"#010302\"></body></html>", "text/html", "utf-8");
                Toast.makeText(ctx_, ctx_.getString(R.string.lost_connection), Toast.LENGTH_LONG).show()
            }

            override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError) {
                // Newer API levels call this overload for every resource; only the page's own
                // failure forwards to the older one, so both share one handling path.
                if (req.isForMainFrame) onReceivedError(view, rerr.errorCode, rerr.description.toString(), req.url.toString())
            }



            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                // HTTP errors are ignored
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                view?.setBackgroundColor(Color.TRANSPARENT);

                view?.evaluateJavascript("var link = document.createElement('meta');" +
                        "  link.setAttribute('name', 'transparent');" +
                        "  link.content = 'true';" +
                        "  document.getElementsByTagName('head')[0].appendChild(link);" +
                        "", null)
            }
        }
        webView.webViewClient = webClient
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                bar.progress = newProgress
                // The bar is hidden from 95 onward rather than at 100, so a report of 96 already
                // removes it.
                if (newProgress >= 95) bar.visibility = View.GONE
                super.onProgressChanged(view, newProgress)
            }
        }
        webView.webViewClient = webClient

        val webSettings: WebSettings = webView.getSettings()

        webSettings.setBuiltInZoomControls(true)
        webSettings.setJavaScriptEnabled(true)
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY

        webView.isScrollbarFadingEnabled = true
        webSettings.setDisplayZoomControls(false)

        webView.setBackgroundColor(Color.TRANSPARENT)

        // The pager asks only for positions 0 to getCount() minus 1, so this index stays inside
        // links.
        webView.loadUrl(links[position])

        container.addView(itemView)
        // Returning the view as the key is what lets isViewFromObject compare by identity and lets
        // destroyItem cast it back to View.
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
