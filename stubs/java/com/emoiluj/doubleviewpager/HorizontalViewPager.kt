// Replacement for the DoubleViewPager library's horizontal pager (not served here): an androidx
// ViewPager with the nested listener class that the app extends.
package com.emoiluj.doubleviewpager

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class HorizontalViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    open class SimpleOnPageChangeListener : ViewPager.SimpleOnPageChangeListener()
}
