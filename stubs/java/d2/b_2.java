// Stand-in for AndroidX WorkManager's Configuration (obfuscated d2.b_2).
package d2;

public class b_2 {
}
