// Stand-in for ML Kit's MlKitException (obfuscated s8.a_2): a message with its error code.
package s8;

public class a_2 extends Exception {
    public final int a;

    public a_2(String message, int code) {
        super(message);
        this.a = code;
    }
}
