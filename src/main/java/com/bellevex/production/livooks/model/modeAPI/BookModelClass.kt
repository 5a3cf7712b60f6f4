package com.bellevex.production.livooks.model.modeAPI

/**
 * One volume of a Google Books response, with the parts of "volumeInfo" that the app shows.
 */
class BookModelClass(val volumeInfo: VolumeInfo? = null)

class VolumeInfo(
    val title: String? = null,
    val authors: ArrayList<String>? = null,
    val description: String? = null,
    val averageRating: Float = 0f,
    val categories: ArrayList<String>? = null,
    val imageLinks: ImageLinks? = null
)

class ImageLinks(val smallThumbnail: String? = null, val thumbnail: String? = null)
