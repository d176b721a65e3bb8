// Stand-in for an obfuscated Play services class (com.google.android.gms.common.api.internal.o0_2)
// that carries a Firestore stream in d.
package com.google.android.gms.common.api.internal;

public class o0_2 {
    public Object d;
}
