// Stand-in for ML Kit's scanner event details (obfuscated v7.x_2); d holds the scanner's options.
package v7;

public final class x_2 {
    public Object d;

    public x_2(int kind, boolean flag) {}
}
