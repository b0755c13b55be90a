package net.lantedor.fastutil

import it.unimi.dsi.fastutil.Arrays
import it.unimi.dsi.fastutil.doubles.DoubleArrayList
import it.unimi.dsi.fastutil.objects.ObjectArrayList

/**
 * Implementation shared by the `Iterable` and `Sequence` weighted filters.
 *
 * The predicate decides which weights to keep. Elements and their weights are collected side by
 * side and then sorted together by weight, ascending.
 */
@PublishedApi
internal inline fun <E> weightedFilterSortedByInternal(
    source: Iterator<E>,
    weightSelector: (E) -> Double,
    include: (Double) -> Boolean,
): List<E> {
    // The two lists are filled side by side so that sorting the weights can permute the elements
    // in step, without boxing each Double.
    val elements = ObjectArrayList<E>()
    val weights = DoubleArrayList()

    while (source.hasNext()) {
        val element = source.next()
        // The selector runs exactly once per source element, including elements that include later
        // rejects.
        val weight = weightSelector(element)

        // The element and its weight are added together so that both lists keep the same size and
        // order.
        if (include(weight)) {
            elements.add(element)
            weights.add(weight)
        }
    }

    // Zero or one kept element is already in order, so the sort call is skipped.
    if (elements.size > 1) {
        // The backing arrays from elements() can be longer than the lists, so the sort is bounded
        // to 0 until size. Both arrays must stay index-aligned, with weights[i] belonging to
        // elements[i], or elements end up paired with the wrong weight.
        sortByWeightsInPlace(elements.elements(), 0, elements.size, weights.elements())
    }

    // This is the ObjectArrayList itself, returned as a List, with its order set by the sort
    // above.
    return elements
}

/**
 * Sorts [elements] and [weights] together over [fromIndex] until [toIndex], ascending by weight.
 *
 * The merge sort is stable, so equal weights keep their source order. `Double.compareTo` is a total
 * order, so a NaN weight sorts last.
 */
@PublishedApi
internal fun <E> sortByWeightsInPlace(
    elements: Array<E>,
    fromIndex: Int,
    toIndex: Int,
    weights: DoubleArray,
) {
    Arrays.mergeSort(
        fromIndex,
        toIndex,
        { a, b -> weights[a].compareTo(weights[b]) },
        { a, b ->
            val element = elements[a]
            elements[a] = elements[b]
            elements[b] = element
            val weight = weights[a]
            weights[a] = weights[b]
            weights[b] = weight
        },
    )
}

/**
 * Implementation of `weightedMinByOrNull` shared by the `Iterable` and `Sequence` filters.
 *
 * The predicate decides which weights participate, avoiding standalone `filter` allocations while
 * searching for the smallest selected weight.
 */
@PublishedApi
internal inline fun <E> weightedMinByOrNullInternal(
    source: Iterator<E>,
    weightSelector: (E) -> Double,
    include: (Double) -> Boolean,
): E? {
    var found = false
    // This is only a starting value. Selection is governed by found, so the infinity never decides
    // which element is returned.
    var minWeight = Double.POSITIVE_INFINITY
    var minElement: E? = null

    while (source.hasNext()) {
        val element = source.next()
        val weight = weightSelector(element)

        // The found flag lets the first included element win even when its weight is
        // POSITIVE_INFINITY, which the strict < alone would never accept. Because < is strict,
        // ties keep the earliest element, e.g. weights 2.0, 1.0, 1.0 pick the second. A NaN weight
        // compares false both ways: if it is the first included weight it stays selected, and
        // otherwise it is never chosen.
        if (include(weight) && (!found || weight < minWeight)) {
            found = true
            minWeight = weight
            minElement = element
        }
    }

    // Returns null when the source is empty or no weight passed include. The public callers bound
    // E to Any, so null there always means nothing was selected.
    return minElement
}

/**
 * Implementation of `weightedMaxByOrNull` shared by the `Iterable` and `Sequence` filters.
 *
 * The predicate decides which weights participate, avoiding standalone `filter` allocations while
 * searching for the largest selected weight.
 */
