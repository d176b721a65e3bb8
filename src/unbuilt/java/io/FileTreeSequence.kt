/*
 * Holds the inputs for one of three walks. The constructor used fixes kind, and iterator maps kind
 * to the matching iterator class.
 */
package io

import java.io.File
import sequence.TopDownWalkIterator
import text.StringWalkIterator

class FileTreeSequence : Sequence<Any?> {
    @JvmField
    val kind: Int

    @JvmField
    val root: Any

    @JvmField
    val option: Any

    constructor(root: File) {
        kind = 0
        this.root = root
        // A File root always walks with the BOTTOM_UP option.
        option = WalkDirection.BOTTOM_UP
    }

    constructor(root: () -> Any?, option: (Any?) -> Any?) {
        kind = 1
        this.root = root
        this.option = option
    }

    constructor(input: CharSequence, option: (Any?, Any?) -> Any?) {
        kind = 2
        this.root = input
        this.option = option
    }

    /**
     * Each call builds a new iterator over this object.
     */
    override fun iterator(): Iterator<Any?> {
        return when (kind) {
            0 -> BottomUpWalkIterator(this)
            1 -> TopDownWalkIterator(this)
            else -> StringWalkIterator(this)
        }
    }
}
