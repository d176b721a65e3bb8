// Stand-in for Credential Manager's GetCredentialException (obfuscated l0.c_2): a message and its type.
package l0;

public class c_2 extends Exception {
    public final int a;

    public c_2(String message, int type) {
        super(message);
        this.a = type;
    }
}
