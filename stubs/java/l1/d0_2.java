// Stand-in for an R8-outlined string helper (obfuscated l1.d0_2): appends a long and a suffix.
package l1;

public final class d0_2 {
    private d0_2() {}

    public static String f(StringBuilder builder, long value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }
}
