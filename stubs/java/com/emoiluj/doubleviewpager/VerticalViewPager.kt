// Replacement for the DoubleViewPager library's vertical pager (not served here): an androidx
// ViewPager whose pages are laid out top to bottom and that pages on vertical swipes, by turning
// each touch's axes for the ViewPager and moving every page from its place in the row into a column.
package com.emoiluj.doubleviewpager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class VerticalViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    open class SimpleOnPageChangeListener : ViewPager.SimpleOnPageChangeListener()

    init {
        setPageTransformer(false) { page, position ->
            page.translationX = -position * page.width
            page.translationY = position * page.height
        }
        overScrollMode = OVER_SCROLL_NEVER
    }

    private fun swapXY(ev: MotionEvent): MotionEvent {
        ev.setLocation(ev.y / height * width, ev.x / width * height)
        return ev
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val intercepted = super.onInterceptTouchEvent(swapXY(ev))
        swapXY(ev)
        return intercepted
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean = super.onTouchEvent(swapXY(ev))
}
