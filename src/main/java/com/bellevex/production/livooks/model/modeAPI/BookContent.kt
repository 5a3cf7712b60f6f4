package com.bellevex.production.livooks.model.modeAPI

/**
 * A Google Books volumes response. The API leaves "items" out when nothing matches, and Gson then
 * keeps this empty list.
 */
class BookContent(val items: ArrayList<BookModelClass>? = arrayListOf())
