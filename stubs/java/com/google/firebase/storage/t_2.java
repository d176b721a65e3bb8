// Stand-in for a Firebase Storage task step (obfuscated com.google.firebase.storage.t_2): i() runs
// it, a() ends it.
package com.google.firebase.storage;

public class t_2 {
    public void i() {}

    public void a() {}
}
