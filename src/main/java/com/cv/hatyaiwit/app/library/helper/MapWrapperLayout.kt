package com.cv.hatyaiwit.app.library.helper

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * The layout that wraps the map fragment in the map screens' XML.
 */
class MapWrapperLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs)
