/*
 * Sets a view visible, invisible (space kept) or gone, and makes a substring of a SpannableString
 * run a callback when tapped.
 */
package com.renlenor.mybuilder.extensions

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/** Makes the words [link] in [text] clickable. */
fun withClickableSpan(text: SpannableString, link: String, onClick: () -> Unit): SpannableString {
    // Only the first match of [link] gets the span, and [link] must occur in [text].
    val start = text.indexOf(link)
    text.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) = onClick()
    }, start, start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return text
}
