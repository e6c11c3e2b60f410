package com.cleversolutions.ads

enum class AdType {
    Banner, Interstitial, Rewarded, None;

    /**
     * The bit of this type in the manager's enabled flags.
     */
    fun toFlag(): Int = when (this) {
        Banner -> 1
        Interstitial -> 2
        Rewarded -> 4
        None -> 0
    }
}
