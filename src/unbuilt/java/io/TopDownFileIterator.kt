/*
 * Returns every direct child first and the root last, so a directory comes after its entries.
 * listFiles runs once, and when it returns null, childrenFailed stops any retry and only the root
 * is returned.
 */
package io

import java.io.File

class TopDownFileIterator(root: File) : FileTreeIterator(root) {
    @JvmField
    var rootVisited = false

    @JvmField
    var children: Array<File>? = null

    @JvmField
    var childIndex = 0

    @JvmField
    var childrenFailed = false

    override fun computeNext(): File? {
        if (!childrenFailed && children == null) {
            children = root.listFiles()
            if (children == null) {
                childrenFailed = true
            }
        }
        val currentChildren = children
        if (currentChildren != null && childIndex < currentChildren.size) {
            return currentChildren[childIndex++]
        }

        if (!rootVisited) {
            rootVisited = true
            return root
        }
        return null
    }
}
