// Stand-in for an R8-outlined hash helper (obfuscated a1.a_2).
package a1;

public final class a_2 {
    private a_2() {}

    public static int h(int accumulator, int multiplier, long value) {
        return (accumulator + Long.hashCode(value)) * multiplier;
    }
}
