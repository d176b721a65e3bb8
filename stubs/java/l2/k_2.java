// Stand-in for AndroidX WorkManager's WorkGenerationalId (obfuscated l2.k_2): a is the work spec id.
package l2;

public class k_2 {
    public final String a;

    public k_2(String workSpecId) { this.a = workSpecId; }
}