@PublishedApi
internal inline fun <E> weightedMaxByOrNullInternal(
    source: Iterator<E>,
    weightSelector: (E) -> Double,
    include: (Double) -> Boolean,
): E? {
    var found = false
    // This is only a starting value. Selection is governed by found, so the infinity never decides
    // which element is returned.
    var maxWeight = Double.NEGATIVE_INFINITY
    var maxElement: E? = null

    while (source.hasNext()) {
        val element = source.next()
        val weight = weightSelector(element)

        // The found flag lets the first included element win even when its weight is
        // NEGATIVE_INFINITY, which the strict > alone would never accept. Because > is strict,
        // ties keep the earliest element. A NaN weight that is included first stays selected,
        // since no later weight compares greater than it.
        if (include(weight) && (!found || weight > maxWeight)) {
            found = true
            maxWeight = weight
            maxElement = element
        }
    }

    // Returns null when the source is empty or no weight passed include. The public callers bound
    // E to Any, so null there always means nothing was selected.
    return maxElement
}

// =========================================================================
// Iterable<E>
// =========================================================================

/**
 * Returns the elements of the [Iterable] sorted by their [weight][weightSelector], ascending,
 * as a [List].
 */
inline fun <E> Iterable<E>.weightedFilterSortedBy(
    weightSelector: (E) -> Double,
): List<E> = weightedFilterSortedByInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { true },
)

/**
 * Filters the [Iterable] and returns its elements whose [weight][weightSelector] is `<=`
 * [maxWeight], sorted ascending, as a [List].
 */
inline fun <E> Iterable<E>.weightedFilterSortedByAtMost(
    maxWeight: Double,
    weightSelector: (E) -> Double,
): List<E> = weightedFilterSortedByInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { w -> w <= maxWeight },
)

/**
 * Filters the [Iterable] and returns its elements whose [weight][weightSelector] is `>=`
 * [minWeight], sorted ascending, as a [List].
 */
inline fun <E> Iterable<E>.weightedFilterSortedByAtLeast(
    minWeight: Double,
    weightSelector: (E) -> Double,
): List<E> = weightedFilterSortedByInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { w -> w >= minWeight },
)

/**
 * Filters the [Iterable] and returns its elements whose [weight][weightSelector] lies in the
 * inclusive range [minWeight] `..` [maxWeight], sorted ascending, as a [List].
 */
inline fun <E> Iterable<E>.weightedFilterSortedByIn(
    minWeight: Double,
    maxWeight: Double,
    weightSelector: (E) -> Double,
): List<E> {
    // This throws IllegalArgumentException when minWeight is greater than maxWeight, for example
    // 5.0..1.0. A NaN bound also fails here, because every comparison with NaN is false.
    require(minWeight <= maxWeight) {
        "minWeight ($minWeight) must be <= maxWeight ($maxWeight)"
    }

    return weightedFilterSortedByInternal(
		source = this.iterator(),
		weightSelector = weightSelector,
		include = { w -> w >= minWeight && w <= maxWeight },
	)
}

/**
 * Returns the [Iterable] element with the smallest [weight][weightSelector], or `null` if it is
 * empty. The selector runs once per source element.
 */
inline fun <E: Any> Iterable<E>.weightedMinByOrNull(
    weightSelector: (E) -> Double,
): E? = weightedMinByOrNullInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { true },
)

/** As [weightedMinByOrNull], restricted to elements whose [weight][weightSelector] is `<=` [maxWeight]. */
inline fun <E: Any> Iterable<E>.weightedMinByOrNullAtMost(
    maxWeight: Double,
    weightSelector: (E) -> Double,
): E? = weightedMinByOrNullInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { w -> w <= maxWeight },
)

/** As [weightedMinByOrNull], restricted to elements whose [weight][weightSelector] is `>=` [minWeight]. */
inline fun <E: Any> Iterable<E>.weightedMinByOrNullAtLeast(
    minWeight: Double,
    weightSelector: (E) -> Double,
): E? = weightedMinByOrNullInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { w -> w >= minWeight },
)

