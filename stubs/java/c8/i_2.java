// Stand-in for an obfuscated library holder (c8.i_2) that two merged library lambdas use: ML Kit's
// log-event builder (f, the event details) and Firebase Messaging's saved queue (b prefs, c key,
// d separator, e the queue).
package c8;

public final class i_2 {
    public Object b;
    public Object c;
    public Object d;
    public Object e;
    public s4.sd f;

    public i_2(int kind) {}
}
