package app.maps

import androidx.room.coroutines.RawConnectionAccessor

class ConnectionBlockCoroutine(
    private val boxedOutput: (Any?) -> Any?,
    private val boxedInput: Int
) : suspend (Any?) -> Any? {

    /**
     * Picks variant 0, which discards the block's result and yields Unit.
     */
    constructor(boxedOutput: (Any?) -> Any?) : this(boxedOutput, 0)

    // Variant 0 hands the receiver straight to the block and yields Unit; the other variants
    // hand the block the raw connection behind the accessor and yield the block's result.
    override suspend fun invoke(input: Any?): Any? = when (boxedInput) {
        0 -> {
            boxedOutput(input)
            Unit
        }
        else -> boxedOutput((input as RawConnectionAccessor).rawConnection)
    }
}
