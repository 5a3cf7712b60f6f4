package com.bellevex.production.livooks.interfaces

import android.view.View

/**
 * A tap on a quote row's menu button, with the row's position.
 */
interface ClickListenerQuote {
    fun onClickMenu(view: View, index: Int)
}
