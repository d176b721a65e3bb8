/*
 * Wraps a serial descriptor so that it reports itself as nullable, while it forwards kind,
 * elements, annotations, names and inline status to the wrapped descriptor. It also implements b_2
 * through f, which returns a set of element names built once, when the wrapper is constructed.
 */
package app.serialization

import app.serialization.b_2
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind

@OptIn(ExperimentalSerializationApi::class)
class NullableDescriptor(
    val original: SerialDescriptor
) : SerialDescriptor, b_2 {

    /**
     * The name gains a trailing question mark, so a wrapped "Point" is reported as "Point?";
     * toString does the same with the wrapped descriptor's string.
     */
    override val serialName: String = original.serialName + "?"
    override val kind: SerialKind get() = original.kind
    override val elementsCount: Int get() = original.elementsCount
    override val isNullable: Boolean get() = true

    override fun getElementAnnotations(index: Int): List<Annotation> =
        original.getElementAnnotations(index)

    override fun getElementDescriptor(index: Int): SerialDescriptor =
        original.getElementDescriptor(index)

    override fun getElementName(index: Int): String =
        original.getElementName(index)

    // Reuses the original's cached element names when it has them.
    val elementNames: Set<String> =
        if (original is b_2) original.f()
        else {
            // Otherwise the set is filled once from every element index, and any name that repeats
            // collapses to a single entry.
            val out = HashSet<String>(original.elementsCount)
            for (i in 0 until original.elementsCount) out.add(original.getElementName(i))
            out
        }

    override fun f(): Set<String> = elementNames

    override fun getElementIndex(name: String): Int =
        original.getElementIndex(name)

    override fun isElementOptional(index: Int): Boolean =
        original.isElementOptional(index)

    override val annotations: List<Annotation>
        get() = original.annotations

    override val isInline: Boolean
        get() = original.isInline

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NullableDescriptor) return false
        return original == other.original
    }

    override fun hashCode(): Int {
        // Equality looks only at the wrapped descriptor, and the hash is that descriptor's hash
        // times 31, so equal wrappers hash alike.
        return original.hashCode() * 31
    }

    override fun toString(): String = "$original?"
}
