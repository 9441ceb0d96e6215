/*
 * Checks AgeGroupAdapter's wrap-around indexing and row highlighting, and where NeutralAgeGroup
 * puts the age-of-consent boundary, on a Robolectric-created view holder.
 */
package com.cyrafen

import android.widget.FrameLayout
import com.cyrafen.adapters.AgeGroupAdapter
import com.cyrafen.adapters.NeutralAgeGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AgeGroupRulesTest {
    private val adapter = AgeGroupAdapter()

    @Test
    fun positionsWrapOverTheAgeGroupsAndTheirMarks() {
        // 19 mod 8 = 3, the "--" row.
        assertEquals("--", adapter.getItemByIndex(19))
        // 2147483647 - 7 = 2147483640, a multiple of 8, so this maps to index 0.
        assertEquals("1-8", adapter.getItemByIndex(Int.MAX_VALUE - 7))
        // 800 is a multiple of 8, so positions 800..807 cover one full cycle; index 3 has an empty
        // mark.
        assertEquals(listOf("a", "b", "c", "", "d", "e", "f", "g"), (800..807).map { adapter.getAgeGroupMark(it) })
    }

    @Test
    fun onlyRowsOfTheCentredAgeGroupAreHighlighted() {
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        fun alphaAt(position: Int): Float {
            adapter.onBindViewHolder(holder, position)
            return holder.tvAgeGroup.alpha
        }
        adapter.setCenterItemPosition(13)
        // 13 mod 8 = 5, so position 5 shares the centred group and is drawn at full alpha, while
        // position 6 is not.
        assertEquals(1f, alphaAt(5))
        assertEquals(0.5f, alphaAt(6))
        adapter.setCenterItemPosition(-1)
        assertEquals(0.5f, alphaAt(5))
    }

    @Test
    fun underAgeOfConsentEndsAt17() {
        assertTrue(NeutralAgeGroup.isUnderAgeOfConsent(NeutralAgeGroup.A13_17))
        assertFalse(NeutralAgeGroup.isUnderAgeOfConsent(NeutralAgeGroup.A18_25))
    }
}