/** As [weightedMinByOrNull], restricted to elements whose [weight][weightSelector] is within [minWeight]..[maxWeight]. */
inline fun <E: Any> Iterable<E>.weightedMinByOrNullIn(
    minWeight: Double,
    maxWeight: Double,
    weightSelector: (E) -> Double,
): E? {
    // This throws IllegalArgumentException when minWeight is greater than maxWeight, or when
    // either bound is NaN, before any element is read.
    require(minWeight <= maxWeight) {
        "minWeight ($minWeight) must be <= maxWeight ($maxWeight)"
    }

    return weightedMinByOrNullInternal(
		source = this.iterator(),
		weightSelector = weightSelector,
		include = { w -> w >= minWeight && w <= maxWeight },
	)
}

/**
 * Returns the [Iterable] element with the largest [weight][weightSelector], or `null` if it is
 * empty. The selector runs once per source element.
 */
inline fun <E: Any> Iterable<E>.weightedMaxByOrNull(
    weightSelector: (E) -> Double,
): E? = weightedMaxByOrNullInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { true },
)

/** As [weightedMaxByOrNull], restricted to elements whose [weight][weightSelector] is `<=` [maxWeight]. */
inline fun <E: Any> Iterable<E>.weightedMaxByOrNullAtMost(
    maxWeight: Double,
    weightSelector: (E) -> Double,
): E? = weightedMaxByOrNullInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { w -> w <= maxWeight },
)

/** As [weightedMaxByOrNull], restricted to elements whose [weight][weightSelector] is `>=` [minWeight]. */
inline fun <E: Any> Iterable<E>.weightedMaxByOrNullAtLeast(
    minWeight: Double,
    weightSelector: (E) -> Double,
): E? = weightedMaxByOrNullInternal(
    source = this.iterator(),
    weightSelector = weightSelector,
    include = { w -> w >= minWeight },
)

/** As [weightedMaxByOrNull], restricted to elements whose [weight][weightSelector] is within [minWeight]..[maxWeight]. */
inline fun <E: Any> Iterable<E>.weightedMaxByOrNullIn(
    minWeight: Double,
    maxWeight: Double,
    weightSelector: (E) -> Double,
): E? {
    // This throws IllegalArgumentException when minWeight is greater than maxWeight, or when
    // either bound is NaN, before any element is read.
    require(minWeight <= maxWeight) {
        "minWeight ($minWeight) must be <= maxWeight ($maxWeight)"
    }

    return weightedMaxByOrNullInternal(
        source = this.iterator(),
        weightSelector = weightSelector,
        include = { w -> w >= minWeight && w <= maxWeight },
    )
}

// =========================================================================
// Sequence<E>
// =========================================================================

/**
 * Returns the elements of the [Sequence] sorted by their [weight][weightSelector], ascending,
 * as a [List] (sequences are a single pass).
 */
inline fun <E> Sequence<E>.weightedFilterSortedBy(
    weightSelector: (E) -> Double,
): List<E> = weightedFilterSortedByInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { true },
)

/** Filters the [Sequence] to weights `<=` [maxWeight], sorted ascending. See [Iterable.weightedFilterSortedByAtMost]. */
inline fun <E> Sequence<E>.weightedFilterSortedByAtMost(
    maxWeight: Double,
    weightSelector: (E) -> Double,
): List<E> = weightedFilterSortedByInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { w -> w <= maxWeight },
)

/** Filters the [Sequence] to weights `>=` [minWeight], sorted ascending. See [Iterable.weightedFilterSortedByAtLeast]. */
inline fun <E> Sequence<E>.weightedFilterSortedByAtLeast(
    minWeight: Double,
    weightSelector: (E) -> Double,
): List<E> = weightedFilterSortedByInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { w -> w >= minWeight },
)

