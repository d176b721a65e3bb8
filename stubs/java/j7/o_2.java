// Stand-in for Firebase Functions' HttpsCallableResult (obfuscated j7.o_2); field a is the data.
package j7;

public class o_2 {
    public final Object a;

    public o_2(Object data) { this.a = data; }
}
