// Stand-in for Firebase Functions' FirebaseFunctionsException (obfuscated j7.h); field a is the code.
package j7;

import com.google.firebase.FirebaseException;

public class h extends FirebaseException {
    public final g_2 a;
    private final Object details;

    public h(String message, g_2 code, Object details) {
        super(message);
        this.a = code;
        this.details = details;
    }

    public Object getDetails() { return details; }
}
