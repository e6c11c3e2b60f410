/*
 * Checks MediationInfoData: identifiers built from net and label, typed reads from the settings
 * JSON with fallbacks, loading-mode defaults, and equality.
 */
package com.cleversolutions

import com.cleversolutions.internal.MediationInfoData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MediationInfoDataTest : CasTestBase() {
    @Test
    fun infoRules() {
        // Identifier is net and label joined by an underscore, or the net alone without a label.
        val info = MediationInfoData("AdMob", "b", """{"n": 5, "zero": 0, "s": "x", "empty": ""}""", 1, 0)
        assertEquals("AdMob_b", info.identifier)
        assertEquals("AdMob", MediationInfoData("AdMob").identifier)
        assertEquals(5, info.getInt("n", 9, null))
        // A zero, like an empty string below, counts as absent, so the third argument is returned:
        // 8 here, d below.
        assertEquals(8, info.getInt("zero", 9, 8))
        assertEquals("x", info.getString("s", "demo", null))
        assertEquals("d", info.getString("empty", "demo", "d"))
        // With no fallback, both a missing key and an empty value throw an Error with the message
        // Empty ID.
        for (read in listOf({ info.getInt("missing", 9, null) }, { info.getString("empty", "demo", null) }))
            assertEquals("Empty ID", assertThrows(Error::class.java) { read() }.message)
        // With demoId as settings, every read returns its second argument instead of the JSON
        // value.
        val demo = MediationInfoData(settings = MediationInfoData.demoId)
        assertEquals(9, demo.getInt("n", 9, null))
        assertEquals("demo", demo.getString("s", "demo", null))

        val modes = listOf(0, 1, 2, 3).map { MediationInfoData(load_mode = it).apply { setLoadingModeDefault(4) }.load_mode }
        // setLoadingModeDefault(4) replaces modes 0 and 2 and keeps 1 and 3.
        assertEquals(listOf(4, 1, 4, 3), modes)

        val same = MediationInfoData("AdMob", "b", "{}", 2, 3)
        // Equality and hash follow net and label: settings and both numbers differ here, yet the
        // objects are equal.
        assertEquals(info, same)
        assertEquals(info.hashCode(), same.hashCode())
        assertNotEquals(info, MediationInfoData("AdMob", "c", info.settings, 1, 0))
        assertNotEquals(info, MediationInfoData("Unity", "b", info.settings, 1, 0))
    }
}
