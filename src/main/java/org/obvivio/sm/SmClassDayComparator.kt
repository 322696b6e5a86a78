/*
 * Orders classes ascending by their day value; equal days compare as zero.
 */
package org.obvivio.sm

import kotlin.comparisons.compareValues

internal class SmClassDayComparator : Comparator<SmClass> {
    override fun compare(a: SmClass, b: SmClass): Int = compareValues(a.day, b.day)
}
