package com.renlenor.mybuilder.features.drips_campaign

import android.view.View
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    /** Puts [title] on the screen's title and refreshes its menu. */
    fun updateMenu(view: View, title: String) {
        activity?.title = title
        activity?.invalidateOptionsMenu()
    }
}
