package io

import java.io.File

// Deletes every file of the tree, children before their directory; failures do not stop the walk.
fun File.deleteRecursively() {
    val walker = BottomUpWalkIterator(FileTreeSequence(this))
    var succeeded = true
    while (walker.hasNext()) {
        val member = walker.next()
        // A member counts as done if delete() succeeds or it no longer exists.
        succeeded = (member.delete() || !member.exists()) && succeeded
    }
}

fun File.getExtension(): String {
    val name = name
    val lastIndex = name.lastIndexOf('.')
    // Text after the last dot. "a.tar.gz" gives "gz", while "README" and "name." give "".
    return if (lastIndex == -1) "" else name.substring(lastIndex + 1)
}
