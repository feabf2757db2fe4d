package com.renlenor.mybuilder.ui.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView
import com.renlenor.mybuilder.data.managers.LocalizationManager
import com.renlenor.mybuilder.data.managers.ThemeManager

/** A TextView whose text from the layout passes through [LocalizationManager]. */
class TranslatedText(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        text = LocalizationManager.translate(text.toString())
    }
}

/** A TextView in the theme's accent colour. */
class AccentedText(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        setTextColor(Color.parseColor(ThemeManager.ACCENT_COLOR()))
    }
}

class TapMaterialButton(context: Context, attrs: AttributeSet?) : Button(context, attrs)

/** A button that shows its selected state in the accent colour. */
class ToggleButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    init {
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(Color.parseColor(ThemeManager.ACCENT_COLOR())))
            addState(intArrayOf(), ColorDrawable(Color.LTGRAY))
        }
    }
}
