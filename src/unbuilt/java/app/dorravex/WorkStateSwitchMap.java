/*
 * Builds a table sized to the constant count of d2.j0_2, with slots 1, 2, 3 and 5 set to 1 through
 * 4 and all other slots left 0. Each write is in its own try block, so a NoSuchFieldError skips
 * only that slot.
 */
package app.dorravex;

public abstract class WorkStateSwitchMap {
    public static final int[] workStateOrdinals;

    static {
        int[] iArr = new int[d2.j0_2.values().length];
        try {
            d2.j0_2 enqueued = d2.j0_2.ENQUEUED;
            iArr[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            d2.j0_2 enqueued = d2.j0_2.ENQUEUED;
            iArr[2] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            d2.j0_2 enqueued = d2.j0_2.ENQUEUED;
            iArr[3] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            d2.j0_2 enqueued = d2.j0_2.ENQUEUED;
            iArr[5] = 4;
        } catch (NoSuchFieldError e) {
        }
        workStateOrdinals = iArr;
    }
}
