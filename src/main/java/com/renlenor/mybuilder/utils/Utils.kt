/*
 * Gives a created cache subfolder and the screen height in pixels; a null argument throws at !!.
 */
package com.renlenor.mybuilder.utils

import android.app.Activity
import android.content.Context
import java.io.File

object Utils {
    /** The cache folder [name], created if missing. */
    fun getDiskCacheDir(context: Context?, name: String) = File(context!!.cacheDir, name).apply { mkdirs() }

    fun getScreenHeightPixels(activity: Activity?) = activity!!.resources.displayMetrics.heightPixels
}
