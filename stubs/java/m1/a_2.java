// Stand-in for ML Kit's built log event (obfuscated m1.a_2).
package m1;

public final class a_2 {
    public final c8.i_2 a;

    public a_2(c8.i_2 builder) { this.a = builder; }
}
