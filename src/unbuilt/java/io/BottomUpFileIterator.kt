/*
 * Returns the root first and then each direct child from one listFiles call, one per computeNext,
 * without descending further. An unreadable or empty directory yields only the root, and null
 * marks the end.
 */
package io

import java.io.File

class BottomUpFileIterator(root: File) : FileTreeIterator(root) {
    @JvmField
    var rootVisited = false

    @JvmField
    var children: Array<File>? = null

    @JvmField
    var childIndex = 0

    override fun computeNext(): File? {
        if (!rootVisited) {
            rootVisited = true
            return root
        }
        if (children != null && childIndex >= children!!.size) {
            return null
        }
        if (children == null) {
            children = root.listFiles()
            if (children == null || children!!.isEmpty()) {
                return null
            }
        }
        return children!![childIndex++]
    }
}
