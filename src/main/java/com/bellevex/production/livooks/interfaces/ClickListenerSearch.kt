package com.bellevex.production.livooks.interfaces

import android.view.View

/**
 * Row clicks of the book lists: a tap on the row body and a tap on its menu button, each with the
 * row's position.
 */
interface ClickListenerSearch {
    fun onClickSearch(view: View, index: Int)

    fun onClickMenu(view: View, index: Int)
}
