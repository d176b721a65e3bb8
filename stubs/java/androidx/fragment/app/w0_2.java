// Stand-in for an AndroidX Fragment class (obfuscated androidx.fragment.app.w0_2), a parameter type
// of androidx.activity.n's second constructor.
package androidx.fragment.app;

public class w0_2 {
}
