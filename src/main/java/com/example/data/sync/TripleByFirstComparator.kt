package com.example.data.sync

/** Orders triples ascending by their first (Long) component. */
class TripleByFirstComparator : Comparator<Triple<Long, *, *>> {
    /**
     * Only first is compared; equal first values give 0 whatever the other components hold.
     */
    override fun compare(a: Triple<Long, *, *>, b: Triple<Long, *, *>): Int =
        compareValues(a.first, b.first)
}
