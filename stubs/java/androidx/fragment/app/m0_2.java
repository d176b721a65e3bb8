// Stand-in for an AndroidX Fragment class (obfuscated androidx.fragment.app.m0_2): n_2 is a
// collection that a merged runnable (androidx.activity.n kind 4) walks.
package androidx.fragment.app;

import java.util.Collection;

public class m0_2 {
    public Collection<Object> n_2;
}
