package com.cleversolutions.ads

/**
 * The app's own ad, shown by the Last Page network when nothing else is set.
 */
class LastPageAdContent(
    val headline: String,
    val adText: String,
    val destinationURL: String,
    val imageURL: String,
    val iconURL: String
)
