/*
 * Copies a collection's elements into an array in the manner of Collection.toArray() and
 * toArray(T[]). Both methods size the array from collection.size and then walk the iterator. They
 * grow the array by about half when more elements arrive than the size reported, and trim it when
 * fewer arrive, so the result holds exactly the iterated elements. The only shared state is the
 * zero-length array that the first method returns for empty input.
 */
package d.b.a

object a_2 {
    /**
     * Returning this one instance for every empty collection avoids a new allocation each time.
     */
    private val a = arrayOfNulls<Any>(0)

    @JvmStatic
    fun a(collection: Collection<*>): Array<Any?> {
        var os = a
        val collectionSize = collection.size
        if (collectionSize == 0) {
            return os
        }
        val iterator = collection.iterator()
        // Size and iterator are checked separately, so a nonzero size with no elements still
        // yields the shared empty array.
        if (!iterator.hasNext()) {
            return os
        }
        var os2 = arrayOfNulls<Any>(collectionSize)
        var i = 0
        while (true) {
            val i2 = i + 1
            os2.set(i, iterator.next())
            // The array is full: finish if iteration is done, otherwise grow to take the extra
            // elements.
            if (i2 >= os2.size) {
                if (!iterator.hasNext()) {
                    break
                }
                // This grows by half, e.g. i2 = 10 gives (31 ushr 1) = 15. When i2 * 3 + 1
                // overflows so the result is not above i2, the size is capped at 2147483645, and
                // OutOfMemoryError is thrown once i2 already reaches that cap.
                var minGrowth = (i2 * 3 + 1) ushr 1
                var growth: Int = 2147483645
                if (minGrowth <= i2) {
                    if (i2 >= 2147483645) {
                        throw OutOfMemoryError()
                    }
                    minGrowth = growth
                }
                os2 = os2.copyOf(minGrowth)
            } else if (!iterator.hasNext()) {
                // Fewer elements arrived than the size reported, so the array is trimmed to the i2
                // slots filled.
                os2 = os2.copyOf(i2)
                break
            }
            i = i2
        }
        os = os2
        return os
    }

    @JvmStatic
    fun a(collection: Collection<*>, os: Array<Any?>?): Array<Any?> {
        // A null target is rejected before anything else, even for an empty collection.
        if (os == null) {
            throw NullPointerException()
        }
        val collectionSize = collection.size
        var i = 0
        if (collectionSize == 0) {
            // Mark the end of the (empty) content like Collection.toArray(T[]) does
            if (os.size > 0) {
                os[0] = null
            }
            return os
        }
        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            if (os.size > 0) {
                os[0] = null
            }
            return os
        }
        // Reuse the given array when it is large enough, otherwise allocate one of the same component type
        var os2: Array<Any?> = if (collectionSize <= os.size) {
            os
        } else {
            java.lang.reflect.Array.newInstance(os.javaClass.componentType, collectionSize) as Array<Any?>
        }
        while (true) {
            val i2 = i + 1
            os2.set(i, iterator.next())
            if (i2 >= os2.size) {
                if (!iterator.hasNext()) {
                    return os2
                }
                var minGrowth = (i2 * 3 + 1) ushr 1
                if (minGrowth <= i2) {
                    if (i2 >= 2147483645) {
                        throw OutOfMemoryError()
                    }
                    minGrowth = 2147483645
                }
                // copyOf keeps the array's runtime component type, so a typed array stays typed
                // after growing.
                os2 = os2.copyOf(minGrowth)
            } else if (!iterator.hasNext()) {
                // The caller's array is returned untrimmed with a null after the last element,
                // e.g. 3 elements in an array of 5 set index 3 to null. A newly allocated array is
                // instead cut to the element count.
                if (os2 === os) {
                    os[i2] = null
                    return os
                }
                return os2.copyOf(i2)
            }
            i = i2
        }
    }
}
