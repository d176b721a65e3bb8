/*
 * Read-only list over the first length slots of an array, which is stored without copying, so
 * callers must not change it afterwards. EMPTY is one shared zero-length instance.
 */
package app.common;

public final class ArrayBackedImmutableList extends ImmutableList {
    public static final ArrayBackedImmutableList EMPTY = new ArrayBackedImmutableList(0, new Object[0]);
    public final transient Object[] elements;
    public final transient int length;

    public ArrayBackedImmutableList(int i, Object[] objArr) {
        this.elements = objArr;
        this.length = i;
    }

    @Override // app.common.ReadOnlyCollection
    public final int copyInto(Object[] target) {
        Object[] source = this.elements;
        int i = this.length;
        // Copies exactly length elements to the start of target, which must hold at least that
        // many, and returns the count.
        System.arraycopy(source, 0, target, 0, i);
        return i;
    }

    @Override // app.common.ReadOnlyCollection
    public final int getLength() {
        return this.length;
    }

    @Override // java.util.List
    public final Object get(int i) {
        IndexChecks.checkElementIndex(i, this.length);
        Object obj = this.elements[i];
        // Dereferences the element so that a null slot fails with NullPointerException instead of
        // being returned.
        obj.getClass();
        return obj;
    }

    /**
     * With offset 0, the live elements are getArray() from index 0 up to length, not the whole
     * array.
     */
    @Override // app.common.ReadOnlyCollection
    public final int getOffset() {
        return 0;
    }

    @Override // app.common.ReadOnlyCollection
    public final Object[] getArray() {
        return this.elements;
    }

    @Override // java.util.Collection, java.util.List
    public final int size() {
        return this.length;
    }
}
