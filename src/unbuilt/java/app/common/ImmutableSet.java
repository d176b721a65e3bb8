/*
 * Base for read-only sets, giving equality and hashing by the Set contract on top of the
 * subclass's size, containsAll and iterator.
 */
package app.common;

import java.util.Iterator;
import java.util.Set;

public abstract class ImmutableSet extends ReadOnlyCollection implements Set {
    public transient ImmutableList cachedList;

    @Override // java.util.Collection, java.util.Set
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Set)) {
            return false;
        }
        Set set = (Set) obj;
        // Sets of different sizes differ without a scan; a ClassCastException or
        // NullPointerException raised during the membership check counts as not equal.
        try {
            if (size() != set.size()) {
                return false;
            }
            return containsAll(set);
        } catch (ClassCastException | NullPointerException unused) {
            return false;
        }
    }

    @Override // java.util.Collection, java.util.Set
    public final int hashCode() {
        Iterator iterator = iterator();
        int i = 0;
        while (iterator.hasNext()) {
            Object next = iterator.next();
            // Sums the element hashes, with a null element adding 0, so the result does not depend
            // on iteration order.
            i += next != null ? next.hashCode() : 0;
        }
        return i;
    }
}