/** Filters the [Sequence] to weights within the inclusive range [minWeight] `..` [maxWeight], sorted ascending. See [Iterable.weightedFilterSortedByIn]. */
inline fun <E> Sequence<E>.weightedFilterSortedByIn(
    minWeight: Double,
    maxWeight: Double,
    weightSelector: (E) -> Double,
): List<E> {
    // This is checked before iterator() is called, so an invalid range never consumes the single
    // pass of the sequence.
    require(minWeight <= maxWeight) {
        "minWeight ($minWeight) must be <= maxWeight ($maxWeight)"
    }

    return weightedFilterSortedByInternal(
		source = this.iterator(),
		weightSelector = weightSelector,
		include = { w -> w >= minWeight && w <= maxWeight },
	)
}

/** Returns the [Sequence] element with the smallest [weight][weightSelector], or `null` if it is empty. See [Iterable.weightedMinByOrNull]. */
inline fun <E: Any> Sequence<E>.weightedMinByOrNull(
    weightSelector: (E) -> Double,
): E? = weightedMinByOrNullInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { true },
)

/** As [Sequence.weightedMinByOrNull], restricted to weights `<=` [maxWeight]. */
inline fun <E: Any> Sequence<E>.weightedMinByOrNullAtMost(
    maxWeight: Double,
    weightSelector: (E) -> Double,
): E? = weightedMinByOrNullInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { w -> w <= maxWeight },
)

/** As [Sequence.weightedMinByOrNull], restricted to weights `>=` [minWeight]. */
inline fun <E: Any> Sequence<E>.weightedMinByOrNullAtLeast(
    minWeight: Double,
    weightSelector: (E) -> Double,
): E? = weightedMinByOrNullInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { w -> w >= minWeight },
)

/** As [Sequence.weightedMinByOrNull], restricted to weights within [minWeight]..[maxWeight]. */
inline fun <E: Any> Sequence<E>.weightedMinByOrNullIn(
    minWeight: Double,
    maxWeight: Double,
    weightSelector: (E) -> Double,
): E? {
    // This is checked before iterator() is called, so an invalid range never consumes the single
    // pass of the sequence.
    require(minWeight <= maxWeight) {
        "minWeight ($minWeight) must be <= maxWeight ($maxWeight)"
    }

    return weightedMinByOrNullInternal(
		source = this.iterator(),
		weightSelector = weightSelector,
		include = { w -> w >= minWeight && w <= maxWeight },
	)
}

/** Returns the [Sequence] element with the largest [weight][weightSelector], or `null` if it is empty. See [Iterable.weightedMaxByOrNull]. */
inline fun <E: Any> Sequence<E>.weightedMaxByOrNull(
    weightSelector: (E) -> Double,
): E? = weightedMaxByOrNullInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { true },
)

/** As [Sequence.weightedMaxByOrNull], restricted to weights `<=` [maxWeight]. */
inline fun <E: Any> Sequence<E>.weightedMaxByOrNullAtMost(
    maxWeight: Double,
    weightSelector: (E) -> Double,
): E? = weightedMaxByOrNullInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { w -> w <= maxWeight },
)

/** As [Sequence.weightedMaxByOrNull], restricted to weights `>=` [minWeight]. */
inline fun <E: Any> Sequence<E>.weightedMaxByOrNullAtLeast(
    minWeight: Double,
    weightSelector: (E) -> Double,
): E? = weightedMaxByOrNullInternal(
	source = this.iterator(),
	weightSelector = weightSelector,
	include = { w -> w >= minWeight },
)

/** As [Sequence.weightedMaxByOrNull], restricted to weights within [minWeight]..[maxWeight]. */
inline fun <E: Any> Sequence<E>.weightedMaxByOrNullIn(
    minWeight: Double,
    maxWeight: Double,
    weightSelector: (E) -> Double,
): E? {
    // This is checked before iterator() is called, so an invalid range never consumes the single
    // pass of the sequence.
    require(minWeight <= maxWeight) {
        "minWeight ($minWeight) must be <= maxWeight ($maxWeight)"
    }

    return weightedMaxByOrNullInternal(
		source = this.iterator(),
		weightSelector = weightSelector,
		include = { w -> w >= minWeight && w <= maxWeight },
	)
}
