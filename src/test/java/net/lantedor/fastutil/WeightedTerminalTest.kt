/*
 * Checks the weighted filter-sort, min and max extensions on lists and sequences against a small
 * fixed item set, using standard Kotlin calls or hand-worked names as the expected results. Each
 * variant pairs a selector giving a Double weight with an optional inclusive bound (AtLeast,
 * AtMost or In). The tests pin down tie order, NaN and infinity handling, how often the selector
 * runs, and when In ranges are checked.
 */
package net.lantedor.fastutil

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class WeightedTerminalTest {
    /**
     * Data class equality covers both name and weight, so list comparisons catch an element paired
     * with the wrong weight.
     */
    private data class Item(val name: String, val weight: Double)

    /**
     * Weights run 1 to 5 but are stored out of order, so alphabetical output proves sorting
     * happened.
     */
    private val items = listOf(Item("c", 3.0), Item("a", 1.0), Item("e", 5.0), Item("b", 2.0), Item("d", 4.0))

    @Test
    fun filterSortedByReturnsKeptElementsByAscendingWeight() {
        assertEquals("abcde", items.weightedFilterSortedBy { it.weight }.joinToString("") { it.name })
        /**
         * The range 2.0..4.0 keeps weights 2, 3 and 4, giving b, c and d.
         */
        assertEquals("bcd", items.asSequence().weightedFilterSortedByIn(2.0, 4.0) { it.weight }.joinToString("") { it.name })
    }

    @Test
    fun minByOrNullPicksTheLightest() {
        assertEquals("a", items.weightedMinByOrNull { it.weight }?.name)
        assertEquals("b", items.asSequence().weightedMinByOrNullAtLeast(1.5) { it.weight }?.name)
    }

    @Test
    fun maxByOrNullPicksTheHeaviest() {
        assertEquals("e", items.weightedMaxByOrNull { it.weight }?.name)
        assertEquals("d", items.asSequence().weightedMaxByOrNullAtMost(4.5) { it.weight }?.name)
    }

    @Test
    fun boundsAreInclusive() {
        // Each bound equals an existing weight, so an exclusive comparison would drop that element
        // and fail.
        assertEquals(listOf(1.0, 2.0), items.weightedFilterSortedByAtMost(2.0) { it.weight }.map { it.weight })
        assertEquals(listOf(4.0, 5.0), items.weightedFilterSortedByAtLeast(4.0) { it.weight }.map { it.weight })
        assertEquals(listOf(2.0, 3.0, 4.0), items.weightedFilterSortedByIn(2.0, 4.0) { it.weight }.map { it.weight })
        assertEquals("b", items.weightedMinByOrNullIn(2.0, 4.0) { it.weight }?.name)
        assertEquals("d", items.weightedMaxByOrNullIn(2.0, 4.0) { it.weight }?.name)
        assertEquals("c", items.weightedMinByOrNullAtLeast(3.0) { it.weight }?.name)
        assertEquals("c", items.weightedMaxByOrNullAtMost(3.0) { it.weight }?.name)
    }

    /**
     * The expected order comes from the stable standard sortedBy, so equal weights must stay in
     * source order.
     */
    @Test
    fun sortKeepsEachElementWithItsWeightAndEqualWeightsInSourceOrder() {
        // 60 elements with weights 0..6 in a scrambled order, each weight shared by several.
        val source = (0 until 60).map { Item("i$it", ((it * 37) % 7).toDouble()) }

        // Each element carries its weight, so a torn pair or an unstable tie shows as a wrong order.
        assertEquals(source.sortedBy { it.weight }, source.weightedFilterSortedBy { it.weight })
        // The expected order matches Double.compareTo, which ranks NaN above every other value,
        // infinities included.
        assertEquals(listOf(Double.NEGATIVE_INFINITY, 1.0, Double.NaN), listOf(Double.NaN, 1.0, Double.NEGATIVE_INFINITY).weightedFilterSortedBy { it })
    }

    @Test
    fun minAndMaxKeepTheEarliestTieAcceptLoneInfinitiesAndReturnNullWhenNothingQualifies() {
        val ties = listOf(Item("x", 2.0), Item("first", 1.0), Item("second", 1.0), Item("top", 2.0))
        assertEquals("first", ties.weightedMinByOrNull { it.weight }?.name)
        // Of the two 2.0 weights, the max keeps x, the earlier one, not top.
        assertEquals("x", ties.weightedMaxByOrNull { it.weight }?.name)

        // A lone infinite weight is still a valid pick at either end.
        assertEquals("inf", listOf(Item("inf", Double.POSITIVE_INFINITY)).weightedMinByOrNull { it.weight }?.name)
        assertEquals("-inf", listOf(Item("-inf", Double.NEGATIVE_INFINITY)).weightedMaxByOrNull { it.weight }?.name)

        assertNull(emptyList<Item>().weightedMinByOrNull { it.weight })
        assertNull(emptySequence<Item>().weightedMaxByOrNull { it.weight })
        assertNull(items.weightedMinByOrNullAtMost(0.5) { it.weight })
        assertNull(items.asSequence().weightedMaxByOrNullAtLeast(9.0) { it.weight })
    }

    @Test
    fun selectorRunsOncePerSourceElement() {
        var calls = 0
        items.weightedFilterSortedByAtLeast(4.0) { calls++; it.weight }
        items.asSequence().weightedMinByOrNullAtMost(2.0) { calls++; it.weight }
        items.weightedMaxByOrNullIn(1.0, 2.0) { calls++; it.weight }
        // Three calls over five items give 15 selector calls in total, elements outside the bounds
        // included.
        assertEquals(3 * items.size, calls)
    }

    @Test
    fun inVariantsRejectAnEmptyOrNaNRangeBeforeReadingTheSequence() {
        // constrainOnce throws on a second iteration, so the final successful call shows that none
        // of the rejected calls began reading it.
        val once = items.asSequence().constrainOnce()
        assertFailsWith<IllegalArgumentException> { once.weightedFilterSortedByIn(5.0, 1.0) { it.weight } }
        assertFailsWith<IllegalArgumentException> { once.weightedMinByOrNullIn(Double.NaN, 1.0) { it.weight } }
        assertFailsWith<IllegalArgumentException> { once.weightedMaxByOrNullIn(1.0, Double.NaN) { it.weight } }
        assertFailsWith<IllegalArgumentException> { items.weightedFilterSortedByIn(Double.NaN, 1.0) { it.weight } }
        assertFailsWith<IllegalArgumentException> { items.weightedMinByOrNullIn(5.0, 1.0) { it.weight } }
        assertFailsWith<IllegalArgumentException> { items.weightedMaxByOrNullIn(5.0, 1.0) { it.weight } }
        // e is the heaviest item and is reached only if this is the first pass over once.
        assertEquals("e", once.weightedMaxByOrNull { it.weight }?.name)
    }
}
