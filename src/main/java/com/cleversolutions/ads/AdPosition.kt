/*
 * Screen positions an ad can take, with Undefined as the value for none.
 */
package com.cleversolutions.ads

enum class AdPosition {
    TopCenter, TopLeft, TopRight, BottomCenter, BottomLeft, BottomRight, Center, Undefined
}
