/*
 * Checks that OnlineConfigModel keeps its defaults for empty or truncated JSON and, where the JSON
 * parses, falls back field by field when a value has the wrong type.
 */
package com.github.shadowsocks.module

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnlineConfigModelTest {
    /**
     * The expected state when nothing could be read.
     */
    private fun assertDefaults(model: OnlineConfigModel) {
        assertEquals(0, model.purchaseFlow)
        assertFalse(model.purchaseIconSwitch || model.otherPayMethodVisible || model.purchaseCancelmorePayMethod)
        assertEquals("70", model.purchaseSavePercent)
    }

    @Test
    fun badJsonKeepsTheDefaults() {
        assertDefaults(OnlineConfigModel(""))
        // Truncated JSON applies nothing, not even the values before the cut.
        assertDefaults(OnlineConfigModel("""{"purchaseFlow":2,"purchaseIconSwitch":true"""))

        // Wrong types keep each field's default, while a field whose type fits still takes its
        // value.
        val wrongTypes = OnlineConfigModel("""{"purchaseFlow":"two","purchaseIconSwitch":"yes","purchaseSavePercent":"50"}""")
        assertEquals(0, wrongTypes.purchaseFlow)
        assertFalse(wrongTypes.purchaseIconSwitch)
        assertEquals("50", wrongTypes.purchaseSavePercent)
        // A single correct field is read even when all the others are absent.
        assertTrue(OnlineConfigModel("""{"purchaseCancelmorePayMethod":true}""").purchaseCancelmorePayMethod)
    }
}
