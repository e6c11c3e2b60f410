/*
 * A load error whose toString gives, e.g., "Adapter not found (0)".
 */
package com.cleversolutions.ads

class AdError(val code: Int, val message: String) {
    override fun toString(): String = "$message ($code)"
}
