/*
 * Base for read-only random-access lists: subclasses supply get and size, and the searches,
 * equality, hashing and copying here are built on those two calls. Every mutating List method
 * throws UnsupportedOperationException. Iteration goes through ImmutableListIterator, and subList
 * returns a view, the list itself or the shared empty list.
 */
package app.common;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class ImmutableList extends ReadOnlyCollection implements List, RandomAccess {
    /**
     * One iterator over the empty instance, handed out for every empty list instead of allocating
     * a new one.
     */
    public static final ImmutableListIterator EMPTY_ITERATOR = new ImmutableListIterator(ArrayBackedImmutableList.EMPTY, 0);

    @Override // ReadOnlyCollection
    public int copyInto(Object[] target) {
        // The default copy walks get one index at a time; ArrayBackedImmutableList replaces it
        // with a bulk array copy.
        int size = size();
        for (int i = 0; i < size; i++) {
            target[i] = get(i);
        }
        return size;
    }

    @Override // java.util.List
    public final void add(int i, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.List
    public final boolean addAll(int i, Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Collection, java.util.List
    public final boolean contains(Object obj) {
        return indexOf(obj) >= 0;
    }

    @Override // java.util.Collection, java.util.List
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof List)) {
            return false;
        }
        List list = (List) obj;
        int size = size();
        if (size != list.size()) {
            return false;
        }
        int i = 0;
        // A RandomAccess list is compared by index; any other list is walked with an iterator
        // alongside this one.
        if (list instanceof RandomAccess) {
            while (i < size) {
                Object left = get(i);
                Object right = list.get(i);
                // Identical references, including two nulls, match without calling equals.
                if (left != right) {
                    if (left == null || !left.equals(right)) {
                        return false;
                    }
                    i++;
                } else {
                    i++;
                }
            }
            return true;
        }
        ImmutableListIterator ownIterator = listIterator(0);
        Iterator it = list.iterator();
        Object left;
        Object right;
        // Returns true only when both iterators run out together; a mismatch, or the other side
        // ending first, gives false.
        do {
            if (!ownIterator.hasNext()) {
                return !it.hasNext();
            }
            if (!it.hasNext()) {
                return false;
            }
            left = ownIterator.next();
            right = it.next();
        } while (left == right || (left != null && left.equals(right)));
        return false;
    }

    @Override // java.util.Collection, java.util.List
    public final int hashCode() {
        int i = 1;
        int size = size();
        for (int i2 = 0; i2 < size; i2++) {
            // Uses the same 31-based formula as the List contract: elements hashing to 2 and 3
            // give (1*31+2)*31+3 = 1026. Elements must be non-null, since a null element throws
            // NullPointerException here.
            i = (i * 31) + get(i2).hashCode();
        }
        return i;
    }

    @Override // java.util.List
    public final int indexOf(Object obj) {
        // A null query returns -1 without scanning, so contains(null) is false.
        if (obj == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (obj.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override // ReadOnlyCollection, java.util.Collection, java.util.List
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override // java.util.List
    public ImmutableList subList(int i, int i2) {
        // For a list of size 10, subList(2,5) gives a view at offset 2 with length 3,
        // subList(0,10) returns this list, and subList(4,4) returns the shared EMPTY.
        IndexChecks.checkRange(i, i2, size());
        int i3 = i2 - i;
        if (i3 == size()) {
            return this;
        }
        return i3 == 0 ? ArrayBackedImmutableList.EMPTY : new ImmutableSubList(this, i, i3);
    }

    @Override // java.util.List
    public final ImmutableListIterator listIterator(int i) {
        int size = size();
        // The position may equal size, which places the iterator after the last element.
        if (i < 0 || i > size) {
            throw new IndexOutOfBoundsException(IndexChecks.badPositionMessage(i, size, "index"));
        }
        return isEmpty() ? EMPTY_ITERATOR : new ImmutableListIterator(this, i);
    }

    @Override // java.util.List
    public final int lastIndexOf(Object obj) {
        if (obj == null) {
            return -1;
        }
        // Scans from the end so that the last match is found first.
        for (int size = size() - 1; size >= 0; size--) {
            if (obj.equals(get(size))) {
                return size;
            }
        }
        return -1;
    }

    @Override // java.util.List
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override // java.util.List
    public final Object remove(int i) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.List
    public final Object set(int i, Object obj) {
        throw new UnsupportedOperationException();
    }
}
