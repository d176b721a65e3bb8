package app.common

import androidx.collection.ArrayMap

object MapChunker {
    /**
     * Calls [block] with successive chunks of [map] holding at most 999 entries each.
     * The same chunk map is cleared and reused between calls.
     */
    fun <K, V> forEachChunk(
        map: ArrayMap<K, V>,
        block: (ArrayMap<K, V>) -> Unit
    ) {
        // With 2500 entries, block sees chunks of 999, 999 and 502; an empty map never calls it.
        val tempMap = ArrayMap<K, V>(999)
        var count = 0

        for (i in 0 until map.size) {
            tempMap[map.keyAt(i)] = map.valueAt(i)
            count++
            if (count == 999) {
                // The chunk is cleared right after this call, so block must not keep the map
                // reference.
                block.invoke(tempMap)
                tempMap.clear()
                count = 0
            }
        }
        if (count > 0) {
            block.invoke(tempMap)
        }
    }
}
